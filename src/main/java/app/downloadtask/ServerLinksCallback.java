/*
 * Handles the JSON of the episode play request for a ServersDialog. Errors close the dialog with a
 * toast. A successful response is split into direct servers, parsed at once by ServerListParser,
 * and extra links, passed to a FallbackLinkResolver that finishes the dialog asynchronously. When
 * there are no extra links, the dialog is finished here instead.
 */
package app.downloadtask;

import app.episodes.Episode;

import app.network.JsonRequest;

import app.theme.ToastHelper;

import com.dorteza.animex.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerLinksCallback extends JsonRequest.JsonCallback {
    final ServersDialog dialog;
    final Episode episode;

    ServerLinksCallback(ServersDialog dialog,Episode episode) {
        this.dialog = dialog;
        this.episode = episode;
    }

    @Override
    public void onErrorMessage(String message) {
        if (dialog.isShowing()) dialog.dismiss();

        // With no activity there is nothing to show a toast on, so only the dismissal happens.
        if(dialog.activity != null)
            ToastHelper.make(dialog.activity,
                    message == null ? dialog.activity.getString(R.string.error_happened) : message
            ).show();
    }

    @Override
    public void onSuccess(JSONObject response) {
        //对话框未显示时不继续
        if (!dialog.isShowing())
            return;

        try {

            // "data" must hold both the "video_files" and "wlinks" arrays. A missing one throws
            // into the catch, so the whole response counts as unreadable.
            JSONObject data = response.getJSONObject("data");
            JSONArray servers = data.getJSONArray("video_files");
            JSONArray extraLinks = data.getJSONArray("wlinks");

            if (servers.length() < 1 && extraLinks.length() < 1) {
                if (dialog.isShowing())
                    dialog.dismiss();

                ToastHelper
                        .make(dialog.activity,dialog.activity.getString(R.string.url_does_not_work))
                        .show();
                return;
            }

            ServerListParser parser = new ServerListParser();
            parser.parse(servers, episode);

            // Direct servers are shown before the extra links resolve. The progress bar stays
            // visible until the resolver or the branch below hides it.
            dialog.showServers(episode.getServers());

            if (extraLinks.length() > 0) {
                LinkResolver resolver = new FallbackLinkResolver(this,dialog.activity, episode);
                resolver.setLinks(extraLinks);
                // The pending count equals the number of extra links, so the resolver fires
                // onAllResolved right after the last one finishes.
                resolver.setPendingCount(extraLinks.length());
                resolver.start();
            } else {
                if (episode.getServers().size() < 1) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    ToastHelper
                            .make(dialog.activity, dialog.activity.getString(R.string.no_servers_available))
                            .show();
                } else {
                    if (dialog.isShowing()) {
                        dialog.hideProgress();
                        dialog.showServers(episode.getServers());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (dialog.isShowing())
                dialog.dismiss();

            if(dialog.activity != null)
                ToastHelper.make(dialog.activity, dialog.activity.getString(R.string.failed_in_reading_data))
                        .show();
        }
    }
}
