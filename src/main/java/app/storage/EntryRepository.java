/*
 * Declares storage for download states: a LiveData list to observe, plus inserting one state or an
 * array of them.
 */
package app.storage;

import androidx.lifecycle.LiveData;

import download.DownloadState;

import java.util.List;

public interface EntryRepository
{
	
	LiveData<List<DownloadState>> observeEntries();
	
	void insertAll(DownloadState[] states);
	
	void insertEntry(DownloadState state);
}
