package app.download.adapter;

import app.links.LinkInfo;
import app.links.ServerEntry;

import java.util.ArrayList;

/**
 * Download and link helpers.
 */
public final class DownloadFormats {

    private DownloadFormats() {
    }

    /**
     * The link of the given server and quality; else another quality of that server, else that
     * quality on another server, else the first playable link; null when there is none. Embed-only
     * links are skipped (they cannot play natively).
     */
    public static LinkInfo findMatchingLink(ArrayList<ServerEntry> servers, String quality, String serverName) {
        LinkInfo sameServer = null, sameQuality = null, any = null;
        for (ServerEntry server : servers) {
            boolean isServer = server.name != null && server.name.equals(serverName);
            for (LinkInfo link : server.links) {
                if (link.isEmbedOnly() || link.getVideoUrl() == null)
                    continue;
                boolean isQuality = link.getQuality() != null && link.getQuality().equals(quality);
                if (isServer && isQuality)
                    return link;
                if (isServer && sameServer == null)
                    sameServer = link;
                if (isQuality && sameQuality == null)
                    sameQuality = link;
                if (any == null)
                    any = link;
            }
        }
        return sameServer != null ? sameServer : sameQuality != null ? sameQuality : any;
    }
}
