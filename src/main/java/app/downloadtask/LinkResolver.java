/*
 * Resolves an episode's extra server links, given as a JSON array, into ServerEntry objects added
 * to the Episode. Entries marked as direct are added at once. The others go to a UrlParser, and on
 * failure they either become embed entries or go to the UrlResolverManager script. A pending
 * counter, set by setPendingCount before start, drops by one as each entry finishes, whether it
 * was added or dropped. Subclasses get onLinkAdded after each added entry and onAllResolved when
 * the counter reaches zero.
 */
package app.downloadtask;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.episodes.Episode;

import app.resolver.UrlResolverManager;
import app.resolver.UrlResolverModel;
import app.theme.HeaderHelper;

import com.dorteza.urlsparser.UrlParser;

import com.dorteza.urlsparser.model.ParsedUrl;

import app.links.LinkInfo;
import app.links.ServerEntry;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webview.WebViewSettings;

public class LinkResolver {
    /**
     * Must equal the number of entries in the links array when start runs, so it reaches zero
     * exactly when the last one finishes.
     */
    private int pendingCount = 0;
    private final Context context;
    private final Episode episode;
    private JSONArray links;
    /**
     * Shared across the loop: a server without "webview_settings" reuses the settings of the most
     * recent earlier server that had them, or the defaults when none did.
     */
    private WebViewSettings webViewSettings = new WebViewSettings();

    public LinkResolver(Activity context, Episode episode){
        this.context = context;
        this.episode = episode;
    }

    public LinkResolver(Context context, Episode episode){
        this.context = context;
        this.episode = episode;
    }

    /**
     * Walks the array in order, but the parse calls can complete later, so entries may reach the
     * episode in a different order than the array; each keeps its array position as the last
     * ServerEntry argument.
     */
    private void resolveLinks(JSONArray servers) throws JSONException {
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // server_level defaults to -1 when absent. "server", "link" and "fansub" are required,
            // and a missing one throws JSONException out of start, so later servers are not
            // processed.
            int serverLevel = server.optInt("server_level",-1);
            final String serverName = server.getString("server");
            final String link = server.getString("link");
            final String fansub = server.getString("fansub");
            final String quality = server.optString("quality");
            final boolean embed = server.optBoolean("embed",false);
            final boolean useXgetter = server.optBoolean("xgetter",true);

            if(server.has("webview_settings"))
                webViewSettings = new WebViewSettings(server.getJSONObject("webview_settings"));
            // kept for this server's callbacks, which may run after later servers changed the field
            final WebViewSettings settings = webViewSettings;

            //如果这已经是一个直接的链接，那么就不需要使用链接解析器
            if(!useXgetter){
                // The direct path finishes synchronously: it adds the entry as unparsed, counts it
                // done, reports it, and fires onAllResolved if it was the last pending one.
                ArrayList<LinkInfo> info = new ArrayList<>();
                info.add(new LinkInfo()
                        .setLink(link)
                        .setQuality(quality)
                        .setWebViewSettings(webViewSettings)
                       .setEmbed(embed)
                       .setUnparsed(true));

                episode.addServer(new ServerEntry(serverName,fansub,info,serverLevel,i));
                pendingCount--;

                onLinkAdded(getResult());

                if(isIdle())
                    onAllResolved();
                continue;
            }

            //将此服务器链接发送到链接解析器
            //链接解析器将检索视频质量和其他详细信息
            final int index = i;
            //创建一个新的解析器实例
            UrlParser parser = new UrlParser(context, null);
            // The listener runs after this iteration has moved on, so it uses the index and
            // settings copies rather than i and the field.
            parser.setListener(new UrlParser.UrlParserListener() {
                @Override
                public void onParsed(ArrayList<ParsedUrl> urls, boolean followRe) {
                    //链接解析器成功解析了该链接
                    ArrayList<LinkInfo> info = new ArrayList<>();
                    // A null list adds and reports nothing but still counts the entry as done.
                    if (urls != null) {
                        for (ParsedUrl parsedUrl : urls) {
                            //不允许这些特定的视频质量
                            if (!"144p".equals(parsedUrl.getQuality()) && !"0p".equals(parsedUrl.getQuality())) {
                                // Qualities "144p" and "0p" are skipped. A missing or "normal"
                                // quality is replaced by the server's database quality when that
                                // is non-empty and not the text "null"; for example, parser
                                // "Normal" with database "720p" gives "720p".
                                String linkQuality = parsedUrl.getQuality();

                                //如果质量为Normal，并且数据库为不同质量
                                //然后使用数据库中的值而不是Normal
                                if (linkQuality == null || linkQuality.equalsIgnoreCase("normal"))
                                    if (!TextUtils.isEmpty(quality) && !quality.equals("null"))
                                        linkQuality = quality;

                                info.add(new LinkInfo()
                                        .setLink(link)
                                        .setUrl(parsedUrl.getUrl())
                                        .setQuality(linkQuality)
                                        .setCookie(parsedUrl.getCookie())
                                        .setEmbed(embed)
                                        .setUnparsed(false)
                                        .setWebViewSettings(settings)
                                        .setReferer(parsedUrl.getReferer())
                                        .setServerName(serverName));
                            }
                        }
                        // The entry is added even when every parsed url was skipped, which leaves
                        // its link list empty.
                        episode.addServer(new ServerEntry(serverName, fansub, info, serverLevel, index));
                    }

                    pendingCount--;

                    if (urls != null)
                        onLinkAdded(getResult());

                    if (isIdle())
                        onAllResolved();
                }

                @Override
                public void onFailed() {
                    Log.e("ExternalServersLinks",link);
                    //链接解析器无法解析该链接
                    //若该链接为嵌入链接，则直接以嵌入方式添加
                    if(embed){
                        // An embed link the parser could not read is kept as one unparsed embed
                        // link, with quality "Normal" when the database gives none. Control then
                        // falls through to the idle check below.
                        ArrayList<LinkInfo> info = new ArrayList<>();
                        info.add(new LinkInfo()
                                .setLink(link)
                                .setQuality(TextUtils.isEmpty(quality) || quality.equals("null")
                                        ?"Normal":quality)
                                .setWebViewSettings(settings)
                                .setUnparsed(true)
                                .setEmbed(true));

                        episode.addServer(new ServerEntry(serverName,fansub,info,serverLevel,index));
                        pendingCount--;

                        onLinkAdded(getResult());
                    }else{
                        // The parser could not read it: the server's resolver script gets a try
                        // before the link is dropped.
                        UrlResolverManager.getInstance(context).resolve(link, new UrlResolverManager.ResolveCallback() {
                            @Override
                            public void onError(String message) {
                                // A script failure drops the link: no entry is added, and only the
                                // count goes down.
                                pendingCount--;
                                if (isIdle())
                                    onAllResolved();
                            }

                            @Override
                            public void onSuccess(ArrayList<UrlResolverModel> list) {
                                ArrayList<LinkInfo> info = new ArrayList<>();
                                for (UrlResolverModel model : list)
                                    info.add(new LinkInfo()
                                            .setLink(link)
                                            .setUrl(model.getUrl())
                                            .setQuality(model.getQuality())
                                            .setCookie(model.getCookie())
                                            .setWebViewSettings(settings)
                                            .setServerName(serverName));
                                episode.addServer(new ServerEntry(serverName, fansub, info, serverLevel, index));
                                pendingCount--;
                                onLinkAdded(getResult());
                                if (isIdle())
                                    onAllResolved();
                            }
                        });
                        // Returning skips the idle check below, because the resolver callbacks
                        // make that check themselves when they finish.
                        return;
                    }

                    if(isIdle())
                        onAllResolved();
                }

                @Override
                public void onHttpError(int statusCode) {
                    // An HTTP status is taken to mean a broken link, but embed links with any
                    // status other than 404 go through onFailed instead. For example, an embed
                    // link answering 403 is still added as an embed entry, while a 404 drops it.
                    Log.e("ExternalServersLinks","HTTP Response code:" + statusCode);
                    //如果链接解析器返回状态代码，则我们假设该链接已损坏
                    //但嵌入链接除404以外仍按解析失败处理
                    if(embed && statusCode != HttpURLConnection.HTTP_NOT_FOUND)
                        onFailed();
                    else {
                        pendingCount--;
                        if(isIdle())
                            onAllResolved();
                    }
                }
            });
            parser.parse(link);
        }
    }

    private boolean isIdle() {
        return pendingCount == 0;
    }

    //所有链接处理完毕后调用
    protected void onAllResolved(){}

    /**
     * Does nothing until setLinks has supplied an array; setPendingCount must also have been
     * called first.
     */
    public void start() throws JSONException {
        if (links != null)
            resolveLinks(links);
    }

    /**
     * Called right after an entry is added, so it returns that entry as the episode's last server.
     */
    public ServerEntry getResult(){
        return this.episode.getLastServer();
    }

    /**
     * FallbackLinkResolver overrides this to refresh the dialog's server list.
     */
    protected void onLinkAdded(ServerEntry result){
        throw null;
    }

    public void setLinks(JSONArray links) {
        this.links = links;
    }

    public void setPendingCount(int length) {
        this.pendingCount = length;
    }
}
