/*
 * Abstract data access for download lists, their pieces and file entries. Subclasses supply the
 * single reads and writes, and the concrete methods at the end chain them. saveList writes the
 * list record and then its pieces. saveListWithEntries adds file entries after that. replaceList
 * first passes the list's name to setUsername. refreshList deletes the list, sets the user id from
 * the list's id, and saves it again, so a maintainer changing one primitive affects every chain
 * that calls it.
 */
package app.storage;

import download.DownloadInfo;
import download.DownloadInfoAndPieces;
import download.DownloadPiece;
import download.FileInfo;

import reactive.Flow;
import reactive.LiveData;

import java.util.List;
import java.util.UUID;

public abstract class ListDao
{
	
	public abstract void insertEntry(FileInfo fileInfo);
	
	public abstract void saveListRecord(DownloadInfo dInfo);
	
	public abstract void saveEpisodes(List<DownloadPiece> episodes);
	
	public abstract void insertEntries(List<FileInfo> entries);
	
	public abstract void updateList(DownloadInfo dInfo);
	
	public abstract void setUsername(String ndUserId);
	
	public abstract void setUserId(UUID id);
	
	public abstract void deleteList(DownloadInfo dInfo);
	
	public abstract List<DownloadInfo> getAllLists();
	
	
	public abstract List<FileInfo> getEntries(UUID listId);
	
	
	public abstract DownloadInfo getList(UUID listId);
	
	public abstract LiveData<DownloadInfo> observeList(UUID listId);
	
	
	public abstract DownloadPiece getEpisode(int fileIndex, UUID listId);
	
	
	public abstract LiveData<List<DownloadInfoAndPieces>> observeListsWithEpisodes();
	
	public abstract Flow<List<DownloadInfoAndPieces>> observeListsWithEpisodesFlow();
	
	public abstract List<DownloadPiece> getEpisodesByUser(UUID userId);
	
	public abstract int getEpisodeIndex(DownloadPiece pieceId);
	
	public void saveList(DownloadInfo dInfo)
	{
		// First save the main record
		saveListRecord(dInfo);
		
		// Pieces come from the same DownloadInfo, so they are written only after its record.
		saveEpisodes(dInfo.getPieces());
	}
	
	public void saveListWithEntries(DownloadInfo dInfo, List<FileInfo> info)
	{
		saveList(dInfo);
		
		// A null or empty entry list leaves just the list and its pieces saved, and insertEntries
		// is never called with nothing to insert.
		if (info == null)
		{
			return;
		}
		if (info.isEmpty())
		{
			return;
		}
		
		insertEntries(info);
	}
	
	
	public void replaceList(DownloadInfo dInfo, List<FileInfo> info)
	{
		
		// The list's name is handed to setUsername before anything is saved, so it runs even when
		// the entries are null or empty.
		setUsername(dInfo.name);
		
		saveListWithEntries(dInfo, info);
		
	}
	
	
	/**
	 * Deletes the list, then sets the user id and saves the list record again with its pieces.
	 */
	public void refreshList(DownloadInfo dInfo)
	{
		deleteList(dInfo);
		
		setUserId(dInfo.id);
		
		saveList(dInfo);
		
	}
}
