// Stands in for the app's backend (ApiConfig base URL: /v3, /v4, /p/android) and, under /jikan,
// for the public character API api.jikan.moe. JDK HttpServer + Gson only; state is in memory.
// Endpoints ({k} anime key or MAL id, {u} uid; "viewer" = uid query/body key, else header `uid`):
//  GET /v4/check-access (always refused: 403), /v4/app/version (data "version"), /v4/proxy-settings {type,host,port}
//  GET /v4/anime/list?q&genres&studios&year&season&type&start_from (multi-values joined by _)
//  GET /v3/animes?keys=a,b | /v3/anime/{k}/info[?related=true], empty data for a "withdrawn" key | /v3/anime/{k}/related | /v4/anime/mal/info?mal_url
//  GET /v4/filter/genres|studios, /v4/schedule, /v3/airing-animes?id, /v4/news-list?start_from, /v4/news/{id}
//  GET /v4/episodes/newest-episodes/{offset} | /v4/episodes/{k} | .../{k}/play/{n} | .../{k}/servers | .../{k}/play-group?start&end
//  POST|DELETE /v4/episodes/history (uid,primary_key,episode_number); DELETE /v4/episodes/history/{u}
//  POST /v3/episodes/report-episode, /v4/order-anime (mal_url), /v4/user (register)
//  GET /v4/user/{u}, /v4/user/profile/{u}; PUT /v4/user/{u}/update-fcm-token|update-username
//  POST /v4/user/{u}/update-profile-icon|update-profile-header-image (uid, base64 image) -> status 701/702/703
//  GET|POST /v4/user/{u}/animelist/{watching|on-hold|completed}, DELETE .../{list}/{k}
//  GET|POST /v4/favorite/{u}, DELETE /v4/favorite/{u}/{k}
//  GET /v4/characters/{id}; GET|POST /v4/characters/favorite/{u}?limit={offset}, DELETE .../{u}/{id}
//  * /v4/comments?action=get|insert|update_comment|delete_comment|likes|dislikes|report
//  * /v4/comments/replies?action=get|insert|update_reply|delete_reply|likes|dislikes|report
//  GET /p/android/notifications?notifId&reply_id (header uid); POST /p/android/notifications/analysis?notifId
//  GET /jikan/v4/anime/{mal}/characters, /jikan/v4/top/characters?page, /jikan/v4/characters?q&page,
//      /jikan/v4/characters/{id}/full, /jikan/v4/people/{id}/full, /jikan/v3/anime/{mal}/characters_staff
//  GET /media/img/{name}.png, /media/user/{u}/{icon|header}.jpg, /media/video/{k}/{n}/{q}.mp4 (Range),
//      /embed/{k}/{n}[?js=1] (page holding the .mp4 URL; sets cookie stub_session={k}-{n}), /resolver.js (UrlResolverManager script)
//  GET /_stub/state (episode/comment reports, anime requests, notification opens)
// Errors: HTTP 4xx {"error":true,"status":n,"message":...}; under /jikan {status,type,message,error}.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

public final class StubServer {
  static final Gson G = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
  private final HttpServer http;
  private final java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
  public final JsonObject data;
  final Api api;
  final Jikan jikan;

  private StubServer(int port, JsonObject data) throws IOException {
    this.data = data;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    api = new Api(this);
    jikan = new Jikan(this);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    http.start();
  }

  public static StubServer start(int port) { return start(port, null); }

  public static StubServer start(int port, String dataFile) {
    try {
      return new StubServer(port, loadData(dataFile));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int port() { return http.getAddress().getPort(); }
  public String baseUrl() { return "http://127.0.0.1:" + port(); }
  public String characterApiBaseUrl() { return baseUrl() + "/jikan"; }
  public void stop() { http.stop(0); pool.shutdownNow(); }

  public static void main(String[] args) {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
    System.out.println("stub server on " + s.baseUrl() + " (character API: " + s.characterApiBaseUrl() + ")");
  }

  /** Reads the data file; without a path, looks for stubs/server/data.json in the working directory and its parents. */
  static JsonObject loadData(String file) throws IOException {
    Path p = file != null ? Paths.get(file) : null;
    for (Path d = Paths.get("").toAbsolutePath(); p == null && d != null; d = d.getParent())
      if (Files.exists(d.resolve("stubs/server/data.json"))) p = d.resolve("stubs/server/data.json");
    if (p == null) throw new FileNotFoundException("stubs/server/data.json");
    return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
  }

  // ---- HTTP plumbing ----
  static final class Err extends RuntimeException {
    final int code;
    Err(int code, String msg) { super(msg); this.code = code; }
  }

  static Err err(int code, String msg) { return new Err(code, msg); }

  /** Raw (non-JSON) answer. */
  record Raw(int code, String type, byte[] body, Map<String, String> headers) {
    Raw(String type, byte[] body) { this(200, type, body, Map.of()); }
  }

  static final class Req {
    final String method, base;
    final String[] seg;
    final Map<String, String> p = new LinkedHashMap<>();
    final Headers h;
    List<String> w = List.of();

    Req(HttpExchange ex, String base) throws IOException {
      this.base = base;
      method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
      h = ex.getRequestHeaders();
      String raw = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
      seg = raw.split("/", -1);
      for (int i = 0; i < seg.length; i++) seg[i] = dec(seg[i].replace("+", "%2B"));
      form(ex.getRequestURI().getRawQuery());
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      if (body.startsWith("{")) {
        try {
          for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
            if (!e.getValue().isJsonNull())
              p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        } catch (RuntimeException e) { throw err(400, "malformed JSON body"); }
      } else form(body);
    }

    private void form(String s) {
      if (s == null || s.isEmpty()) return;
      for (String kv : s.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        else if (!kv.isEmpty()) p.put(dec(kv), "");
      }
    }

    /** Matches method and a path pattern where * captures one segment. */
    boolean is(String m, String pattern) {
      if (!m.equals("*") && !m.equals(method)) return false;
      String[] ps = pattern.split("/", -1);
      if (ps.length != seg.length) return false;
      List<String> got = new ArrayList<>();
      for (int i = 0; i < ps.length; i++)
        if (ps[i].equals("*")) got.add(seg[i]); else if (!ps[i].equals(seg[i])) return false;
      w = got;
      return true;
    }

    /** GET or POST on pattern, DELETE on pattern/{id}. */
    boolean crud(String pattern) { return is("GET", pattern) || is("POST", pattern) || is("DELETE", pattern + "/*"); }
    String w(int i) { return w.get(i); }
    String get(String k) { String v = p.get(k); return v == null || v.isEmpty() ? null : v; }
    String need(String k) { String v = get(k); if (v == null) throw err(400, "missing field: " + k); return v; }
    int num(String k, int d) {
      String v = get(k);
      if (v == null) return d;
      try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw err(400, "not a number: " + k); }
    }
    boolean bool(String k) { String v = get(k); return v != null && (v.equalsIgnoreCase("true") || v.equals("1")); }
    String viewer() {
      String v = get("uid");
      if (v == null) v = h.getFirst("uid");
      return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }
    String abs(String path) { return path == null || !path.startsWith("/") ? path : base + path; }
  }

  /** Form/query decoding ('+' is a space); path segments keep '+'. */
  static String dec(String s) {
    try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { throw err(400, "bad escape: " + s); }
  }

  private void handle(HttpExchange ex) throws IOException {
    String host = ex.getRequestHeaders().getFirst("Host");
    String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
    boolean jik = ex.getRequestURI().getPath().startsWith("/jikan/");
    Object out;
    int code = 200;
    try {
      Req r = new Req(ex, base);
      out = jik ? jikan.route(r) : Media.route(this, r);
      if (out == null) synchronized (api) { out = api.route(r); }
      if (out == null) throw err(404, "no such endpoint: " + r.method + " " + ex.getRequestURI().getPath());
    } catch (Err e) {
      code = e.code;
      out = jik ? o("status", e.code, "type", "BadResponseException", "message", e.getMessage(), "error", e.code == 404 ? "Not Found" : "Bad Request")
           : o("error", true, "status", e.code, "message", e.getMessage());
    } catch (RuntimeException e) {
      e.printStackTrace();
      code = 500;
      out = o("error", true, "status", 500, "message", String.valueOf(e));
    }
    Raw raw = out instanceof Raw x ? x : new Raw(code, "application/json; charset=utf-8", G.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8), Map.of());
    raw.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
    ex.getResponseHeaders().set("Content-Type", raw.type());
    boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
    if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(raw.body().length));
    ex.sendResponseHeaders(raw.code(), head ? -1 : raw.body().length == 0 ? -1 : raw.body().length);
    if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(raw.body()); }
    ex.close();
  }

  // ---- JSON helpers ----
  static JsonObject o(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
    return o;
  }

  static JsonObject ok(Object... kv) {
    JsonObject o = o(kv);
    o.addProperty("error", false);
    return o;
  }

  static JsonElement j(Object v) {
    if (v == null) return JsonNull.INSTANCE;
    if (v instanceof JsonElement e) return e;
    if (v instanceof Collection<?> c) { JsonArray a = new JsonArray(); for (Object x : c) a.add(j(x)); return a; }
    return G.toJsonTree(v);
  }

  static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
  static int i(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
  static List<JsonObject> objs(JsonObject o, String k) {
    List<JsonObject> l = new ArrayList<>();
    if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsJsonObject());
    return l;
  }
  static List<String> strs(JsonObject o, String k) {
    List<String> l = new ArrayList<>();
    if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
    return l;
  }
  static <T> List<T> page(List<T> l, int from, int size) {
    if (from < 0) throw err(400, "negative offset");
    return from >= l.size() ? List.of() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
  }
}
