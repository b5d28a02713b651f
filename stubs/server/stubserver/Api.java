// Stands in for the app's own backend (ApiConfig base URL): catalogue, episodes and play links,
// users and profiles, favourites and watch lists, watch history, comments and replies,
// reports, anime requests and the notification poll. All user state lives in memory.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import stubserver.StubServer.Req;

/**
 * Each request passes through route(), which tries path patterns in order and hands whole path
 * families to episodes(), users(), characters() or comments(). A null from any of them means no
 * pattern matched. The constructor builds the lookup maps from srv.data, and seeds users, comments
 * and notifications from it. The POST, PUT and DELETE branches change only the maps and lists on
 * this instance, so every change lasts only as long as this object.
 */
final class Api {
  /**
   * One account. Every User starts with all four COLS sets, made by the instance initializer
   * below. done holds watched episodes as "key#number" strings. images holds uploaded bytes under
   * "icon" or "header", and each upload raises imageVersion.
   */
  static final class User {
    String uid, username, email, icon, loginMethod, fcm;
    boolean verified, supporter;
    /**
     * Insertion order is kept so that list GETs can reverse it to show the newest first. An add
     * removes the key before adding it again, which moves an existing entry to the newest
     * position.
     */
    final Map<String, LinkedHashSet<String>> cols = new HashMap<>(); // "favorite" + the 3 exclusive lists, oldest first
    /**
     * Keyed by MAL character id. An add also removes before it puts, so a re-added character
     * becomes the newest.
     */
    final LinkedHashMap<Integer, JsonObject> chars = new LinkedHashMap<>();
    { for (String c : COLS) cols.put(c, new LinkedHashSet<>()); }
    final Set<String> done = new HashSet<>();
    final Map<String, byte[]> images = new HashMap<>();
    int imageVersion;
  }

  /**
   * A comment or a reply. parent is 0 for a top-level comment and the comment's id for a reply.
   * Comments and replies take ids from the one seqPost counter, so a reply id never equals a
   * comment id.
   */
  static final class Post {
    int id, parent;
    String uid, key, ep, body, date, updated, mentioned;
    boolean spoil;
    /**
     * Both sets hold uids. The likes and dislikes actions keep a uid out of the opposite set
     * whenever they add it.
     */
    final Set<String> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>();
  }

  /**
   * When to is null, the notification goes to everyone and polls select it by id. Otherwise it
   * goes to that uid only and polls select it by rid, the id of the reply that caused it. opens
   * counts analysis POSTs.
   */
  static final class Notif { int id, rid, opens; String to; JsonObject json; }

  /**
   * Iteration order decides the order of the flag and count fields in the JSON. "on-hold" is also
   * reported as plan_to_watch.
   */
  static final List<String> COLS = List.of("favorite", "watching", "on-hold", "completed");
  final StubServer srv;
  final JsonObject d;
  /**
   * Page size for the catalogue, news, newest episodes and user lists. Comments use
   * comments_per_page instead.
   */
  final int per;
  final Map<String, JsonObject> byKey = new LinkedHashMap<>();
  /**
   * If two anime share a mal_id, the one loaded later wins.
   */
  final Map<Integer, JsonObject> byMal = new HashMap<>();
  /**
   * Maps an English genre name to its Arabic name. It is used both for output and for the genre
   * filter.
   */
  final Map<String, String> ar = new HashMap<>();
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<Integer, Post> comments = new LinkedHashMap<>(), replies = new LinkedHashMap<>();
  final List<Notif> notifs = new ArrayList<>();
  final List<JsonObject> episodeReports = new ArrayList<>(), postReports = new ArrayList<>(), orders = new ArrayList<>();
  /**
   * Both counters are pre-incremented, so the first post and the first notification get id 1.
   */
  int seqPost, seqNotif;

  Api(StubServer srv) {
    this.srv = srv;
    d = srv.data;
    per = d.get("items_per_load").getAsInt();
    for (JsonObject a : objs(d, "anime")) { byKey.put(s(a, "key"), a); byMal.put(i(a, "mal_id"), a); }
    for (JsonObject g : objs(d, "genres")) ar.put(s(g, "name"), s(g, "name_ar"));
    for (JsonObject u : objs(d, "users")) {
      // Seed users get login method "seed" and the default icon path from newUser().
      User x = newUser(s(u, "uid"), s(u, "username"), s(u, "email"), null, "seed");
      x.verified = u.has("verified") && u.get("verified").getAsBoolean();
      x.supporter = u.has("supporter") && u.get("supporter").getAsBoolean();
    }
    for (JsonObject c : objs(d, "comments")) {
      // All seeded comments share one fixed date and take ids 1, 2, … in seed order, before any
      // comment is posted at runtime.
      Post p = post(comments, 0, s(c, "uid"), s(c, "key"), s(c, "ep"), s(c, "body"), "2024:04:06 12:00:00 GMT");
      p.spoil = c.has("spoil") && c.get("spoil").getAsBoolean();
    }
    // Seeded notifications are broadcasts (to null, rid 0), so they appear to every viewer through
    // the notifId cursor.
    for (JsonObject n : objs(d, "notifications"))
      notify(null, 0, s(n, "title"), s(n, "message"), s(n, "date"), s(n, "channel"), s(n, "topic"), "", new JsonObject());
  }

  // ---- lookups ----
  JsonObject anime(String id) {
    // The lookup is tried three ways: first as a key, then, for 1 to 9 digits, as a mal_id, and
    // then as the numeric id. For example, "21" that is not a key becomes byMal.get(21), or
    // failing that the anime whose id is 21. The 9-digit cap keeps parseInt below its overflow
    // limit.
    JsonObject a = byKey.get(id);
    if (a == null && id != null && id.matches("\\d{1,9}")) {
      int n = Integer.parseInt(id);
      a = byMal.containsKey(n) ? byMal.get(n) : byKey.values().stream().filter(x -> i(x, "id") == n).findFirst().orElse(null);
    }
    if (a == null) throw err(404, "anime not found: " + id);
    return a;
  }

  List<JsonArray> eps(JsonObject a) {
    List<JsonArray> l = new ArrayList<>();
    for (JsonElement e : a.getAsJsonArray("episodes")) l.add(e.getAsJsonArray());
    return l;
  }

  /**
   * Numbers are compared as exact strings, so "01" does not find episode "1". An unknown anime or
   * episode ends in a 404.
   */
  JsonArray episode(String key, String n) {
    return eps(anime(key)).stream().filter(e -> e.get(0).getAsString().equals(n)).findFirst()
        .orElseThrow(() -> err(404, "episode not found: " + key + " #" + n));
  }

  User user(String uid) {
    User u = users.get(uid);
    if (u == null) throw err(404, "user not found: " + uid);
    return u;
  }

  /** A caller that names itself (uid param or header) must be the owner. */
  static void owner(Req r, String uid) {
    String v = r.viewer();
    if (v != null && !v.equals(uid)) throw err(403, "not allowed for this user");
  }

  byte[] userImage(String uid, String which) {
    byte[] b = user(uid).images.get(which);
    if (b == null) throw err(404, "no " + which + " image for " + uid);
    return b;
  }

  /**
   * Each run of characters other than letters and digits becomes a single underscore. For example,
   * "Re:Zero - Kara" becomes "Re_Zero_Kara".
   */
  static String malUrl(JsonObject a) { return "https://myanimelist.net/anime/" + i(a, "mal_id") + "/" + s(a, "name").replaceAll("[^A-Za-z0-9]+", "_"); }
  /**
   * Gives the same "yyyy:MM:dd HH:mm:ss GMT" shape as the seeded comment date.
   */
  static String now() { SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss z", Locale.ENGLISH); f.setTimeZone(TimeZone.getTimeZone("GMT")); return f.format(new Date()); }
  static String low(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT).trim(); }
  /**
   * Splits on underscores and commas, trims each part and drops empty parts. For example, "Action_
   * Drama,," gives [Action, Drama]. A null gives an empty list, which makes the genre and studio
   * filters accept everything.
   */
  static List<String> multi(String s) { return s == null ? List.of() : Arrays.stream(s.split("[_,]")).map(String::trim).filter(x -> !x.isEmpty()).toList(); }
  /**
   * Replaces a trimmed value with its entry in the data's "aliases" object if it has one.
   * Otherwise the value is returned trimmed.
   */
  String canon(String s) { return s == null ? null : d.getAsJsonObject("aliases").has(s.trim()) ? s(d.getAsJsonObject("aliases"), s.trim()) : s.trim(); }
  /**
   * Reverses a copy, so the caller's collection stays unchanged.
   */
  static <T> List<T> rev(Collection<T> c) { List<T> l = new ArrayList<>(c); Collections.reverse(l); return l; }

  // ---- JSON shapes ----
  JsonObject item(Req r, JsonObject a, User v) {
    String k = s(a, "key");
    // primary_key and slug both carry the key. Each genre's name is its Arabic name when ar has
    // one, falling back to English, and name_en is always the English name.
    JsonObject o = o("id", i(a, "id"), "primary_key", k, "slug", k, "name", s(a, "name"), "rate", a.get("rate"), "story", s(a, "story"),
        "state", s(a, "state"), "type", s(a, "type"), "released_at", i(a, "released_at"), "age", s(a, "age"), "season", s(a, "season"),
        "image_url", r.abs(s(a, "poster")), "posters", List.of(r.abs(s(a, "poster"))), "banner_url", r.abs(s(a, "banner")),
        "mal_id", i(a, "mal_id"), "mal", malUrl(a), "genres", strs(a, "genres").stream().map(g -> o("name", ar.getOrDefault(g, g), "name_en", g)).toList(),
        "studios", strs(a, "studios").stream().map(x -> o("name", x)).toList());
    if (a.has("airing_day")) o.addProperty("airing_day", i(a, "airing_day"));
    // The user block is added only when a registered viewer is known. Its fields come from COLS:
    // favorite becomes is_favorite and hyphens become underscores, so on-hold appears both as
    // on_hold and as plan_to_watch.
    if (v != null) {
      JsonObject f = o("plan_to_watch", v.cols.get("on-hold").contains(k));
      for (String c : COLS) f.addProperty(c.equals("favorite") ? "is_favorite" : c.replace('-', '_'), v.cols.get(c).contains(k));
      o.add("user", f);
    }
    return o;
  }

  List<JsonObject> items(Req r, Collection<JsonObject> l, User v) { return l.stream().map(a -> item(r, a, v)).toList(); }

  /**
   * An episode array is [number, title, date, optional flag]. The flag "filler" or "last" sets
   * that field to 1. With no fourth element, both fields are 0.
   */
  static JsonObject ep(JsonArray e) {
    String flag = e.size() > 3 ? e.get(3).getAsString() : "";
    return o("number", e.get(0).getAsString(), "full_title", e.get(1).getAsString(), "date", e.get(2).getAsString(),
        "filler", flag.equals("filler") ? 1 : 0, "last", flag.equals("last") ? 1 : 0);
  }

  JsonObject links(Req r, String k, String n) {
    // All URLs are built from the anime key and the episode number. The second embed reuses the
    // first embed's URL with "?js=1" added.
    String v = "/media/video/" + k + "/" + n + "/", fansub = s(d, "fansub"), embed = r.abs("/embed/" + k + "/" + n);
    return o("video_files", List.of(
            o("server", "StubDirect", "subtitle", fansub, "server_level", 1, "dlinks", List.of(
                o("link", r.abs(v + "720p.mp4"), "quality", "720p"), o("link", r.abs(v + "480p.mp4"), "quality", "480p"))),
            o("server", "StubMirror", "subtitle", fansub, "server_level", 2, "dlinks", o("link", r.abs(v + "360p.mp4"), "quality", "360p"))),
        "wlinks", List.of(
            o("server", "StubEmbed", "link", embed, "fansub", fansub, "quality", "720p", "server_level", 3, "embed", true, "xgetter", true,
                "webview_settings", o("can_open_windows_automatically", false, "block_ads", true, "can_go_back", true, "open_windows_in_background", true)),
            o("server", "StubPage", "link", embed + "?js=1", "fansub", fansub, "server_level", 4, "embed", true, "xgetter", false)));
  }

  JsonObject userJson(Req r, User u) {
    // header_image stays null until a header is uploaded. The ?v= value changes with every upload,
    // so a new upload gets a new URL.
    return o("uid", u.uid, "username", u.username, "icon", r.abs(u.icon), "email", u.email, "verified", u.verified, "supporter", u.supporter,
        "header_image", u.images.containsKey("header") ? r.abs("/media/user/" + u.uid + "/header.jpg?v=" + u.imageVersion) : null);
  }

  JsonObject postJson(Req r, Post p, String viewer) {
    User u = users.get(p.uid);
    // A comment carries its id as comment_id. A reply carries its own id as reply_id and its
    // parent as comment_id. viewer decides user_liked and user_disliked, so one post renders
    // differently for different viewers.
    JsonObject o = o(p.parent == 0 ? "comment_id" : "reply_id", p.id, "body", p.body, "date", p.date, "updated_at", p.updated, "spoil", p.spoil,
        "active", true, "likes", p.likes.size(), "dislikes", p.dislikes.size(), "user_liked", p.likes.contains(viewer),
        "user_disliked", p.dislikes.contains(viewer), "episode_number", p.ep,
        "user", o("uid", p.uid, "username", u.username, "profile_icon", r.abs(u.icon), "verified", u.verified, "supporter", u.supporter, "uploader", false));
    // Counted by scanning every reply on each render.
    if (p.parent == 0) o.addProperty("replies_count", replies.values().stream().filter(x -> x.parent == p.id).count());
    else { o.addProperty("comment_id", p.parent); o.addProperty("mentioned", p.mentioned); }
    return o;
  }

  User newUser(String uid, String name, String email, String icon, String method) {
    User u = new User();
    // The default name is "user-" plus up to six leading characters of uid. For example, uid "abc"
    // becomes "user-abc". put replaces any user already stored under the same uid, so the register
    // route checks for one first.
    u.uid = uid; u.username = name != null ? name : "user-" + uid.substring(0, Math.min(6, uid.length()));
    u.email = email; u.icon = icon != null ? icon : "/media/img/user-" + uid + ".png"; u.loginMethod = method;
    users.put(uid, u);
    return u;
  }

  Post post(Map<Integer, Post> m, int parent, String uid, String key, String ep, String body, String date) {
    Post p = new Post();
    // seqPost is shared with replies.
    p.id = ++seqPost; p.parent = parent; p.uid = uid; p.key = key; p.ep = ep; p.body = body; p.date = date;
    m.put(p.id, p);
    return p;
  }

  Notif notify(String to, int rid, String title, String msg, String date, String channel, String topic, String action, JsonObject extra) {
    Notif n = new Notif();
    n.id = ++seqNotif; n.to = to; n.rid = rid;
    // A null topic is stored as "".
    n.json = o("notif_id", n.id, "notif_title", title, "notif_message", msg, "notif_action_click", action, "notif_publish_date", date,
        "notif_channel_name", channel, "topic", topic == null ? "" : topic, "extra_data", extra);
    notifs.add(n);
    return n;
  }

  // ---- routing ----
  Object route(Req r) {
    // Null both when the request names no viewer and when that uid is not registered.
    User v = r.viewer() == null ? null : users.get(r.viewer());
    // Matched before anything else, and it answers every GET of this path with 403.
    if (r.is("GET", "/v4/check-access")) throw err(403, "this version is no longer supported, please update the app");
    // deepCopy keeps the added "error" field out of the seed data, so repeated calls return the
    // same shape.
    if (r.is("GET", "/v4/app/version")) { JsonObject p = d.getAsJsonObject("version").deepCopy(); p.addProperty("error", false); return p; }
    if (r.is("GET", "/v4/proxy-settings")) { JsonObject p = d.getAsJsonObject("proxy").deepCopy(); p.addProperty("error", false); return p; }
    if (r.is("GET", "/v4/anime/list")) {
      // q is lowercased and trimmed. It matches the lowercased name, the raw key or any lowercased
      // alt name. Every requested genre must match (AND), either by English name ignoring case or
      // by its Arabic name. A single requested studio is enough (OR). A year of 1969 or below,
      // including the default 0, applies no year filter. season and type go through the aliases
      // and are compared ignoring case.
      String q = low(r.get("q")), season = canon(r.get("season")), type = canon(r.get("type"));
      List<String> gs = multi(r.get("genres")), ss = multi(r.get("studios"));
      int year = r.num("year", 0);
      List<JsonObject> hits = byKey.values().stream().filter(a ->
          (q == null || low(s(a, "name")).contains(q) || s(a, "key").contains(q) || strs(a, "alt").stream().anyMatch(x -> low(x).contains(q)))
          && gs.stream().allMatch(g -> strs(a, "genres").stream().anyMatch(x -> x.equalsIgnoreCase(g) || g.equals(ar.get(x))))
          && (ss.isEmpty() || ss.stream().anyMatch(x -> strs(a, "studios").stream().anyMatch(x::equalsIgnoreCase)))
          && (year <= 1969 || i(a, "released_at") == year)
          && (season == null || season.equalsIgnoreCase(s(a, "season"))) && (type == null || type.equalsIgnoreCase(s(a, "type")))).toList();
      // total counts all hits before the page is cut.
      return ok("items_per_load", per, "total", hits.size(), "data", items(r, page(hits, r.num("start_from", 0), per), v));
    }
    if (r.is("GET", "/v3/animes"))
      return ok("data", items(r, multi(r.need("keys").replace('_', ',')).stream().filter(byKey::containsKey).map(byKey::get).toList(), v));
    if (r.is("GET", "/v3/anime/*/info")) {
      // A withdrawn key answers with empty data instead of a 404, because it is checked before
      // anime() can throw.
      if (strs(d, "withdrawn").contains(r.w(0))) return ok("data", new JsonObject());
      JsonObject a = anime(r.w(0)), o = item(r, a, v);
      if (r.bool("related")) o.add("related", o("data", items(r, strs(a, "related").stream().map(byKey::get).toList(), v)));
      return ok("data", o);
    }
    if (r.is("GET", "/v3/anime/*/related")) return ok("data", items(r, strs(anime(r.w(0)), "related").stream().map(byKey::get).toList(), v));
    if (r.is("GET", "/v4/anime/mal/info")) {
      // find() searches anywhere in the string, unlike the order route, which wants the URL at the
      // start. A well-formed URL for an anime that is not in the app returns data null, not a 404.
      Matcher m = Pattern.compile("myanimelist\\.net/anime/(\\d+)").matcher(r.need("mal_url"));
      if (!m.find()) throw err(400, "not a MyAnimeList anime URL");
      JsonObject a = byMal.get(Integer.parseInt(m.group(1)));
      return ok("data", a == null ? null : item(r, a, v));
    }
    if (r.is("GET", "/v4/filter/genres")) return ok("data", d.get("genres"));
    if (r.is("GET", "/v4/filter/studios")) return ok("data", strs(d, "studios").stream().map(x -> o("name", x)).toList());
    if (r.is("GET", "/v4/schedule")) return ok("data", items(r, byKey.values().stream().filter(a -> a.has("airing_day")).toList(), v));
    if (r.is("GET", "/v3/airing-animes")) {
      int from = r.num("id", 0);
      List<JsonObject> air = byKey.values().stream().filter(a -> a.has("airing_day")).toList();
      // last_id is the highest airing id, or the given id when nothing is airing, and it is sent
      // as a string. Only titles above the given id are listed. For example, with airing ids 3 and
      // 7 and id=5, last_id is "7" and only 7 is listed.
      return ok("last_id", o("id", String.valueOf(air.stream().mapToInt(a -> i(a, "id")).max().orElse(from))),
          "titles", air.stream().filter(a -> i(a, "id") > from).map(a -> o("id", i(a, "id"), "name", s(a, "name"), "fcm_topic", s(a, "key"))).toList());
    }
    if (r.is("GET", "/v4/news-list")) {
      // Sorted newest first by comparing the date strings as text.
      List<JsonObject> news = objs(d, "news").stream().sorted(Comparator.comparing((JsonObject n) -> s(n, "date")).reversed()).toList();
      return ok("data", page(news, r.num("start_from", 0), per).stream().map(n -> o("id", i(n, "id"), "title", s(n, "title"),
          "imageUrl", r.abs("/media/img/news-" + i(n, "id") + ".png"), "publish_date", s(n, "date"))).toList());
    }
    if (r.is("GET", "/v4/news/*")) {
      JsonObject n = objs(d, "news").stream().filter(x -> String.valueOf(i(x, "id")).equals(r.w(0))).findFirst().orElseThrow(() -> err(404, "news not found: " + r.w(0)));
      return ok("data", o("id", i(n, "id"), "title", s(n, "title"), "publish_date", s(n, "date"), "htmlContentBody", s(n, "html"),
          "imageUrl", r.abs("/media/img/news-" + i(n, "id") + ".png")));
    }
    // && binds tighter than ||, so this reads as: a /v4/episodes path with more than three
    // segments, or the v3 report POST.
    if (r.seg.length > 3 && r.seg[1].equals("v4") && r.seg[2].equals("episodes") || r.is("POST", "/v3/episodes/report-episode")) return episodes(r, v);
    if (r.is("POST", "/v4/order-anime")) {
      String url = r.need("mal_url");
      // Unlike mal/info, the URL must begin with http or https and the site.
      Matcher m = Pattern.compile("^https?://(www\\.)?myanimelist\\.net/anime/(\\d+)").matcher(url);
      if (!m.find()) throw err(400, "not a MyAnimeList anime URL");
      int mal = Integer.parseInt(m.group(2));
      // The checks run in order: already in the app, then already requested, then the request is
      // recorded. A repeated request also returns how many times it was already asked for.
      if (byMal.containsKey(mal)) return ok("success", false, "message", "this anime is already in the app");
      long asked = orders.stream().filter(x -> i(x, "mal_id") == mal).count();
      if (asked > 0) return ok("success", false, "message", "this anime was already requested", "requests", asked);
      orders.add(o("mal_id", mal, "mal_url", url, "by", r.viewer(), "date", now()));
      return ok("success", true, "message", "request received");
    }
    // Any /v4/user or /v4/favorite path goes to users(), which returns null if none of its
    // patterns match.
    if (r.seg.length > 2 && r.seg[1].equals("v4") && (r.seg[2].equals("user") || r.seg[2].equals("favorite"))) return users(r, v);
    if (r.seg.length > 3 && r.seg[1].equals("v4") && r.seg[2].equals("characters")) return characters(r, v);
    if (r.is("*", "/v4/comments")) return comments(r, false);
    if (r.is("*", "/v4/comments/replies")) return comments(r, true);
    if (r.is("GET", "/p/android/notifications")) {
      // There are two cursors: notifId for broadcasts and reply_id for the viewer's reply notices.
      // The -1 defaults return everything. Both last ids reduce starting from the given cursor, so
      // they never go below it. For example, with since=3 and broadcasts 1 to 5, ids 4 and 5 are
      // returned and last_notif_id is 5. With nothing newer, it stays 3. Without a viewer, no
      // reply notices match.
      int since = r.num("notifId", -1), sinceReply = r.num("reply_id", -1);
      String me = r.viewer();
      List<Notif> l = notifs.stream().filter(n -> n.to == null ? n.id > since : n.to.equals(me) && n.rid > sinceReply).toList();
      return ok("last_notif_id", notifs.stream().filter(n -> n.to == null).mapToInt(n -> n.id).reduce(since, Math::max),
          "last_reply_id", notifs.stream().filter(n -> n.to != null && n.to.equals(me)).mapToInt(n -> n.rid).reduce(sinceReply, Math::max),
          "notifications", l.stream().map(n -> n.json).toList());
    }
    if (r.is("POST", "/p/android/notifications/analysis")) {
      int id = r.num("notifId", -1);
      Notif n = notifs.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> err(404, "notification not found: " + id));
      // Every call counts as one more open. The pre-increment returns the new total.
      return ok("message", "recorded", "opens", ++n.opens);
    }
    // A snapshot of the in-memory state, which no app route returns.
    if (r.is("GET", "/_stub/state"))
      return ok("users", users.keySet(), "comments", comments.size(), "replies", replies.size(), "episode_reports", episodeReports,
          "comment_reports", postReports, "orders", orders, "notification_opens", notifs.stream().map(n -> o("id", n.id, "opens", n.opens)).toList());
    return null;
  }

  Object episodes(Req r, User v) {
    if (r.is("GET", "/v4/episodes/newest-episodes/*")) {
      int from;
      // The path gives the offset into the merged list. A non-numeric offset answers 400.
      try { from = Integer.parseInt(r.w(0)); } catch (NumberFormatException e) { throw err(400, "bad offset: " + r.w(0)); }
      List<JsonObject> all = new ArrayList<>();
      // Every episode of every anime is flattened, each with a content block for its show. The
      // list is then sorted by its date strings, newest first, and paged.
      for (JsonObject a : byKey.values())
        for (JsonArray e : eps(a)) {
          JsonObject o = ep(e);
          o.add("content", o("name", s(a, "name"), "slug", s(a, "key"), "primary_key", s(a, "key"), "poster", r.abs(s(a, "poster")), "mal_url", malUrl(a)));
          all.add(o);
        }
      all.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).reversed());
      return ok("data", page(all, from, per));
    }
    if (r.is("POST", "/v4/episodes/history") || r.is("DELETE", "/v4/episodes/history")) {
      User u = user(r.need("uid"));
      // Going through anime() accepts a key, a mal_id or a numeric id, but always stores the real
      // key. episode() makes an unknown episode a 404 before anything changes.
      String k = s(anime(r.need("primary_key")), "key"), n = r.need("episode_number");
      episode(k, n);
      // Adding the same mark again changes nothing, because done is a set. Removing an episode
      // that was never marked answers 404.
      if (r.method.equals("POST")) u.done.add(k + "#" + n);
      else if (!u.done.remove(k + "#" + n)) throw err(404, "episode was not marked: " + k + " #" + n);
      return ok("message", r.method.equals("POST") ? "episode marked as watched" : "mark removed", "is_done", r.method.equals("POST"));
    }
    if (r.is("DELETE", "/v4/episodes/history/*")) {
      User u = user(r.w(0));
      owner(r, u.uid);
      // Read before clear() so that the reply can say how many marks went away.
      int n = u.done.size();
      u.done.clear();
      return ok("message", n + " marks removed", "removed", n);
    }
    if (r.is("POST", "/v3/episodes/report-episode")) {
      String k = s(anime(r.need("primary_key")), "key"), n = r.need("episode"), by = r.get("reported_by");
      int type = r.num("type", 0);
      // Only types 1, 2 and 3 are accepted. A reporter, when given, must be a registered user.
      if (type < 1 || type > 3) throw err(400, "type must be 1, 2 or 3");
      episode(k, n);
      if (by != null) user(by);
      // A report with the same key, episode, type and reporter is refused. Objects.equals makes
      // two anonymous reports of the same kind count as duplicates.
      if (episodeReports.stream().anyMatch(x -> s(x, "primary_key").equals(k) && s(x, "episode").equals(n) && i(x, "type") == type && Objects.equals(s(x, "reported_by"), by)))
        return ok("success", false, "message", "already reported");
      episodeReports.add(o("primary_key", k, "episode", n, "type", type, "message", r.get("message"), "reported_by", by, "date", now()));
      return ok("success", true, "message", "report received");
    }
    if (r.is("GET", "/v4/episodes/*")) {
      JsonObject a = anime(r.w(0));
      return ok("data", eps(a).stream().map(e -> {
        JsonObject o = ep(e);
        // Uses the same "key#number" form that the history route stores.
        if (v != null) o.add("user", o("is_done", v.done.contains(s(a, "key") + "#" + s(o, "number"))));
        return o;
      }).toList());
    }
    if (r.is("GET", "/v4/episodes/*/play/*")) {
      JsonObject a = anime(r.w(0));
      // episode() gives a 404 for an unknown episode. The episode's own fields go under "episode"
      // inside the link block.
      JsonObject o = ep(episode(s(a, "key"), r.w(1))), l = links(r, s(a, "key"), r.w(1));
      l.add("episode", o);
      return ok("data", l);
    }
    // anime() is called only so that an unknown anime answers 404.
    if (r.is("GET", "/v4/episodes/*/servers")) { anime(r.w(0)); return ok("server_alias", List.of("StubDirect", "StubMirror", "StubEmbed")); }
    if (r.is("GET", "/v4/episodes/*/play-group")) {
      JsonObject a = anime(r.w(0));
      int start = r.num("start", -1), end = r.num("end", -1);
      // Both bounds are required, since the -1 defaults fail this check. Only all-digit episode
      // numbers in the inclusive range are returned. For example, start=1 and end=3 gives "1", "2"
      // and "3", while "12.5" is skipped. Each episode gets the link fields merged into it.
      if (start < 0 || end < start) throw err(400, "need 0 <= start <= end");
      return ok("data", eps(a).stream().filter(e -> e.get(0).getAsString().matches("\\d+"))
          .filter(e -> { int n = Integer.parseInt(e.get(0).getAsString()); return n >= start && n <= end; })
          .map(e -> { JsonObject o = ep(e); links(r, s(a, "key"), s(o, "number")).entrySet().forEach(x -> o.add(x.getKey(), x.getValue())); return o; }).toList());
    }
    return null;
  }

  Object users(Req r, User v) {
    if (r.is("POST", "/v4/user")) {
      String uid = r.need("uid");
      User u = users.get(uid);
      // An existing uid keeps its stored data. The reply has error true and returns the stored
      // user, and nothing is overwritten.
      if (u != null) return o("error", true, "is_already_registered", true, "message", "user already registered", "user_data", o("data", userJson(r, u)));
      u = newUser(uid, r.get("username"), r.get("email"), r.get("icon_url"), r.get("login_method"));
      return ok("is_already_registered", false, "message", "user registered", "user_data", o("data", userJson(r, u)));
    }
    if (r.is("GET", "/v4/user/*")) return ok("data", userJson(r, user(r.w(0))));
    if (r.is("GET", "/v4/user/profile/*")) {
      User u = user(r.w(0));
      JsonObject o = userJson(r, u);
      // Adds one count per list, with favorite reported as anime_favorites.
      for (String c : COLS) o.addProperty(c.equals("favorite") ? "anime_favorites" : c.replace('-', '_'), u.cols.get(c).size());
      o.addProperty("characters_favorites", u.chars.size());
      o.addProperty("verified_account", u.verified);
      return ok("data", o);
    }
    if (r.is("PUT", "/v4/user/*/update-fcm-token")) {
      User u = user(r.w(0));
      owner(r, u.uid);
      u.fcm = r.need("fcm_token");
      return ok("message", "token updated");
    }
    if (r.is("PUT", "/v4/user/*/update-username")) {
      User u = user(r.w(0));
      owner(r, u.uid);
      String name = r.need("username").trim();
      // The length is checked after trimming and must be from 3 to 30 inclusive. The uniqueness
      // check ignores case and skips this user, so renaming to one's own name in different case is
      // allowed.
      if (name.length() < 3 || name.length() > 30) throw err(400, "username must be 3 to 30 characters");
      if (users.values().stream().anyMatch(x -> x != u && x.username.equalsIgnoreCase(name))) throw err(409, "username already taken");
      u.username = name;
      return ok("message", "username updated", "username", name);
    }
    if (r.is("POST", "/v4/user/*/update-profile-icon") || r.is("POST", "/v4/user/*/update-profile-header-image")) {
      User u = user(r.w(0));
      // Unlike owner(), this requires a uid field, and it must equal the user in the path.
      if (!u.uid.equals(r.need("uid"))) throw err(403, "not allowed for this user");
      // The last path segment decides which image this is. A leading "data:...," prefix is
      // stripped. The MIME decoder accepts base64 that has line breaks in it.
      String which = r.seg[4].endsWith("icon") ? "icon" : "header", img = r.need("image").replaceFirst("^data:[^,]*,", "");
      byte[] b;
      try { b = Base64.getMimeDecoder().decode(img); } catch (IllegalArgumentException e) { return ok("status", 702, "message", "the image is not valid base64"); }
      // These status codes go in the body of a normal reply: 702 for bad or empty data (under 4
      // bytes), 703 for more than 4,000,000 bytes, and 701 for success.
      if (b.length < 4) return ok("status", 702, "message", "the image is empty");
      if (b.length > 4_000_000) return ok("status", 703, "message", "the image is too large");
      u.images.put(which, b);
      // The pre-increment makes the first upload v=1. Only an icon upload replaces the icon path.
      // The header is found through images in userJson().
      String path = "/media/user/" + u.uid + "/" + which + ".jpg?v=" + ++u.imageVersion;
      if (which.equals("icon")) u.icon = path;
      return ok("status", 701, "url", r.abs(path), "message", "image uploaded");
    }
    // Reached for any /v4/user or /v4/favorite path that the branches above did not answer.
    boolean fav = r.seg[2].equals("favorite");
    if (r.crud(fav ? "/v4/favorite/*" : "/v4/user/*/animelist/*")) {
      User u = user(r.w(0));
      String c = fav ? "favorite" : r.w(1);
      Set<String> set = u.cols.get(c);
      // An animelist path cannot name "favorite", and an unknown list name answers 404.
      if (set == null || !fav && c.equals("favorite")) throw err(404, "no such list: " + c);
      if (r.method.equals("GET")) {
        List<JsonObject> l = rev(set).stream().map(byKey::get).toList();
        // Items are listed newest first. Their flags use the viewer when one is known, otherwise
        // the list's owner. list_count is the full size before paging.
        return ok("data", items(r, page(l, r.num("start_from", 0), per), v != null ? v : u), "info", o("list_count", l.size(), "list", c));
      }
      owner(r, u.uid);
      // POST takes the anime from the body. DELETE takes it from the path: index 1 for favorites,
      // index 2 for animelist. Both are normalized to the key through anime().
      String k = s(anime(r.method.equals("POST") ? r.need("primary_key") : r.w(fav ? 1 : 2)), "key");
      if (r.method.equals("POST")) {
        // watching, on-hold and completed exclude each other, so adding to one removes the anime
        // from the other two. Favorite is independent of them.
        if (!fav) COLS.forEach(x -> { if (!x.equals("favorite")) u.cols.get(x).remove(k); });
        set.remove(k);
        set.add(k);
        return ok("message", "added to " + c);
      }
      // Deleting something that is not in the list answers 404.
      if (!set.remove(k)) throw err(404, k + " is not in " + c);
      return ok("message", "removed from " + c);
    }
    return null;
  }

  Object characters(Req r, User v) {
    if (r.crud("/v4/characters/favorite/*")) {
      User u = user(r.w(0));
      if (r.method.equals("GET")) {
        List<JsonObject> l = rev(u.chars.values());
        return ok("data", page(l, r.num("limit", r.num("start_from", 0)), per), "info", o("list_count", l.size()));
      }
      owner(r, u.uid);
      int id = Jikan.id(r.method.equals("POST") ? r.need("mal_id") : r.w(1));
      if (r.method.equals("DELETE")) {
        if (u.chars.remove(id) == null) throw err(404, "character " + id + " is not a favorite");
        return ok("message", "removed from favorites");
      }
      // Character details come from srv.jikan before storing. A name or image_url given in the
      // request overrides what was fetched. Removing before putting makes a re-added character the
      // newest.
      JsonObject c = srv.jikan.charRef(r, srv.jikan.chr(id));
      u.chars.remove(id);
      u.chars.put(id, o("mal_id", id, "name", r.get("name") != null ? r.get("name") : s(c, "name"), "mal_url", s(c, "url"),
          "image_url", r.get("image_url") != null ? r.get("image_url") : c.getAsJsonObject("images").getAsJsonObject("jpg").get("image_url")));
      return ok("message", "added to favorites");
    }
    if (r.is("GET", "/v4/characters/*")) {
      int id = Jikan.id(r.w(0));
      JsonObject full = srv.jikan.full(r, id);
      // favorites_count counts across every user.
      return ok("animex", o("favorites_count", users.values().stream().filter(x -> x.chars.containsKey(id)).count(),
          "favorite", v != null && v.chars.containsKey(id)), "data", full);
    }
    return null;
  }

  Object comments(Req r, boolean reply) {
    // Handlers are chosen by the string "METHOD action". Any combination that is not listed falls
    // through to the 400 at the end.
    String act = r.need("action"), kind = reply ? "reply" : "comment", idKey = kind + "_id";
    Map<Integer, Post> m = reply ? replies : comments;
    String me = r.viewer();
    switch (r.method + " " + act) {
      case "GET get": {
        // Comment pages use comments_per_page, not per.
        int from = r.num("start_from", 0), size = d.get("comments_per_page").getAsInt();
        if (reply) {
          Post c = find(comments, r, "comment_id", "comment");
          // Only this comment's replies, newest first.
          List<Post> l = rev(replies.values().stream().filter(p -> p.parent == c.id).toList());
          return ok("data", o("comment", postJson(r, c, me), "replies", page(l, from, size).stream().map(p -> postJson(r, p, me)).toList()));
        }
        // episode_number is optional. Objects.equals means that without it, only comments that
        // have no episode match. Sort orders: "asc" is oldest first; "top" is most likes first,
        // with ties going to the newer post; anything else is newest first.
        String k = s(anime(r.need("primary_key")), "key"), ep = r.get("episode_number"), order = Objects.requireNonNullElse(r.get("order"), "desc");
        Comparator<Post> cmp = order.equals("asc") ? Comparator.comparingInt(p -> p.id)
            : order.equals("top") ? Comparator.comparingInt((Post p) -> p.likes.size()).thenComparingInt(p -> p.id).reversed()
            : Comparator.comparingInt((Post p) -> p.id).reversed();
        List<Post> l = comments.values().stream().filter(p -> p.key.equals(k) && Objects.equals(p.ep, ep)).sorted(cmp).toList();
        return ok("data", page(l, from, size).stream().map(p -> postJson(r, p, me)).toList(), "total", l.size());
      }
      case "POST insert": {
        User u = user(r.need("uid"));
        String body = r.need("body"), date = Objects.requireNonNullElse(r.get("date"), now());
        Post p;
        if (reply) {
          Post c = find(comments, r, "comment_id", "comment");
          // The reply goes to the comment's author unless uid_reply_to names someone else.
          // mentioned is set only when the target is not the comment's author.
          User to = user(Objects.requireNonNullElse(r.get("uid_reply_to"), c.uid));
          p = post(replies, c.id, u.uid, c.key, c.ep, body, date);
          if (!to.uid.equals(c.uid)) p.mentioned = to.username;
          p.spoil = r.bool("spoil");
          // No notice is sent when people reply to themselves. rid is the reply's id, which the
          // reply_id poll cursor compares against. The embedded comment is rendered as the target
          // sees it.
          if (!to.uid.equals(u.uid))
            notify(to.uid, p.id, u.username + " replied to you", body, date, "replies", "", "com.dorteza.animex.android.comments.RepliesActivity",
                o("reply_notification", "true", "comment_id", String.valueOf(c.id), "reply_id", String.valueOf(p.id),
                    "main_comment_object", G.toJson(postJson(r, c, to.uid))));
          return ok("message", "reply added", "comment_reply", o("reply_id", p.id, "verified", u.verified, "supporter", u.supporter, "uploader", false, "message", "reply added"));
        }
        String k = s(anime(r.need("primary_key")), "key"), ep = r.get("episode_number");
        // An episode is checked only when one is given. Without one, the comment belongs to the
        // anime as a whole.
        if (ep != null) episode(k, ep);
        p = post(comments, 0, u.uid, k, ep, body, date);
        p.spoil = r.bool("spoil");
        return ok("message", "comment added", "comment", postJson(r, p, u.uid));
      }
      case "PUT update_comment", "PUT update_reply", "DELETE delete_comment", "DELETE delete_reply": {
        // The action must match the endpoint. For example, update_reply sent to the comments
        // endpoint breaks out and answers 400.
        if (!act.endsWith(kind)) break;
        Post p = find(m, r, idKey, kind);
        // The author check applies only when a viewer is present.
        if (me != null && !me.equals(p.uid)) throw err(403, "only the author can change this " + kind);
        if (r.method.equals("DELETE")) {
          m.remove(p.id);
          // Deleting a comment also removes all of its replies.
          if (!reply) replies.values().removeIf(x -> x.parent == p.id);
          return ok("message", kind + " deleted");
        }
        p.body = r.need("body");
        p.updated = Objects.requireNonNullElse(r.get("updated_at"), now());
        // spoil changes only when the request sends it.
        if (r.get("spoil") != null) p.spoil = r.bool("spoil");
        return ok("message", kind + " updated");
      }
      case "POST likes", "POST dislikes": {
        Post p = find(m, r, idKey, kind);
        User u = user(r.need("uid"));
        boolean like = act.equals("likes"), on = r.bool(like ? "is_user_liked" : "is_user_disliked");
        Set<String> mine = like ? p.likes : p.dislikes, other = like ? p.dislikes : p.likes;
        // Turning a mark on also removes the opposite mark, so no uid is in both sets. Turning it
        // off touches only its own set. For example, a user who liked a post and sends dislikes
        // with is_user_disliked=true moves from likes to dislikes.
        if (on) { mine.add(u.uid); other.remove(u.uid); } else mine.remove(u.uid);
        return ok("message", act + " updated", "likes", p.likes.size(), "dislikes", p.dislikes.size(),
            "user_liked", p.likes.contains(u.uid), "user_disliked", p.dislikes.contains(u.uid));
      }
      case "POST report": {
        Post p = find(m, r, idKey, kind);
        String by = r.get("reported_by");
        if (by != null) user(by);
        // Unlike episode reports, repeated reports of a post are all kept.
        postReports.add(o("kind", kind, "id", p.id, "reported_by", by, "date", now()));
        return ok("message", "report received");
      }
      default:
    }
    throw err(400, "unknown action for " + r.method + ": " + act);
  }

  static Post find(Map<Integer, Post> m, Req r, String idKey, String kind) {
    r.need(idKey);
    // Post ids start at 1, so the -1 fallback never matches and ends in a 404.
    int id = r.num(idKey, -1);
    Post p = m.get(id);
    if (p == null) throw err(404, kind + " not found: " + id);
    return p;
  }
}
