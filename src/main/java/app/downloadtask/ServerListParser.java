/*
 * Turns the "video_files" array into ServerEntry objects, one per element, added to the episode in
 * array order; each holds every download link listed under "dlinks". It returns the episode's last
 * server, which is the final parsed entry, or whatever the episode last held when the array is
 * empty.
 */
package app.downloadtask;

import app.episodes.Episode;

import app.links.LinkInfo;
import app.links.ServerEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListParser {
    public ServerEntry parse(JSONArray servers,Episode episode) throws JSONException {
        // The name carries over: an element without "server" uses the name of the nearest earlier
        // element that had one, or this default for the first.
        String serverName = "AnimeX";

        for(int i = 0;i < servers.length();i++){
            JSONObject server = servers.getJSONObject(i);
            ArrayList<LinkInfo> links = new ArrayList<>();

            int serverLevel = server.optInt("server_level",-1);
            String serverLabel = server.getString("subtitle");

            if(server.has("server"))
                serverName = server.optString("server");

            //dlinks 可能是单个对象，也可能是数组
            JSONArray dlinksArray = server.optJSONArray("dlinks");
            ServerEntry entry;
            if(dlinksArray == null){
                // A single-object "dlinks" may omit quality, which then becomes "unknown". In the
                // array form each item needs "quality", or getString throws.
                JSONObject dlinksObject = server.getJSONObject("dlinks");
                String link = dlinksObject.getString("link");
                String quality = dlinksObject.optString("quality","");
                quality = quality.isEmpty() ? "unknown" : quality;
                // Direct download links need no parsing, so the same string serves as both link
                // and url.
                links.add(new LinkInfo()
                        .setLink(link)
                        .setUrl(link)
                        .setQuality(quality));

                entry = new ServerEntry(serverName,serverLabel,links,serverLevel,i);

            }else {
                for (int j = 0; j < dlinksArray.length(); j++) {
                    JSONObject dlink = dlinksArray.getJSONObject(j);
                    String link = dlink.getString("link");
                    String quality = dlink.getString("quality");
                    links.add(new LinkInfo()
                            .setLink(link)
                            .setUrl(link)
                            .setQuality(quality));
                }
                entry = new ServerEntry(serverName,serverLabel,links,serverLevel,i);
            }
            episode.addServer(entry);
        }
        return episode.getLastServer();
    }
}
