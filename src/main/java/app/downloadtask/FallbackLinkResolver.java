/*
 * Ties a LinkResolver to the servers dialog. Each resolved link refreshes the shown list. Once
 * every link has finished, the dialog either closes with a "no servers" toast, when the episode
 * still has none, or hides its progress bar and shows the final list.
 */
package app.downloadtask;

import android.app.Activity;

import app.episodes.Episode;

import com.dorteza.animex.android.R;

import app.theme.ToastHelper;

import app.links.ServerEntry;

class FallbackLinkResolver extends LinkResolver {
    final ServerLinksCallback callback;

    FallbackLinkResolver(ServerLinksCallback callback, Activity activity, Episode episode) {
        super(activity, episode);
        this.callback = callback;
    }

    @Override
    protected void onAllResolved() {
        super.onAllResolved();
        if (this.callback.episode.getServers().size() < 1) {
            if (this.callback.dialog.isShowing()) {
                this.callback.dialog.dismiss();
            }
            ToastHelper.make(this.callback.dialog.activity, this.callback.dialog.activity.getString(R.string.no_servers_available)).show();
        } else if (this.callback.dialog.isShowing()) {
            this.callback.dialog.hideProgress();
            this.callback.dialog.showServers(this.callback.episode.getServers());
        }
    }

    @Override
    protected void onLinkAdded(ServerEntry result) {
        // The progress bar stays visible here; only onAllResolved hides it.
        if (this.callback.dialog.isShowing()) {
            this.callback.dialog.showServers(this.callback.episode.getServers());
        }
    }
}
