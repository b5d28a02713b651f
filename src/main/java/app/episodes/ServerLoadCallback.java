/*
 * Handles the reply to the play request sent by EpisodeLoaderCallback.loadEpisode and turns it
 * into a stream or an error on the StreamCallback. The reply's video_files are parsed straight
 * into the episode's servers. The wlinks go to ServerFallbackTask, which passes each resolved
 * server back through resolveServer. Once an exact match on server name and quality has played,
 * the resolved flag stops later servers from reporting another stream.
 */
package app.episodes;

import app.stream.StreamCallback;

import com.dorteza.animex.android.R;

import app.downloadtask.LinkResolver;
import app.downloadtask.ServerListParser;
import app.download.adapter.DownloadFormats;

import app.links.LinkInfo;
import app.links.ServerEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.JsonRequest;

class ServerLoadCallback extends JsonRequest.JsonCallback {

    final EpisodeLoaderCallback loader;
    final StreamCallback streamCallback;
    final Episode episode;
    final String serverName;
    final String quality;
    private boolean resolved = false;

    ServerLoadCallback(EpisodeLoaderCallback loader, StreamCallback streamCallback,
                                     Episode episode, String serverName, String quality) {
        this.loader = loader;
        this.streamCallback = streamCallback;
        this.episode = episode;
        this.serverName = serverName;
        this.quality = quality;
    }

    /**
     * A null server means resolution has ended, so the best stored match for quality and server
     * name is played. A non-null server plays only when its name equals serverName and one of its
     * non-embed links has exactly the requested quality.
     */
    final void resolveServer(ServerEntry server) {
        if (resolved)
            return;

        if (server == null) {
            LinkInfo fallback = DownloadFormats.findMatchingLink(
                    episode.getServers(), quality, serverName);
            playServer(fallback);
            return;
        }

        if (server.name == null || !server.name.equals(serverName))
            return;

        for (LinkInfo link : server.links) {
            if (link.isEmbedOnly())
                continue;
            if (link.getQuality() != null && link.getQuality().equals(quality)) {
                resolved = true;
                playServer(link);
                return;
            }
        }
    }

    private void playServer(LinkInfo link) {
        if (link == null) {
            streamCallback.onError(loader.fragment.getString(R.string.no_servers_available));
            return;
        }

        streamCallback.onStreamReady(link.getVideoUrl(), link.isM3u8(),
                link.getQuality(), link.getHeaders(), link.getServerName());

        // Writes the selected episode back into the fragment's list at selectedIndex, so it relies
        // on that index pointing into the list.
        loader.fragment.episodes.set(loader.fragment.selectedIndex, loader.fragment.selectedEpisode);
    }

    @Override
    public void onErrorMessage(String errMsg) {
        streamCallback.onError(errMsg == null
                ? loader.fragment.getString(R.string.error_happened)
                : errMsg);
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray videoFiles = data.getJSONArray("video_files");
            JSONArray extraLinks = data.getJSONArray("wlinks");

            // When both arrays are empty there is nothing to try; a missing key throws
            // JSONException and ends in the read-failure message.
            if (videoFiles.length() < 1 && extraLinks.length() < 1) {
                streamCallback.onError(loader.fragment.getString(R.string.url_does_not_work));
                return;
            }

            new ServerListParser().parse(videoFiles, episode);

            // While the extra links resolve in ServerFallbackTask, the servers already parsed from
            // video_files wait on the episode until resolveServer picks one.
            if (extraLinks.length() > 0) {
                LinkResolver resolver = new ServerFallbackTask(this, loader.fragment.requireActivity(), episode);
                resolver.setLinks(extraLinks);
                resolver.setPendingCount(extraLinks.length());
                resolver.start();
            } else {
                if (episode.getServers().size() < 1) {
                    streamCallback.onError(loader.fragment.getString(R.string.no_servers_available));
                    return;
                }
                resolveServer(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            streamCallback.onError(loader.fragment.getString(R.string.failed_in_reading_data));
        }
    }
}
