// Stand-in for the operator's middleware, for tests and local runs only. It answers the calls
// MWApi makes, computing every answer from its data file (stubs/middleware/data.json) and the
// request parameters. It listens on 127.0.0.1 only.
package pw.bribenix.mimw.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiddlewareStub {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Pattern LIVE = Pattern.compile("/stream/live/([^/]+)\\.wav");
    private static final Pattern ARCHIVE = Pattern.compile("/stream/archive/([^/]+)/(\\d+)\\.wav");
    private static final Pattern VOD = Pattern.compile("/stream/vod/([^/]+)/([^/]+)\\.wav");
    private static final Pattern CHANNEL_ICON = Pattern.compile("/img/channel/([^/]+)\\.png");
    private static final Pattern VIDEO_THUMB = Pattern.compile("/img/video/([^/]+)-(small|big)\\.png");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /** authkey to abonement, for every live session. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private volatile int version;
    /** Path to the status, content type and body its next request gets instead of its answer. */
    private final Map<String, String[]> nextAnswers = new ConcurrentHashMap<>();

    /** One programme of a generated day schedule; begin and end are epoch seconds. */
    private record Prog(JsonObject channel, long begin, long end, JsonObject item) {
        String id() { return channel.get("id").getAsString() + "-" + begin; }
    }

    private MiddlewareStub(int port, String dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        version = data.get("version").getAsInt();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static MiddlewareStub start(int port, String dataFile) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        MiddlewareStub stub = new MiddlewareStub(port, dataFile);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void setVersion(int version) { this.version = version; }

    /** The next request to path gets this answer, as a server in trouble might send. */
    public void answerNext(String path, int code, String type, String body) {
        nextAnswers.put(path, new String[]{String.valueOf(code), type, body});
    }

    /** Request paths with their raw query, in the order they arrived. */
    public List<String> served() { return Collections.unmodifiableList(served); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        String file = args.length > 1 ? args[1] : "stubs/middleware/data.json";
        System.out.println("middleware stub on " + start(port, file).base);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = ex.getRequestURI().getRawQuery();
        served.add(raw == null ? path : path + "?" + raw);
        Map<String, String> q = query(raw);
        try {
            String[] next = nextAnswers.remove(path);
            if (next != null) {
                send(ex, Integer.parseInt(next[0]), next[1], next[2].getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = switch (path) {
                case "/login/" -> login(q);
                case "/account/status/" -> status(q);
                case "/logout/" -> logout(q);
                case "/channel/list/" -> channelList(q);
                case "/channel/url/" -> channelUrl(q);
                case "/category/list/" -> categoryList();
                case "/program/list/" -> programList(q);
                case "/program/url/" -> programUrl(q);
                case "/genre/list/" -> genreList();
                case "/video/list/" -> videoList(q);
                case "/video/url/" -> videoUrl(q);
                case "/version/" -> version();
                default -> null;
            };
            if (answer != null) {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- account and session ----

    private JsonObject login(Map<String, String> q) {
        JsonObject acc = byKey(data.getAsJsonArray("accounts"), "abonement", q.get("abonement"));
        if (acc == null || !acc.get("password").getAsString().equals(q.get("password"))) return error();
        String abonement = acc.get("abonement").getAsString();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        synchronized (sessions) {
            sessions.values().removeIf(abonement::equals);
            sessions.put(key.toString(), abonement);
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", 0);
        o.addProperty("authkey", key.toString());
        for (String k : List.of("abonement", "firstname", "lastname", "account_id", "ip_address",
                "contract_number", "tariffs_list")) {
            o.add(k, acc.get(k));
        }
        return o;
    }

    private boolean live(Map<String, String> q) {
        String key = q.get("authkey");
        return key != null && sessions.containsKey(key);
    }

    private JsonObject status(Map<String, String> q) {
        if (!live(q)) {
            JsonObject o = error();
            JsonObject message = new JsonObject();
            message.addProperty("text", "Session ended");
            o.add("message", message);
            return o;
        }
        JsonObject o = new JsonObject();
        o.addProperty("error", 0);
        o.addProperty("utc_time", Instant.now().getEpochSecond());
        return o;
    }

    private JsonObject logout(Map<String, String> q) {
        String key = q.get("authkey");
        return key != null && sessions.remove(key) != null ? ok() : error();
    }

    // ---- channels, categories, programmes ----

    private JsonObject channelList(Map<String, String> q) {
        if (!live(q)) return error();
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            String id = ch.get("id").getAsString();
            JsonObject o = new JsonObject();
            o.add("id", ch.get("id"));
            o.add("name", ch.get("name"));
            o.addProperty("icon", base + "/img/channel/" + id + ".png");
            o.add("category_id", ch.get("category_id"));
            o.addProperty("url", base + "/stream/live/" + id + ".wav");
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("channels", list);
        return o;
    }

    private JsonObject channelUrl(Map<String, String> q) {
        JsonObject ch = channel(q.get("cid"));
        if (!live(q) || ch == null) return error();
        return uri(base + "/stream/live/" + ch.get("id").getAsString() + ".wav");
    }

    private JsonObject categoryList() {
        JsonObject o = new JsonObject();
        o.add("categories", data.getAsJsonArray("categories"));
        return o;
    }

    private JsonObject programList(Map<String, String> q) {
        JsonObject ch = channel(q.get("cid"));
        LocalDate day = day(q.get("date"));
        if (ch == null || day == null) return error();
        JsonArray list = new JsonArray();
        for (Prog p : schedule(ch, day)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("url", archiveUri(p));
            o.add("name", p.item().get("title"));
            o.add("description", p.item().get("description"));
            o.add("short_name", p.item().get("short"));
            o.addProperty("begin_time", p.begin());
            o.addProperty("end_time", p.end());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("programs", list);
        return o;
    }

    private JsonObject programUrl(Map<String, String> q) {
        JsonObject ch = channel(q.get("cid"));
        if (!live(q) || ch == null) return error();
        Prog p = null;
        String pid = q.get("pid");
        if (pid != null) {
            int dash = pid.lastIndexOf('-');
            Long begin = dash < 0 ? null : number(pid.substring(dash + 1));
            if (begin != null && pid.substring(0, dash).equals(ch.get("id").getAsString())) {
                p = programmeAt(ch, begin);
                if (p != null && p.begin() != begin) p = null;
            }
        } else {
            Long time = number(q.get("time"));
            if (time != null) p = programmeAt(ch, time);
        }
        return p == null ? error() : uri(archiveUri(p));
    }

    private String archiveUri(Prog p) {
        return base + "/stream/archive/" + p.channel().get("id").getAsString() + "/" + p.begin() + ".wav";
    }

    /**
     * The day's schedule from 00:00 to 24:00 in the JVM default zone: the channel's programme list
     * repeated in turn, starting at an entry that shifts by one each day, the last cut at midnight.
     */
    private static List<Prog> schedule(JsonObject ch, LocalDate day) {
        ZoneId zone = ZoneId.systemDefault();
        long t = day.atStartOfDay(zone).toEpochSecond();
        long end = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
        JsonArray items = ch.getAsJsonArray("schedule");
        List<Prog> out = new ArrayList<>();
        for (int i = Math.floorMod(day.toEpochDay(), items.size()); t < end; i = (i + 1) % items.size()) {
            JsonObject item = items.get(i).getAsJsonObject();
            long next = Math.min(end, t + 60L * item.get("minutes").getAsInt());
            out.add(new Prog(ch, t, next, item));
            t = next;
        }
        return out;
    }

    /** The programme on air at the given epoch second (begin <= time < end), or null. */
    private static Prog programmeAt(JsonObject ch, long time) {
        LocalDate day = Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalDate();
        for (Prog p : schedule(ch, day)) {
            if (p.begin() <= time && time < p.end()) return p;
        }
        return null;
    }

    // ---- video club ----

    private JsonObject genreList() {
        JsonObject o = new JsonObject();
        o.add("genres", data.getAsJsonArray("genres"));
        return o;
    }

    private JsonObject videoList(Map<String, String> q) {
        String gid = q.get("gid");
        String search = q.get("search");
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            boolean match = false;
            if (search != null && !search.isEmpty()) {
                String s = search.toLowerCase(Locale.ROOT);
                match = v.get("name").getAsString().toLowerCase(Locale.ROOT).contains(s)
                        || v.get("name_orig").getAsString().toLowerCase(Locale.ROOT).contains(s);
            } else if (gid != null) {
                for (JsonElement g : v.getAsJsonArray("genre_ids")) match |= g.getAsString().equals(gid);
            }
            if (match) list.add(videoItem(v));
        }
        JsonObject o = new JsonObject();
        o.add("videos", list);
        return o;
    }

    private JsonObject videoItem(JsonObject v) {
        String id = v.get("id").getAsString();
        JsonObject o = new JsonObject();
        for (String k : List.of("id", "name", "name_orig", "year", "countries", "description", "director", "actors")) {
            o.add(k, v.get(k));
        }
        List<String> names = new ArrayList<>();
        for (JsonElement g : v.getAsJsonArray("genre_ids")) {
            JsonObject genre = byKey(data.getAsJsonArray("genres"), "id", g.getAsString());
            if (genre != null) names.add(genre.get("name").getAsString());
        }
        o.addProperty("genres", String.join(", ", names));
        o.addProperty("thumbnail_small", base + "/img/video/" + id + "-small.png");
        o.addProperty("thumbnail_big", base + "/img/video/" + id + "-big.png");
        o.add("files", v.getAsJsonArray("files"));
        return o;
    }

    private JsonObject videoUrl(Map<String, String> q) {
        JsonObject v = byKey(data.getAsJsonArray("videos"), "id", q.get("vid"));
        if (!live(q) || v == null || byKey(v.getAsJsonArray("files"), "id", q.get("vfid")) == null) return error();
        JsonObject o = ok();
        o.addProperty("uri", base + "/stream/vod/" + q.get("vid") + "/" + q.get("vfid") + ".wav");
        return o;
    }

    private JsonObject version() {
        JsonObject o = new JsonObject();
        o.addProperty("version", version);
        o.add("desc", data.get("version_desc"));
        o.addProperty("apk_url", base + "/apk/mimw.apk");
        return o;
    }

    // ---- files: streams, images, the app package ----

    private void file(HttpExchange ex, String path) throws IOException {
        JsonObject stream = data.getAsJsonObject("stream");
        Matcher m;
        if ((m = LIVE.matcher(path)).matches() && channel(m.group(1)) != null) {
            send(ex, 200, "audio/wav", wav(stream.get("live_seconds").getAsInt(), 0));
        } else if ((m = ARCHIVE.matcher(path)).matches() && archived(channel(m.group(1)), number(m.group(2)))) {
            // the header gives the programme's whole length, the body its first archive_seconds
            Prog p = programmeAt(channel(m.group(1)), number(m.group(2)));
            stream(ex, wav(stream.get("archive_seconds").getAsInt(), p.end() - p.begin()));
        } else if ((m = VOD.matcher(path)).matches() && videoFile(m.group(1), m.group(2))) {
            send(ex, 200, "audio/wav", wav(stream.get("vod_seconds").getAsInt(), 0));
        } else if ((m = CHANNEL_ICON.matcher(path)).matches() && channel(m.group(1)) != null) {
            send(ex, 200, "image/png", png(channel(m.group(1)).get("color").getAsString(), 64, 64));
        } else if ((m = VIDEO_THUMB.matcher(path)).matches()
                && byKey(data.getAsJsonArray("videos"), "id", m.group(1)) != null) {
            String color = byKey(data.getAsJsonArray("videos"), "id", m.group(1)).get("color").getAsString();
            boolean big = m.group(2).equals("big");
            send(ex, 200, "image/png", png(color, big ? 200 : 60, big ? 300 : 90));
        } else if (path.equals("/apk/mimw.apk")) {
            send(ex, 200, "application/vnd.android.package-archive",
                    ("stand-in package, version " + version + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends a WAV without Content-Length, so that a player takes the length its header declares,
     * not the short body's; a range request (a seek) gets the body's samples from that offset.
     */
    private static void stream(HttpExchange ex, byte[] wav) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null || range.startsWith("bytes=0-") ? 0 : 44;
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(from == 0 ? 200 : 206, 0);
        ex.getResponseBody().write(wav, from, wav.length - from);
    }

    /** True when the channel keeps an archive and has a programme beginning at begin that has ended. */
    private static boolean archived(JsonObject ch, Long begin) {
        if (ch == null || begin == null || !ch.get("archive").getAsBoolean()) return false;
        Prog p = programmeAt(ch, begin);
        return p != null && p.begin() == begin && p.end() <= Instant.now().getEpochSecond();
    }

    private boolean videoFile(String vid, String vfid) {
        JsonObject v = byKey(data.getAsJsonArray("videos"), "id", vid);
        return v != null && byKey(v.getAsJsonArray("files"), "id", vfid) != null;
    }

    /** A 16-bit PCM mono WAV of a quiet sine tone; a header length longer than the body when declared > 0. */
    private byte[] wav(int seconds, long declared) {
        JsonObject stream = data.getAsJsonObject("stream");
        int rate = stream.get("sample_rate").getAsInt();
        double hz = stream.get("tone_hz").getAsDouble();
        int samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = 2 * (int) Math.max(samples, rate * declared);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (1000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    private static byte[] png(String rrggbb, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(rrggbb, 16)).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    private JsonObject channel(String id) {
        return byKey(data.getAsJsonArray("channels"), "id", id);
    }

    private static JsonObject byKey(JsonArray array, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text, DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Long number(String text) {
        try {
            return Long.valueOf(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject uri(String uri) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", uri);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error", 0);
        return o;
    }

    private static JsonObject error() {
        JsonObject o = new JsonObject();
        o.addProperty("error", 1);
        return o;
    }
}
