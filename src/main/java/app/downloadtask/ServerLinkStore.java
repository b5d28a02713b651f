/*
 * Keeps watched-episode marks per series through one process-wide instance. When the UserSession
 * reports a login, add, remove and clear go straight to the remote API and nothing is cached.
 * Otherwise marks are written to LocalStore and mirrored in an in-memory map keyed by series id,
 * filled lazily from LocalStore on first access. containsEntry reads only that map, so it reflects
 * local marks whether or not a user is logged in.
 */
package app.downloadtask;

import android.annotation.SuppressLint;
import android.content.Context;

import app.anime.api.AnimeApiClient;
import app.anime.api.UserSession;

import app.storage.LocalStore;

import app.models.FavoriteEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.callbacks.ActionCallback;

import app.anime.ApiResult;

//用于管理已观看剧集的标记，保存至本地或远程数据库中
public class ServerLinkStore {

    //单例
    @SuppressLint("StaticFieldLeak")
    private static ServerLinkStore instance;

    private final LocalStore localStore;
    private final UserSession session;
    private final AnimeApiClient remoteStore;
    /**
     * Holds one list per series id. A key is loaded from LocalStore the first time any local
     * operation touches it, and clearAll empties the whole map.
     */
    private final Map<String,ArrayList<FavoriteEntry>> entriesByKey;
    private Context context;

    private ServerLinkStore(Context context){
        this.context = context;
        entriesByKey = new HashMap<>();
        localStore = new LocalStore(context);
        session = UserSession.getInstance(context);
        remoteStore = new AnimeApiClient(context);
    }

    /**
     * The first call's context is kept for the life of the instance; later contexts are ignored.
     */
    public static ServerLinkStore getInstance(Context context){
        if(instance == null)
            instance = new ServerLinkStore(context);
        return instance;
    }


    public void addEntry(String seriesID,String watchedEpisodeID){
        if(session.isLoggedIn()){ //用户已登录则执行远程操作
            remoteStore.updateEpisodeHistory(session.getUid(),true,seriesID,watchedEpisodeID);
        }else{
            // A list missing from the cache is loaded from local storage first, so the cache keeps
            // the marks of earlier sessions.
            ArrayList<FavoriteEntry> list = null;
            // A list missing from the map is first loaded from LocalStore, so a new mark is
            // appended to the marks already stored for the series.
            if(entriesByKey.containsKey(seriesID))
                list = entriesByKey.get(seriesID);
            if(list == null)
                list = localStore.getWatched(seriesID);

            // There is no duplicate check: adding the same episode twice stores two entries,
            // removeEntry deletes only the first match, and containsEntry reports true until both
            // are gone.
            list.add(new FavoriteEntry(seriesID,watchedEpisodeID));
            entriesByKey.put(seriesID,list);
            localStore.addWatched(seriesID,watchedEpisodeID);
        }
    }

    public void removeEntry(String seriesID,String watchedEpisodeID){
        if(session.isLoggedIn()){ //用户已登录则执行远程操作
            remoteStore.updateEpisodeHistory(session.getUid(),false,seriesID,watchedEpisodeID);
        }else {
            if(!entriesByKey.containsKey(seriesID))
                entriesByKey.put(seriesID,localStore.getWatched(seriesID));

            // Removes only the first matching cached entry. The LocalStore removal below runs
            // whether or not a match was cached.
            ArrayList<FavoriteEntry> list = entriesByKey.get(seriesID);
            if(list != null) {
                for (int i = 0; i < list.size(); i++) {
                    FavoriteEntry entry = list.get(i);
                    if (entry.getSeriesId().equals(seriesID) && entry.getEpisodeId().equals(watchedEpisodeID)) {
                        list.remove(i);
                        entriesByKey.put(seriesID, list);
                        break;
                    }
                }
            }

            localStore.removeWatched(seriesID,watchedEpisodeID);
        }
    }


    /**
     * Compares both ids against the series' cached list, loading it from LocalStore on first use;
     * a null list yields false.
     */
    public boolean containsEntry(String seriesID,String watchedEpisodeID){
        if(!entriesByKey.containsKey(seriesID))
            entriesByKey.put(seriesID,localStore.getWatched(seriesID));

        ArrayList<FavoriteEntry> list = entriesByKey.get(seriesID);
        if(list != null)
            for (int i = 0; i < list.size(); i++) {
                FavoriteEntry entry = list.get(i);
                if (entry.getSeriesId().equals(seriesID) && entry.getEpisodeId().equals(watchedEpisodeID))
                    return true;
            }
        return false;
    }

    /**
     * When logged in, the remote call reports to the callback. Otherwise the local marks and the
     * whole cache are dropped, and the callback gets a success result at once.
     */
    public void clearAll(ActionCallback callback){
        if(session.isLoggedIn()) {
            remoteStore.deleteEpisodeHistory(session.getUid(),callback);
        }
        else {
            localStore.clearWatched();
            entriesByKey.clear();
            callback.onResult(new ApiResult(true,"تم إزالة تأشير الحلقات بنجاح"));
        }
    }



}
