/*
 * Feeds LinkResolver's resolution of the extra links back into ServerLoadCallback: each added
 * server is offered to resolveServer, and when all are resolved it reports that no servers exist
 * or falls back to the best stored match.
 */
package app.episodes;

import android.app.Activity;

import com.dorteza.animex.android.R;

import app.downloadtask.LinkResolver;

import app.links.ServerEntry;

class ServerFallbackTask extends LinkResolver {

    final ServerLoadCallback callback;

    ServerFallbackTask(ServerLoadCallback callback, Activity activity, Episode episode) {
        super(activity, episode);
        this.callback = callback;
    }

    @Override
    protected void onAllResolved() {
        super.onAllResolved();
        if (callback.episode.getServers().size() < 1) {
            callback.streamCallback.onError(
                    callback.loader.fragment.getString(R.string.no_servers_available));
            return;
        }
        callback.resolveServer(null);
    }

    @Override
    protected void onLinkAdded(ServerEntry server) {
        callback.resolveServer(server);
    }
}
