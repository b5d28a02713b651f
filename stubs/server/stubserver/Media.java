// Stands in for the media hosts: images (solid-colour PNGs made here), uploaded profile images, episode
// videos (a 3 s H.264 MP4 made here, with Range), the `wlinks` embed pages and UrlResolverManager's script.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.*;
import stubserver.StubServer.*;

/**
 * Routes GET and HEAD requests for generated images, stored user images, a generated video clip,
 * embed pages and a resolver script, and returns null for anything else.
 */
final class Media {
  private Media() {}

  static Object route(StubServer s, Req r) {
    if (!r.method.equals("GET") && !r.method.equals("HEAD")) return null;
    if (r.is("*", "/media/img/*")) {
      String n = r.w(0).replaceAll("\\.png$", "");
      boolean wide = n.startsWith("banner-") || n.startsWith("news-"), square = n.startsWith("user-");
      int w = Math.min(2000, Math.max(1, r.num("w", wide ? 640 : square ? 128 : 160))), h = Math.min(2000, Math.max(1, r.num("h", wide ? 360 : square ? 128 : 240)));
      // Each image is a solid-colour PNG whose colour comes from the name's hash rather than real
      // artwork, and the w and h query values are clamped to 1..2000.
      return new Raw("image/png", png(w, h, 0x404040 | (n.hashCode() & 0xBFBFBF)));
    }
    if (r.is("*", "/media/user/*/*")) {
      byte[] b;
      synchronized (s.api) { b = s.api.userImage(r.w(0), r.w(1).replaceAll("\\..*$", "")); }
      return new Raw("image/jpeg", b);
    }
    if (r.is("*", "/media/video/*/*/*")) {
      synchronized (s.api) { s.api.episode(r.w(0), r.w(1)); }
      // Every episode and quality path gets the same cached clip, because the quality segment of
      // the path is never read.
      return ranged(r, video(), "video/mp4");
    }
    if (r.is("*", "/embed/*/*")) {
      String title;
      synchronized (s.api) { title = StubServer.s(s.api.anime(r.w(0)), "name") + " - " + r.w(1); }
      String mp4 = r.abs("/media/video/" + r.w(0) + "/" + r.w(1) + "/720p.mp4");
      String body = r.bool("js")
          ? "<div id=\"player\"></div><script>jwplayer(\"player\").setup({file:\"" + mp4 + "\",label:\"720p\",type:\"mp4\"});</script>"
          : "<video id=\"v\" controls autoplay style=\"width:100%\"><source src=\"" + mp4 + "\" type=\"video/mp4\" label=\"720p\"></video>"
           + "<script>var sources=[{file:\"" + mp4 + "\",label:\"720p\"}];</script>";
      return new Raw(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
          + "</title></head><body style=\"margin:0;background:#000\">" + body + "</body></html>").getBytes(StandardCharsets.UTF_8),
          Map.of("Set-Cookie", "stub_session=" + r.w(0) + "-" + r.w(1) + "; Path=/"));
    }
    if (r.is("*", "/resolver.js")) return new Raw("application/javascript; charset=utf-8", RESOLVER.getBytes(StandardCharsets.UTF_8));
    return null;
  }

  /** getRequestInfo/parse return JSON strings, as UrlResolverManager casts them to String. */
  static final String RESOLVER = """
      function getRequestInfo(url) { return JSON.stringify({url: url, method: "GET", user_agent: "StubResolver/1.0"}); }
      function parse(url, body) {
       var out = [], seen = {}, re = /(https?:\\/\\/[^"'\\s<>]+\\.mp4)/g, m;
       while ((m = re.exec(body)) !== null) {
        if (seen[m[1]]) continue; seen[m[1]] = 1;
        var q = /\\/(\\d+p)\\.mp4/.exec(m[1]);
        out.push({url: m[1], quality: q ? q[1] : "Normal"});
       }
       return JSON.stringify(out);
      }
      """;

  static Raw ranged(Req r, byte[] all, String type) {
    Map<String, String> hd = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
    String rg = r.h.getFirst("Range");
    if (rg == null || !rg.startsWith("bytes=")) return new Raw(200, type, all, hd);
    String spec = rg.substring(6).split(",")[0].trim();
    int dash = spec.indexOf('-'), n = all.length, a, b;
    try {
      if (dash == 0) { a = Math.max(0, n - Integer.parseInt(spec.substring(1))); b = n - 1; }
      else { a = Integer.parseInt(spec.substring(0, dash)); b = dash == spec.length() - 1 ? n - 1 : Math.min(n - 1, Integer.parseInt(spec.substring(dash + 1))); }
    } catch (RuntimeException e) { a = n; b = 0; }
    if (a >= n || a > b) { hd.put("Content-Range", "bytes */" + n); return new Raw(416, type, new byte[0], hd); }
    hd.put("Content-Range", "bytes " + a + "-" + b + "/" + n);
    return new Raw(206, type, Arrays.copyOfRange(all, a, b + 1), hd);
  }

  // ---- PNG ----
  static byte[] png(int w, int h, int rgb) {
    byte[] raw = new byte[(w * 3 + 1) * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int o = y * (w * 3 + 1) + 1 + x * 3;
        raw[o] = (byte) (rgb >> 16); raw[o + 1] = (byte) (rgb >> 8); raw[o + 2] = (byte) rgb;
      }
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); } catch (Exception e) { throw new IllegalStateException(e); }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
    byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
    CRC32 crc = new CRC32(); crc.update(t); crc.update(d);
    out.writeBytes(i32(d.length)); out.writeBytes(t); out.writeBytes(d); out.writeBytes(i32((int) crc.getValue()));
  }

  // ---- MP4: 3 s, 128x80, 10 fps, H.264 Baseline; an I_PCM IDR frame each second (new colour), P-skip frames between ----
  private static byte[] video;
  /**
   * The clip is built once and cached, and it is a 128x80 video of three one-second solid-colour
   * segments rather than real episode footage.
   */
  static synchronized byte[] video() {
    if (video != null) return video;
    int W = 128, H = 80, mbs = (W / 16) * (H / 16), fps = 10, n = 30;
    Bits sps = new Bits();
    sps.u(8, 66); sps.u(8, 0xC0); sps.u(8, 30); sps.ue(0); sps.ue(0); sps.ue(2); sps.ue(1); sps.u(1, 0);
    sps.ue(W / 16 - 1); sps.ue(H / 16 - 1); sps.u(1, 1); sps.u(1, 1); sps.u(1, 0); sps.u(1, 0); sps.trailing();
    Bits pps = new Bits();
    pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0); pps.ue(0); pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(2, 0);
    pps.se(0); pps.se(0); pps.se(0); pps.u(1, 1); pps.u(1, 0); pps.u(1, 0); pps.trailing();
    byte[] spsN = nal(0x67, sps.bytes()), ppsN = nal(0x68, pps.bytes());
    int[][] yuv = {{81, 90, 240}, {145, 54, 34}, {41, 240, 110}}; // red, green, blue
    ByteArrayOutputStream mdat = new ByteArrayOutputStream();
    int[] sizes = new int[n];
    List<Integer> sync = new ArrayList<>();
    for (int f = 0; f < n; f++) {
      Bits b = new Bits();
      int fn = f % fps;
      b.ue(0);
      if (fn == 0) {
        int[] c = yuv[(f / fps) % 3];
        b.ue(7); b.ue(0); b.u(4, 0); b.ue(f / fps); b.u(1, 0); b.u(1, 0); b.se(0); b.ue(1);
        for (int m = 0; m < mbs; m++) {
          b.ue(25); b.align0();
          for (int k = 0; k < 256; k++) b.u(8, c[0]);
          for (int k = 0; k < 64; k++) b.u(8, c[1]);
          for (int k = 0; k < 64; k++) b.u(8, c[2]);
        }
        sync.add(f + 1);
      } else {
        b.ue(5); b.ue(0); b.u(4, fn); b.u(1, 0); b.u(1, 0); b.u(1, 0); b.se(0); b.ue(1); b.ue(mbs);
      }
      b.trailing();
      byte[] nal = nal(fn == 0 ? 0x65 : 0x41, b.bytes());
      mdat.writeBytes(i32(nal.length)); mdat.writeBytes(nal);
      sizes[f] = nal.length + 4;
    }
    byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), i32(512), "isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1));
    int dur = n * 1000 / fps;
    byte[] matrix = i32(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    byte[] avcC = box("avcC", new byte[]{1, 66, (byte) 0xC0, 30, (byte) 0xFF, (byte) 0xE1}, i16(spsN.length), spsN, new byte[]{1}, i16(ppsN.length), ppsN);
    byte[] avc1 = box("avc1", new byte[6], i16(1), new byte[16], i16(W, H), i32(0x480000, 0x480000, 0), i16(1), new byte[32], i16(0x18, 0xFFFF), avcC);
    int[] syncA = sync.stream().mapToInt(Integer::intValue).toArray();
    byte[] moov = null;
    for (int pass = 0, off = 0; pass < 2; pass++, off = ftyp.length + moov.length + 8) {
      byte[] stbl = box("stbl", full("stsd", 0, i32(1), avc1), full("stts", 0, i32(1, n, 1000 / fps)),
          full("stss", 0, i32(syncA.length), i32(syncA)), full("stsc", 0, i32(1, 1, n, 1)),
          full("stsz", 0, i32(0, n), i32(sizes)), full("stco", 0, i32(1, off)));
      byte[] minf = box("minf", full("vmhd", 1, new byte[8]), box("dinf", full("dref", 0, i32(1), full("url ", 1))), stbl);
      byte[] mdia = box("mdia", full("mdhd", 0, i32(0, 0, 1000, dur), i16(0x55C4, 0)),
          full("hdlr", 0, i32(0), "vide".getBytes(StandardCharsets.ISO_8859_1), new byte[12], "VideoHandler\0".getBytes(StandardCharsets.ISO_8859_1)), minf);
      byte[] trak = box("trak", full("tkhd", 3, i32(0, 0, 1, 0, dur, 0, 0), new byte[8], matrix, i32(W << 16, H << 16)), mdia);
      moov = box("moov", full("mvhd", 0, i32(0, 0, 1000, dur, 0x10000), i16(0x100, 0), new byte[8], matrix, new byte[24], i32(2)), trak);
    }
    return video = cat(ftyp, moov, box("mdat", mdat.toByteArray()));
  }

  /** NAL unit with emulation-prevention bytes. */
  private static byte[] nal(int header, byte[] rbsp) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(header);
    int zeros = 0;
    for (byte x : rbsp) {
      if (zeros >= 2 && (x & 0xFF) <= 3) { o.write(3); zeros = 0; }
      o.write(x);
      zeros = x == 0 ? zeros + 1 : 0;
    }
    return o.toByteArray();
  }

  private static final class Bits {
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    int cur, n;
    void u(int bits, long v) {
      for (int i = bits - 1; i >= 0; i--) {
        cur = (cur << 1) | (int) ((v >> i) & 1);
        if (++n == 8) { o.write(cur); cur = 0; n = 0; }
      }
    }
    void ue(int v) { int x = v + 1, len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x); }
    void se(int v) { ue(v <= 0 ? -2 * v : 2 * v - 1); }
    void align0() { while (n != 0) u(1, 0); }
    void trailing() { u(1, 1); align0(); }
    byte[] bytes() { return o.toByteArray(); }
  }

  static byte[] box(String type, byte[]... parts) {
    byte[] body = cat(parts);
    return cat(i32(body.length + 8), type.getBytes(StandardCharsets.ISO_8859_1), body);
  }
  static byte[] full(String type, int versionFlags, byte[]... parts) { return box(type, cat(i32(versionFlags), cat(parts))); }
  static byte[] cat(byte[]... parts) { ByteArrayOutputStream o = new ByteArrayOutputStream(); for (byte[] p : parts) o.writeBytes(p); return o.toByteArray(); }
  static byte[] i32(int... v) { ByteBuffer b = ByteBuffer.allocate(4 * v.length); for (int x : v) b.putInt(x); return b.array(); }
  static byte[] i16(int... v) { ByteBuffer b = ByteBuffer.allocate(2 * v.length); for (int x : v) b.putShort((short) x); return b.array(); }
}
