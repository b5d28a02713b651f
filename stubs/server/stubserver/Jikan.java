// Stands in for the public character API (https://api.jikan.moe, v4 and one v3 call), served
// under /jikan: anime casts, top characters, character search, character and person details.
// Also builds the character JSON that the app's own /v4/characters/{id} wraps.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.*;
import java.util.*;
import stubserver.StubServer.Req;

/**
 * Answers Jikan-style GET requests from the catalogue's characters and people, which the
 * constructor indexes by mal_id, and returns null for any path it does not serve.
 */
final class Jikan {
  final StubServer srv;
  final Map<Integer, JsonObject> chars = new LinkedHashMap<>(), people = new LinkedHashMap<>();
  final int per;

  Jikan(StubServer srv) {
    this.srv = srv;
    for (JsonObject c : objs(srv.data, "characters")) chars.put(i(c, "mal_id"), c);
    for (JsonObject p : objs(srv.data, "people")) people.put(i(p, "mal_id"), p);
    // The page size comes from the data file and any limit query parameter is ignored, whereas the
    // real Jikan v4 character list and top-character endpoints accept limit.
    per = srv.data.get("characters_per_page").getAsInt();
  }

  static int id(String s) {
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { throw err(400, "invalid id: " + s); }
  }

  JsonObject chr(int id) {
    JsonObject c = chars.get(id);
    if (c == null) throw err(404, "character not found: " + id);
    return c;
  }

  static JsonObject images(String url) { return o("jpg", o("image_url", url, "small_image_url", url), "webp", o("image_url", url, "small_image_url", url)); }
  static String slug(JsonObject x, String k) { return s(x, k).replaceAll("[^A-Za-z0-9]+", "_"); }

  /** Jikan v3 flattens images to image_url. */
  static JsonObject v3(JsonObject ref) {
    ref.add("image_url", ref.remove("images").getAsJsonObject().getAsJsonObject("jpg").get("image_url"));
    return ref;
  }

  JsonObject charRef(Req r, JsonObject c) {
    int id = i(c, "mal_id");
    return o("mal_id", id, "url", "https://myanimelist.net/character/" + id + "/" + slug(c, "name"), "images", images(r.abs("/media/img/char-" + id + ".png")), "name", s(c, "name"));
  }

  JsonObject personRef(Req r, JsonObject p) {
    int id = i(p, "mal_id");
    return o("mal_id", id, "url", "https://myanimelist.net/people/" + id + "/" + slug(p, "name"), "images", images(r.abs("/media/img/person-" + id + ".png")), "name", s(p, "name"));
  }

  JsonObject animeRef(Req r, int mal) {
    JsonObject a = srv.api.byMal.get(mal);
    return o("mal_id", mal, "url", Api.malUrl(a), "images", images(r.abs(s(a, "poster"))), "title", s(a, "name"));
  }

  /** [[id, text], ...] pairs of a character's "anime" or "voices". */
  static List<JsonArray> pairs(JsonObject c, String k) {
    List<JsonArray> l = new ArrayList<>();
    for (JsonElement e : c.getAsJsonArray(k)) l.add(e.getAsJsonArray());
    return l;
  }

  List<JsonObject> voices(Req r, JsonObject c) {
    return pairs(c, "voices").stream().map(v -> o("language", v.get(1).getAsString(), "person", personRef(r, people.get(v.get(0).getAsInt())))).toList();
  }

  JsonObject full(Req r, int id) {
    JsonObject c = chr(id), o = charRef(r, c);
    o.add("favorites", c.get("favorites"));
    // The about text is a fixed sentence built from the name and manga is always empty, unlike the
    // real API, which returns the character's biography and manga appearances.
    o.addProperty("about", s(c, "name") + " is a character in a stand-in catalogue.");
    o.add("anime", j(pairs(c, "anime").stream().map(p -> o("role", p.get(1).getAsString(), "anime", animeRef(r, p.get(0).getAsInt()))).toList()));
    o.add("manga", new JsonArray());
    o.add("voices", j(voices(r, c)));
    return o;
  }

  JsonObject paged(Req r, List<JsonObject> l) {
    int page = r.num("page", 1), from = (page - 1) * per;
    if (page < 1) throw err(400, "page must be 1 or more");
    List<JsonObject> data = page(l, from, per).stream().map(c -> { JsonObject o = charRef(r, c); o.add("favorites", c.get("favorites")); return o; }).toList();
    return o("pagination", o("last_visible_page", Math.max(1, (l.size() + per - 1) / per), "has_next_page", from + per < l.size(), "current_page", page,
        "items", o("count", data.size(), "total", l.size(), "per_page", per)), "data", data);
  }

  Object route(Req r) {
    if (!r.method.equals("GET")) throw err(405, "only GET");
    if (r.is("GET", "/jikan/v4/anime/*/characters") || r.is("GET", "/jikan/v3/anime/*/characters_staff")) {
      int mal = id(r.w(0));
      if (!srv.api.byMal.containsKey(mal)) throw err(404, "anime not found: " + mal);
      List<JsonObject> cast = new ArrayList<>();
      boolean v3 = r.seg[2].equals("v3");
      for (JsonObject c : chars.values())
        for (JsonArray p : pairs(c, "anime")) {
          if (p.get(0).getAsInt() != mal) continue;
          String role = p.get(1).getAsString();
          if (!v3) { cast.add(o("character", charRef(r, c), "role", role, "favorites", c.get("favorites"), "voice_actors", voices(r, c))); continue; }
          JsonObject ref = v3(charRef(r, c));
          ref.addProperty("role", role);
          ref.add("voice_actors", j(voices(r, c).stream().map(v -> { JsonObject x = v3(v.getAsJsonObject("person")); x.add("language", v.get("language")); return x; }).toList()));
          cast.add(ref);
        }
      // The request_hash is fixed and staff is always empty, whereas the real v3 endpoint returned
      // the anime's staff alongside its characters.
      return v3 ? o("request_hash", "stub", "characters", cast, "staff", List.of()) : o("data", cast);
    }
    if (r.is("GET", "/jikan/v4/top/characters"))
      return paged(r, chars.values().stream().sorted(Comparator.comparingInt((JsonObject c) -> i(c, "favorites")).reversed()).toList());
    if (r.is("GET", "/jikan/v4/characters")) {
      String q = Api.low(r.get("q"));
      return paged(r, chars.values().stream().filter(c -> q == null || s(c, "name").toLowerCase(Locale.ROOT).contains(q)).toList());
    }
    if (r.is("GET", "/jikan/v4/characters/*/full")) return o("data", full(r, id(r.w(0))));
    if (r.is("GET", "/jikan/v4/people/*/full")) {
      int pid = id(r.w(0));
      JsonObject p = people.get(pid);
      if (p == null) throw err(404, "person not found: " + pid);
      JsonObject o = personRef(r, p);
      JsonArray roles = new JsonArray();
      for (JsonObject c : chars.values())
        if (pairs(c, "voices").stream().anyMatch(v -> v.get(0).getAsInt() == pid))
          for (JsonArray a : pairs(c, "anime"))
            roles.add(o("role", a.get(1).getAsString(), "anime", animeRef(r, a.get(0).getAsInt()), "character", charRef(r, c)));
      o.add("voices", roles);
      o.add("anime", new JsonArray());
      o.add("manga", new JsonArray());
      return o("data", o);
    }
    return null;
  }
}
