/*
 * Resolves a playable stream for one episode on behalf of EpisodesListFragment, whose episodes
 * list, selection fields and adapter it reads and changes directly. loadEpisode first selects the
 * matching episode and answers at once from links already stored on it. Otherwise it sends a play
 * request, whose reply ServerLoadCallback handles. markEpisodeSeen and getQualityUrls work on the
 * same shared fragment state, and both rely on the fragment being attached because requireActivity
 * throws otherwise.
 */
package app.episodes;

import android.util.Log;

import app.stream.StreamCallback;
import app.stream.StreamResolver;

import app.links.LinkInfo;
import app.links.ServerEntry;

import app.download.adapter.DownloadFormats;
import app.res.ApiConfig;
import app.theme.DeviceUtils;

import java.util.HashMap;

import app.network.JsonRequest;

class EpisodeLoaderCallback implements StreamResolver {

    final EpisodesListFragment fragment;

    EpisodeLoaderCallback(EpisodesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadEpisode(StreamCallback callback, String animeKey, String number, String quality, String serverName) {
        // isAdded guards the requireActivity call below, which would throw on a detached fragment;
        // in that case the callback is never invoked.
        if (!fragment.isAdded()) {
            Log.e("EpisodesListFragment", "loadEpisode: Fragment is not added to its activity");
            return;
        }

        // Linear search by exact number string. On a match the fragment's selection moves to that
        // episode, which getQualityUrls and ServerLoadCallback.playServer later read.
        boolean found = false;
        for (int i = 0; i < fragment.episodes.size(); i++) {
            if (fragment.episodes.get(i).number.equals(number)) {
                fragment.selectedEpisode = fragment.episodes.get(i);
                fragment.selectedIndex = i;
                found = true;
                break;
            }
        }

        // For an unknown number a fresh Episode with no servers is used, so the stored-link check
        // below is skipped and the request always goes out; the selection fields keep their
        // earlier values.
        Episode episode = found ? fragment.selectedEpisode : new Episode(number, "");

        // The request is built before the stored-link check, but it is only sent when no stored
        // link matches.
        JsonRequest request = JsonRequest.createSimple(fragment.requireActivity(),
                String.format("%s/v4/episodes/%s/play/%s", ApiConfig.baseUrl, animeKey, JsonRequest.urlEncode(number)), // a path segment, as the servers dialog sends it
                new ServerLoadCallback(this, callback, episode, serverName, quality));

        if (episode.getServers().size() > 0) {
            // Example: if the stored servers hold a link with the requested quality and server
            // name, that link is returned at once and no network request is made.
            LinkInfo knownLink = DownloadFormats.findMatchingLink(episode.getServers(), quality, serverName);
            if (knownLink != null) {
                callback.onStreamReady(knownLink.getVideoUrl(), knownLink.isM3u8(),
                        knownLink.getQuality(), knownLink.getHeaders(), knownLink.getServerName());
                return;
            }
        }

        request.send();
    }

    @Override
    public void markEpisodeSeen(String number) {
        // When offline, nothing changes: neither the stored watched entry nor the row.
        if (!DeviceUtils.isConnected(fragment.requireActivity()))
            return;

        // A null number is ignored. Otherwise the store entry is written first, then the first row
        // with that number is flagged and redrawn.
        if (number != null) {
            fragment.setEpisodeWatched(true, number);

            for (int i = 0; i < fragment.episodes.size(); i++) {
                if (fragment.episodes.get(i).number.equals(number)) {
                    fragment.episodes.get(i).watched = true;
                    fragment.adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public HashMap<String, String> getQualityUrls(String serverName) {
        if (serverName == null)
            return null;

        // Maps quality to video URL for the first server of the selected episode whose name equals
        // serverName, and a repeated quality keeps the last link's URL. The result is null when
        // nothing is selected or no server has that name, and an empty map when the matching
        // server has no links.
        HashMap<String, String> qualityUrls = new HashMap<>();
        if (fragment.selectedEpisode != null) {
            for (ServerEntry server : fragment.selectedEpisode.getServers()) {
                if (serverName.equals(server.name)) {
                    for (LinkInfo link : server.links) {
                        qualityUrls.put(link.getQuality(), link.getVideoUrl());
                    }
                    return qualityUrls;
                }
            }
        }
        return null;
    }
}
