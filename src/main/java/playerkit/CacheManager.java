/*
 * Gives the process one shared SimpleCache for the player, kept in an "exoplayer" folder under the
 * app's cache directory. The cache is opened on the first getCache() call and evicts least
 * recently used data once it holds more than its byte limit. After release(), callers must call
 * getInstance() again to get a working manager.
 */
package playerkit;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The player's disk cache. release() closes it and drops the instance, so the next getInstance()
 * opens it again.
 */
public class CacheManager {
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private static final long MAX_BYTES = 200L * 1024 * 1024;
    private static CacheManager instance;
    private final Context context;
    private SimpleCache cache;

    private CacheManager(Context context) {
        // Keeps the application context, so the shared instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    public synchronized SimpleCache getCache() {
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir(), "exoplayer"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    new StandaloneDatabaseProvider(context));
        }
        return cache;
    }

    public synchronized void release() {
        if (cache != null) {
            cache.release();
            cache = null;
        }
        // Clearing the instance makes the next getInstance() build a new manager, whose getCache()
        // opens the directory again.
        instance = null;
    }
}
