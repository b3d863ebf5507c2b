/*
 * VideoPlatformStub: a small working stand-in for the video platform's server, used by the
 * SDK's tests and example. It keeps entries, players and analytics reports in memory and
 * answers the platform's HTTP API (HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443) by doing
 * the real work from each request: uploads are stored, playlists and segments are cut from
 * the uploaded bytes, thumbnails are drawn. JDK only (com.sun.net.httpserver, javax.imageio).
 */
package platformstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VideoPlatformStub {
    static final String MEDIA_BASE = "http://api.alpha.example/media/";
    static final int SEGMENT_SIZE = 1024;
    static final double SEGMENT_SECONDS = 2.0;
    static final String[] QUALITIES = {"SMOOTH", "STANDARD", "HD"};
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)/(?:([A-Z]+_[A-Z]+)/(index\\.m3u8|seg(\\d+)\\.ts)|(thumb_small|thumb_big)\\.png)");

    private final String token;
    private final int callLimit;
    private final String publisherId = "pub-stub-1";
    private final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, Object>> players = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final byte[] thumbSmall;
    private final byte[] thumbBig;
    private final byte[] adImage;
    private int calls;
    private int seq;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    /** token: the only token accepted; callLimit: accepted API calls allowed (&lt;= 0: unlimited). */
    public VideoPlatformStub(String token, int callLimit) {
        this.token = token;
        this.callLimit = callLimit;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        thumbSmall = png(8, new Color(0x2a, 0x6f, 0xdb));
        thumbBig = png(32, new Color(0xdb, 0x6f, 0x2a));
        adImage = png(16, new Color(0x3c, 0xb3, 0x71));
        Path p = Path.of(System.getProperty("stub.players", "stubs/players.json"));
        try {
            for (Object o : (List<?>) Json.parse(Files.readString(p, StandardCharsets.UTF_8))) players.add(map(o));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read player configurations " + p.toAbsolutePath(), e);
        }
    }

    /** Starts HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 with the key+cert in the PKCS12 keystore. */
    public synchronized void start(File keystore, char[] password) throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        SSLContext ssl;
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load keystore " + keystore, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "video-platform-stub");
            t.setDaemon(true);
            return t;
        });
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (IOException e) {
            stop();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
    }

    /** Stops both servers at once and frees the ports. */
    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
        https = null;
        executor = null;
    }

    /** Creates an activated entry with a fixed id directly (e.g. ad videos); returns the id. */
    public synchronized String addEntry(String id, String title, byte[] file) {
        Map<String, Object> e = newEntry(id, title, "", new ArrayList<>(), "", true, file);
        return (String) e.get("id");
    }

    /** Every analytics report so far in arrival order: "event" ("pl"/"vs") plus the query parameters. */
    public synchronized List<Map<String, String>> reports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : reports) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    public String publisherId() {
        return publisherId;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/") || path.startsWith("/images/")) {
                media(ex, path);
                return;
            }
            boolean analytics = path.equals("/pl") || path.equals("/vs");
            Map<String, Object> params = new LinkedHashMap<>(form(ex.getRequestURI().getRawQuery()));
            if (path.equals("/entries/upload")) {
                params.putAll(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (!analytics) {
                params.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            }
            String json;
            synchronized (this) {
                Object answer;
                if (analytics) {
                    Map<String, String> r = new LinkedHashMap<>();
                    r.put("event", path.substring(1));
                    params.forEach((k, v) -> r.put(k, (String) v));
                    reports.add(r);
                    answer = Map.of("result", "ok");
                } else {
                    answer = api(path, params);
                }
                json = answer == null ? null : Json.write(answer);
            }
            if (json == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // headers already sent or connection gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    /** Answers an API call, or null when the route is unknown (called holding the lock). */
    private Object api(String path, Map<String, Object> p) {
        if (!Arrays.asList("/entries/upload", "/entries/get", "/entries/list", "/entries/update",
                "/entries/activate", "/entries/deactivate", "/entries/json",
                "/players/getConfigurations", "/players/all").contains(path)) return null;
        if (callLimit > 0 && calls >= callLimit) return error("API_LIMIT_EXCEEDED");
        if (!token.equals(p.get("token"))) return error("TOKEN_WRONG");
        calls++;
        switch (path) {
            case "/entries/upload": return upload(p);
            case "/entries/list": return list(p);
            case "/entries/update": return update(p);
            case "/entries/json": return entryJson(p);
            case "/players/all": return Map.of("players", players);
            case "/players/getConfigurations":
                for (Map<String, Object> pl : players) if (String.valueOf(pl.get("id")).equals(p.get("id"))) return pl;
                return error("RESOURCE_NOT_FOUND");
            default: // get, activate, deactivate
                Map<String, Object> e = entries.get(str(p.get("id")));
                if (e == null) return error("RESOURCE_NOT_FOUND");
                if (!path.equals("/entries/get")) e.put("activated", path.equals("/entries/activate"));
                return e;
        }
    }

    private static Map<String, Object> error(String code) {
        return Map.of("error", code);
    }

    // ---------------------------------------------------------------- entries

    private Object upload(Map<String, Object> p) {
        Object file = p.get("file");
        if (!(file instanceof byte[])) return error("INVALID_PARAMETER");
        Map<String, Object> in;
        try {
            in = map(Json.parse(str(p.getOrDefault("entry", "{}"))));
        } catch (IllegalArgumentException | ClassCastException e) {
            return error("INVALID_PARAMETER");
        }
        String id;
        do id = "v" + String.format("%06d", ++seq); while (entries.containsKey(id));
        return newEntry(id, str(in.getOrDefault("title", "")), str(in.getOrDefault("description", "")),
                tags(in.get("tags")), str(in.getOrDefault("category", "")), flag(in.getOrDefault("activated", true)),
                (byte[]) file);
    }

    private Map<String, Object> newEntry(String id, String title, String description, List<Object> tags,
                                         String category, boolean activated, byte[] file) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id);
        e.put("title", title);
        e.put("description", description);
        e.put("tags", tags);
        e.put("category_id", category);
        e.put("activated", activated);
        e.put("file_size", (long) file.length);
        e.put("status", "FINISHED");
        e.put("publisher_id", publisherId);
        entries.put(id, e);
        files.put(id, file.clone());
        return e;
    }

    private Object list(Map<String, Object> p) {
        String category = str(p.get("category_id"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> e : entries.values()) {
            if (category == null || category.isEmpty() || category.equals(e.get("category_id"))) all.add(e);
        }
        int start = Math.max(0, num(p.get("start"), 0));
        int max = Math.max(0, num(p.get("max"), Integer.MAX_VALUE));
        int from = Math.min(start, all.size());
        int to = (int) Math.min((long) from + max, all.size());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("entries", new ArrayList<>(all.subList(from, to)));
        r.put("total", all.size());
        return r;
    }

    private Object update(Map<String, Object> p) {
        Map<String, Object> in;
        try {
            in = map(Json.parse(str(p.getOrDefault("entry", "{}"))));
        } catch (IllegalArgumentException | ClassCastException ex) {
            return error("INVALID_PARAMETER");
        }
        Map<String, Object> e = entries.get(str(in.get("id")));
        if (e == null) return error("RESOURCE_NOT_FOUND");
        if (in.containsKey("title")) e.put("title", str(in.get("title")));
        if (in.containsKey("description")) e.put("description", str(in.get("description")));
        if (in.containsKey("tags")) e.put("tags", tags(in.get("tags")));
        if (in.containsKey("category")) e.put("category_id", str(in.get("category")));
        if (in.containsKey("activated")) e.put("activated", flag(in.get("activated")));
        return e;
    }

    private Object entryJson(Map<String, Object> p) {
        String id = str(p.get("entry_id"));
        Map<String, Object> e = entries.get(id);
        if (e == null) return error("RESOURCE_NOT_FOUND");
        if (!Boolean.TRUE.equals(e.get("activated"))) return error("RESOURCE_NOT_AVAILABLE");
        byte[] file = files.get(id);
        if (file.length == 0) return error("NO_RENDITION_AVAILABLE");
        String type = "ANDROID";
        Object types = p.get("types");
        if (types != null) {
            String t = str(types).trim();
            if (t.startsWith("[")) {
                List<?> l = (List<?>) Json.parse(t);
                if (!l.isEmpty()) type = String.valueOf(l.get(0));
            } else if (!t.isEmpty()) {
                type = t;
            }
        }
        List<Object> renditions = new ArrayList<>();
        for (String q : QUALITIES) {
            String name = type.toUpperCase() + "_" + q;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", id + "_" + name);
            r.put("name", name);
            r.put("status", "FINISHED");
            r.put("urls", Map.of("m3u8", Map.of("url", MEDIA_BASE + id + "/" + name + "/index.m3u8")));
            renditions.add(r);
        }
        List<Object> thumbs = new ArrayList<>();
        for (String size : new String[] {"small", "big"}) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", id + "_thumb_" + size);
            t.put("publisher_id", publisherId);
            t.put("entry_id", id);
            t.put("file_size", (long) (size.equals("small") ? thumbSmall : thumbBig).length);
            t.put("url", MEDIA_BASE + id + "/thumb_" + size + ".png");
            thumbs.add(t);
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("title", e.get("title"));
        item.put("duration", segments(file) * (long) SEGMENT_SECONDS);
        item.put("renditions", renditions);
        item.put("thumbnails", thumbs);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("title", e.get("title"));
        r.put("entries", List.of(item));
        return r;
    }

    // ---------------------------------------------------------------- media

    private void media(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/images/")) {
            if (path.matches("/images/[^/]+\\.png")) send(ex, 200, "image/png", adImage);
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = MEDIA.matcher(path);
        byte[] file;
        synchronized (this) {
            file = m.matches() ? files.get(m.group(1)) : null;
        }
        int n = file == null ? 0 : segments(file);
        if (file != null && m.group(5) != null) {
            send(ex, 200, "image/png", m.group(5).equals("thumb_small") ? thumbSmall : thumbBig);
        } else if (n > 0 && m.group(3).equals("index.m3u8")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int k = 0; k < n; k++) b.append("#EXTINF:").append(SEGMENT_SECONDS).append(",\nseg").append(k).append(".ts\n");
            b.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/x-mpegURL", b.toString().getBytes(StandardCharsets.UTF_8));
        } else if (n > 0 && m.group(4) != null && m.group(4).length() < 9 && Integer.parseInt(m.group(4)) < n) {
            int k = Integer.parseInt(m.group(4));
            send(ex, 200, "video/MP2T", Arrays.copyOfRange(file, k * SEGMENT_SIZE, Math.min(file.length, (k + 1) * SEGMENT_SIZE)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int segments(byte[] file) {
        return (file.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
    }

    private static byte[] png(int size, Color color) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- request parsing

    /** URL-encoded form (or query string) to a map; JSON-quoted values are unquoted. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, unquote(v));
        }
        return m;
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            try {
                return (String) Json.parse(v);
            } catch (IllegalArgumentException | ClassCastException ignored) {
                return v;
            }
        }
        return v;
    }

    /** multipart/form-data parsed on bytes: text parts become Strings, parts with a filename stay byte[]. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        int bi = contentType == null ? -1 : contentType.toLowerCase().indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim();
        if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int end = start - 1;
            do end = indexOf(body, next, end + 1); while (end >= 0 && !delimiterEnd(body, end + next.length));
            if (end < 0) break;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                Matcher m = PART_NAME.matcher(headers);
                if (m.find()) {
                    byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, end);
                    parts.put(m.group(1), headers.toLowerCase().contains("filename=")
                            ? content : unquote(new String(content, StandardCharsets.UTF_8)));
                }
            }
            pos = end + 2;
        }
        return parts;
    }

    /** A delimiter line ends the part only when followed by "--", CRLF or the end of the body. */
    private static boolean delimiterEnd(byte[] b, int i) {
        return i + 1 >= b.length || (b[i] == '-' && b[i + 1] == '-') || (b[i] == '\r' && b[i + 1] == '\n');
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- value helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static boolean flag(Object o) {
        return o instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(o).trim());
    }

    private static int num(Object o, int def) {
        try {
            return o == null || o.toString().isBlank() ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<Object> tags(Object o) {
        List<Object> l = new ArrayList<>();
        if (o instanceof List<?> in) {
            for (Object t : in) l.add(String.valueOf(t));
        } else if (o != null && !o.toString().isBlank()) {
            for (String t : o.toString().split(",")) if (!t.isBlank()) l.add(t.trim());
        }
        return l;
    }
}
