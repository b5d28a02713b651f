package app.links;

import java.util.ArrayList;

/**
 * A server of an episode: its name, the subtitle/fansub tag, its links, its level (1..4, -1 none)
 * and its position in the server's reply.
 */
public class ServerEntry implements Comparable<ServerEntry> {
    public String name;
    public String sourceTag;
    public ArrayList<LinkInfo> links;
    public int colorIndex;
    private final int index;

    /**
     * The links list is kept as given, not copied.
     */
    public ServerEntry(String name, String sourceTag, ArrayList<LinkInfo> links, int colorIndex, int index) {
        this.name = name;
        this.sourceTag = sourceTag;
        this.links = links;
        // The links carry their server's name (the player picks qualities by it).
        if (links != null) for (LinkInfo link : links) link.setServerName(name);
        this.colorIndex = colorIndex;
        this.index = index;
    }

    /** The quality with the most pixels among the links ("1080p" over "720p"), or null. */
    public String getHighestQuality() {
        // Starts at -1 so that a quality with no digits (value 0) still beats having none.
        String best = null;
        int bestValue = -1;
        if (links == null) return null;
        for (LinkInfo link : links) {
            String quality = link.getQuality();
            if (quality == null) continue;
            // "1080p" gives 1080 and "HD" gives 0. Only the first 6 digits are kept, so parseInt
            // stays within int range.
            String digits = quality.replaceAll("[^0-9]", "");
            int value = digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 6 ? digits.substring(0, 6) : digits);
            // Strictly greater, so on a tie the earlier link wins.
            if (value > bestValue) {
                bestValue = value;
                best = quality;
            }
        }
        return best;
    }

    /** Higher level first, then the order of the reply. */
    @Override
    public int compareTo(ServerEntry other) {
        // Reversed on purpose: level 4 sorts before 1, and -1 (none) comes last.
        if (colorIndex != other.colorIndex) return Integer.compare(other.colorIndex, colorIndex);
        // Equal levels keep the reply's order, lower index first.
        return Integer.compare(index, other.index);
    }
}
