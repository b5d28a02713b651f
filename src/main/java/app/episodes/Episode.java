package app.episodes;

import java.util.ArrayList;

import app.links.ServerEntry;

/**
 * One episode of the list: number, title, tag (final/filler) and whether it was watched. Keeps the
 * servers found for it; stored with Gson.
 */
public class Episode {
    public String number;
    public String fullTitle;
    public String type;
    public boolean watched;
    /**
     * Never null. The same list is returned by getServers, so changes to it are seen here.
     */
    private final ArrayList<ServerEntry> servers = new ArrayList<>();

    public Episode(String number, String type) {
        // A short entry: no full title, not watched.
        this(number, null, type, false);
    }

    public Episode(String number, String fullTitle, String type, boolean watched) {
        this.number = number;
        this.fullTitle = fullTitle;
        this.type = type;
        this.watched = watched;
    }

    public ArrayList<ServerEntry> getServers() {
        return servers;
    }

    public void addServer(ServerEntry server) {
        servers.add(server);
    }

    /**
     * Null when no server was added. Otherwise the one added most recently.
     */
    public ServerEntry getLastServer() {
        return servers.isEmpty() ? null : servers.get(servers.size() - 1);
    }
}
