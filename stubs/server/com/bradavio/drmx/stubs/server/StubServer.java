// Stand-in for the servers the SDK and the app talk to: the customer's playback backend (playback
// and offline licence sessions, heartbeat, release, playlist, player configuration, catalog), the
// DRM licence server, the media CDN (StubMedia), artwork, and the app's update server at
// https://updates.example/downloads/. One HTTPS listener on port 443 of the address "localhost"
// resolves to (127.0.0.1 through stubs/hosts) serves every host; its key is target/stub-server.p12,
// made by tls.sh. Every answer is computed from the request and the small fixed catalogue below.
package com.bradavio.drmx.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public static final String ORIGIN = "https://localhost";
    /** Playback and offline licence sessions (dispatched on playbackMode). */
    public static final String SESSION = ORIGIN + "/session";
    public static final String PLAYLIST = ORIGIN + "/playlist";
    public static final String CONFIGURATION = ORIGIN + "/configuration";
    public static final String CATALOG = ORIGIN + "/catalog";

    /**
     * A content item: its licensed height and track scopes, the licence and playback durations its
     * licences grant, a heartbeat interval (0 for none), whether sessions carry ads or a watermark, and
     * its length in media segments.
     */
    public record Content(String id, String title, int maximumHeight, List<String> allowedTrackTypes,
                          long licenseSeconds, long playbackSeconds, int heartbeatSeconds, boolean ads, boolean watermark,
                          int segments) {}

    public static final List<Content> CATALOGUE = List.of(
        new Content("vod-plain", "Plain VOD", 720, List.of(), 86_400, 86_400, 0, false, false, 3),
        new Content("vod-heartbeat", "Heartbeat VOD", 720, List.of(), 86_400, 86_400, 2, false, false, 3),
        new Content("vod-ads", "Advertised VOD", 720, List.of(), 86_400, 86_400, 0, true, false, 3),
        new Content("vod-watermark", "Watermarked VOD", 720, List.of(), 86_400, 86_400, 0, false, true, 3),
        new Content("vod-short", "Short licence SD VOD", 360, List.of("SD"), 30, 10, 0, false, false, 3),
        new Content("vod-long", "Long VOD", 720, List.of(), 86_400, 86_400, 0, false, false, 6));

    /** Settings the tests change live in system properties, shared by every Robolectric sandbox. */
    private static final String KEY = "com.bradavio.drmx.stubs.server.";
    private static StubServer instance;

    /** DRM token -> {content id, session id or offline licence id}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Set<String> released = ConcurrentHashMap.newKeySet();
    /** Content id -> stored offline licence id. */
    private final Map<String, String> offline = new ConcurrentHashMap<>();

    /** Starts the listener once per JVM; later calls, from any sandbox, return a handle to it. */
    public static StubServer start() {
        synchronized (System.class) {
            if (instance == null) {
                instance = new StubServer();
                if (System.getProperty(KEY + "running") == null) {
                    instance.listen();
                    System.setProperty(KEY + "running", "true");
                }
            }
            return instance;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stub server on " + ORIGIN);
    }

    /** Ends a streaming session: its heartbeat answers inactive and its licence requests get 403. */
    public void revoke(String sessionId) {
        System.setProperty(KEY + "revoked." + sessionId, "true");
    }

    /**
     * Changes later offline licence answers for a content id: the fields of json replace the
     * answer's, those of its "policy" object the policy's (e.g. {"policy":{"renewAllowed":false}}).
     * null drops the change.
     */
    public void offlineAnswer(String contentId, String json) {
        if (json == null) System.clearProperty(KEY + "offline." + contentId);
        else System.setProperty(KEY + "offline." + contentId, json);
    }

    /** Like offlineAnswer, for later streaming session answers. */
    public void streamingAnswer(String contentId, String json) {
        if (json == null) System.clearProperty(KEY + "streaming." + contentId);
        else System.setProperty(KEY + "streaming." + contentId, json);
    }

    /** The JSON body of the last session request, with its headers under "headers". */
    public JSONObject lastSession() throws Exception {
        return new JSONObject(System.getProperty(KEY + "lastSession", "{}"));
    }

    /**
     * The customer's player settings: the fields of json's "ui" and "playback" objects replace those
     * of every later player experience (e.g. {"ui":{"theme":"light"}}). null drops the change.
     */
    public void experience(String json) {
        if (json == null) System.clearProperty(KEY + "experience");
        else System.setProperty(KEY + "experience", json);
    }

    /** The build the update manifest names (the served app is build 17), and whether its sha256 is that of another file. */
    public void updates(int build, boolean wrongDigest) {
        System.setProperty(KEY + "update.build", Integer.toString(build));
        System.setProperty(KEY + "update.wrongDigest", Boolean.toString(wrongDigest));
    }

    private void listen() {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty(KEY + "keystore", "target/stub-server.p12"))) {
                keys.load(in, password);
            }
            // The JDK's own TLS, whichever provider a Robolectric sandbox put first.
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("The stub server could not start.", e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String[] path = x.getRequestURI().getPath().split("/");
            byte[] body = x.getRequestBody().readAllBytes();
            JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            switch (path.length > 1 ? path[1] : "") {
                case "session" -> session(x, json);
                case "heartbeat" -> heartbeat(x, path[2]);
                case "release" -> release(x, path[2]);
                case "license" -> license(x, path[2], json);
                case "playlist" -> playlist(x);
                case "configuration" -> configuration(x, json);
                case "catalog" -> catalog(x);
                case "media" -> media(x, path);
                case "images" -> image(x, path);
                case "downloads" -> download(x, path[2]);
                default -> problem(x, 404, "not_found", "No such resource.");
            }
        } catch (Exception e) {
            problem(x, 400, "bad_request", "The request is malformed.");
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- customer backend

    private void session(HttpExchange x, JSONObject request) throws Exception {
        String contentId = request.getString("contentId"), drm = request.getString("drmSystem");
        String mode = request.getString("playbackMode");
        System.setProperty(KEY + "lastSession", new JSONObject(request.toString())
            .put("headers", new JSONObject(x.getRequestHeaders())).toString());
        Content content = find(contentId);
        if (content == null) { problem(x, 404, "content_not_found", "This content is not in the catalogue."); return; }
        if (!List.of("widevine", "wiseplay").contains(drm) || !List.of("streaming", "offline").contains(mode)) {
            problem(x, 400, "unsupported_request", "Unsupported DRM system or playback mode.");
            return;
        }
        String id = UUID.randomUUID().toString(), token = "tok-" + UUID.randomUUID();
        JSONObject policy = new JSONObject().put("maximumHeight", content.maximumHeight())
            .put("allowedTrackTypes", new JSONArray(content.allowedTrackTypes()));
        JSONObject session = new JSONObject().put("contractVersion", 1).put("playbackMode", mode)
            .put("contentId", contentId).put("drmSystem", drm)
            .put("manifestUrl", ORIGIN + "/media/" + contentId + "/manifest.mpd")
            .put("drm", new JSONObject().put("system", drm).put("licenseServerUrl", ORIGIN + "/license/" + contentId)
                .put("authorization", new JSONObject().put("scheme", "Bearer").put("value", token)))
            .put("policy", policy);
        String expires = Instant.now().plusSeconds(content.licenseSeconds()).toString();
        if (mode.equals("offline")) {
            String asked = request.isNull("offlineLicenseId") ? null : request.getString("offlineLicenseId");
            String stored = offline.get(contentId);
            switch (request.getString("operation")) {
                // Acquiring again (recovery) keeps the stored licence id.
                case "acquire" -> id = stored != null ? stored : "offline-" + id;
                case "renew", "release" -> {
                    if (stored == null || !stored.equals(asked)) {
                        problem(x, 404, "offline_license_not_found", "No offline licence is stored under this id.");
                        return;
                    }
                    id = stored;
                }
                default -> throw new IllegalArgumentException();
            }
            if (request.getString("operation").equals("release")) offline.remove(contentId); else offline.put(contentId, id);
            session.put("offlineLicenseId", id).put("contentType", "vod").put("authorizationExpiresAt", expires);
            policy.put("persistent", true).put("renewAllowed", true)
                .put("licenseDurationSeconds", content.licenseSeconds()).put("playbackDurationSeconds", content.playbackSeconds());
        } else {
            session.put("sessionId", id).put("expiresAt", expires)
                .put("release", new JSONObject().put("url", ORIGIN + "/release/" + id).put("method", "POST"))
                .put("presentation", presentation(content))
                .put("playerExperience", experience(request.getJSONObject("platformCapabilities")));
            if (content.heartbeatSeconds() > 0) session.put("heartbeat", new JSONObject().put("url", ORIGIN + "/heartbeat/" + id)
                .put("intervalSeconds", content.heartbeatSeconds())
                .put("authorization", new JSONObject().put("scheme", "Bearer").put("value", token)));
            if (content.ads()) session.put("advertising", new JSONObject().put("enabled", true).put("frequency", "every-video")
                .put("tag", new JSONObject().put("type", "vast").put("url", ORIGIN + "/ads/" + contentId + ".xml")));
            if (content.watermark()) session.put("watermark", new JSONObject().put("version", 1)
                .put("text", "Session " + id.substring(0, 8)).put("layers", new JSONArray().put(new JSONObject()
                    .put("type", "diagonal").put("fontSize", 18).put("color", "#FFFFFF").put("opacity", 0.3)
                    .put("intervalSeconds", 10).put("speed", "normal").put("rows", 3).put("columns", 3)
                    .put("angle", -30).put("randomAngle", false))));
        }
        JSONObject change = new JSONObject(System.getProperty(KEY + mode + "." + contentId, "{}"));
        JSONObject policyChange = (JSONObject) change.remove("policy");
        copy(change, session);
        if (policyChange != null) copy(policyChange, policy);
        tokens.put(token, new String[] {contentId, id});
        json(x, 200, session);
    }

    private void heartbeat(HttpExchange x, String sessionId) throws Exception {
        String[] owner = owner(x);
        if (owner == null || !owner[1].equals(sessionId)) { problem(x, 401, "unauthorized", "Unknown session token."); return; }
        json(x, 200, new JSONObject().put("active", !released.contains(sessionId) && !revoked(sessionId)));
    }

    private void release(HttpExchange x, String sessionId) throws Exception {
        String[] owner = owner(x);
        if (owner == null || !owner[1].equals(sessionId)) { problem(x, 401, "unauthorized", "Unknown session token."); return; }
        released.add(sessionId);
        x.sendResponseHeaders(204, -1);
    }

    private void playlist(HttpExchange x) throws Exception {
        if (!query(x).getOrDefault("platform", "").matches("[a-z-]{1,40}")) { problem(x, 400, "bad_request", "Name the platform."); return; }
        JSONArray items = new JSONArray();
        for (Content content : CATALOGUE) {
            items.put(new JSONObject().put("contentId", content.id()).put("title", content.title()).put("contentType", "vod"));
        }
        json(x, 200, new JSONObject().put("contractVersion", 1).put("items", items));
    }

    private void configuration(HttpExchange x, JSONObject request) throws Exception {
        if (find(request.getString("contentId")) == null) { problem(x, 404, "content_not_found", "This content is not in the catalogue."); return; }
        json(x, 200, new JSONObject().put("contractVersion", 1)
            .put("playerExperience", experience(request.getJSONObject("platformCapabilities"))));
    }

    /** Player experience for the asking platform, every feature it reports eligible. */
    private static JSONObject experience(JSONObject capabilities) throws Exception {
        JSONObject features = new JSONObject();
        JSONArray reported = capabilities.getJSONArray("features");
        for (int i = 0; i < reported.length(); i++) features.put(reported.getString(i), new JSONObject().put("state", "eligible"));
        JSONObject configuration = new JSONObject().put("ui", new JSONObject().put("theme", "midnight").put("style", "youtube"))
            .put("playback", new JSONObject().put("autoplay", true).put("audioLanguage", "en"));
        JSONObject change = new JSONObject(System.getProperty(KEY + "experience", "{}"));
        for (String part : List.of("ui", "playback")) if (change.has(part)) copy(change.getJSONObject(part), configuration.getJSONObject(part));
        // The revision names the settings: the same settings give the same revision.
        String revision = StubMedia.hex(MessageDigest.getInstance("SHA-256").digest(configuration.toString().getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("contractVersion", 1).put("clientPlatform", capabilities.getString("clientPlatform"))
            .put("features", features).put("revision", revision.substring(0, 16)).put("configuration", configuration);
    }

    private void catalog(HttpExchange x) throws Exception {
        JSONArray items = new JSONArray();
        // ?items=N repeats the catalogue, under new ids, up to N items.
        int count = Integer.parseInt(query(x).getOrDefault("items", Integer.toString(CATALOGUE.size())));
        for (int n = 0; n < count; n++) {
            Content content = CATALOGUE.get(n % CATALOGUE.size());
            JSONArray chapters = new JSONArray(), transcript = new JSONArray();
            for (int i = 0; i < StubMedia.SEGMENTS; i++) {
                chapters.put(new JSONObject().put("start", i * StubMedia.SEGMENT_SECONDS).put("title", "Part " + (i + 1)));
                transcript.put(new JSONObject().put("start", i * StubMedia.SEGMENT_SECONDS).put("text", StubMedia.caption(i)));
            }
            items.put(presentation(content).put("contentId", n < CATALOGUE.size() ? content.id() : content.id() + "-" + n).put("title", content.title())
                .put("contentType", "vod").put("chapters", chapters).put("transcript", transcript));
        }
        json(x, 200, new JSONObject().put("contractVersion", 1).put("items", items));
    }

    /** Poster and one thumbnail per media segment. */
    private static JSONObject presentation(Content content) throws Exception {
        JSONArray thumbnails = new JSONArray();
        for (int i = 0; i < StubMedia.SEGMENTS; i++) {
            thumbnails.put(new JSONObject().put("start", i * StubMedia.SEGMENT_SECONDS).put("end", (i + 1) * StubMedia.SEGMENT_SECONDS)
                .put("url", ORIGIN + "/images/" + content.id() + "/thumb-" + i + ".png"));
        }
        return new JSONObject().put("poster", ORIGIN + "/images/" + content.id() + "/poster.png").put("thumbnails", thumbnails);
    }

    // ---------------------------------------------------------------- DRM licence server

    /**
     * Body {"type":"streaming"|"offline"|"release","initData":base64,"keySetId":...}; answers the
     * type with the durations of the content's catalogue entry. The Authorization header must carry
     * a token a session issued for this content.
     */
    private void license(HttpExchange x, String contentId, JSONObject request) throws Exception {
        String[] owner = owner(x);
        Content content = find(contentId);
        if (owner == null || content == null || !owner[0].equals(contentId) || revoked(owner[1])) {
            problem(x, 403, "license_denied", "This licence request is not authorized.");
            return;
        }
        String type = request.getString("type");
        // The initData is only checked to be valid base64, and nothing else in the request shapes
        // the answer beyond its type. The answer is a JSON of the catalogue entry's two durations
        // and carries no content keys. A real Widevine or WisePlay licence server reads the
        // licence challenge and answers with a licence that holds the keys the device's CDM needs
        // to decrypt.
        Base64.getDecoder().decode(request.optString("initData"));
        if (!List.of("streaming", "offline", "release").contains(type)
            || (request.optString("initData").isEmpty() && request.optString("keySetId").isEmpty())) {
            throw new IllegalArgumentException();
        }
        json(x, 200, new JSONObject().put("type", type).put("licenseDurationSeconds", content.licenseSeconds())
            .put("playbackDurationSeconds", content.playbackSeconds()));
    }

    // ---------------------------------------------------------------- media and artwork

    private void media(HttpExchange x, String[] path) throws Exception {
        StubMedia.Track track = path.length == 5 ? StubMedia.track(path[3]) : null;
        int segment = track == null || path[4].equals("init.mp4") ? 0 : Integer.parseInt(path[4].replace(".m4s", ""));
        Content content = find(path[2]);
        if (content == null) {
            problem(x, 404, "content_not_found", "This content is not in the catalogue.");
        } else if (path.length == 4 && path[3].equals("manifest.mpd")) {
            send(x, 200, "application/dash+xml", StubMedia.manifest(path[2], content.segments()).getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 4 && path[3].equals("t-en.vtt")) {
            send(x, 200, "text/vtt", StubMedia.subtitles().getBytes(StandardCharsets.UTF_8));
        } else if (track != null && path[4].equals("init.mp4")) {
            send(x, 200, track.video() ? "video/mp4" : "audio/mp4", StubMedia.init(track));
        } else if (track != null && segment >= 1 && segment <= content.segments()) {
            send(x, 200, track.video() ? "video/mp4" : "audio/mp4", StubMedia.segment(track, segment - 1));
        } else {
            problem(x, 404, "not_found", "No such media.");
        }
    }

    /**
     * /images/{contentId}/poster.png (160x90) or thumb-N.png (64x36); the query w and h set another
     * size and type another Content-Type, for the artwork cache's refusals.
     */
    private void image(HttpExchange x, String[] path) throws Exception {
        if (path.length != 4 || find(path[2]) == null) { problem(x, 404, "not_found", "No such image."); return; }
        Map<String, String> query = query(x);
        boolean poster = path[3].equals("poster.png");
        send(x, 200, query.getOrDefault("type", "image/png"), StubMedia.png(
            Integer.parseInt(query.getOrDefault("w", poster ? "160" : "64")),
            Integer.parseInt(query.getOrDefault("h", poster ? "90" : "36")), x.getRequestURI().getPath().hashCode() & 0xffffff));
    }

    // ---------------------------------------------------------------- update server

    private void download(HttpExchange x, String file) throws Exception {
        String origin = "https://updates.example/downloads/", prefix = "DRMX-Player-Android-1.0.0-preview.";
        if (file.equals("drmx-player-updates.json")) {
            int build = Integer.parseInt(System.getProperty(KEY + "update.build", "1"));
            boolean wrong = Boolean.parseBoolean(System.getProperty(KEY + "update.wrongDigest", "false"));
            byte[] apk = apk();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            if (wrong) sha256.update((byte) 0);
            json(x, 200, new JSONObject().put("android", new JSONObject().put("build", build)
                .put("url", origin + prefix + build + ".apk").put("bytes", apk.length)
                .put("sha256", StubMedia.hex(sha256.digest(apk)))));
        } else if (file.startsWith(prefix) && file.endsWith(".apk")) {
            send(x, 200, "application/vnd.android.package-archive", apk());
        } else {
            problem(x, 404, "not_found", "No such download.");
        }
    }

    /** The app at build 17, made and signed during the build (build/resources.sh, tls.sh). */
    private static byte[] apk() throws IOException {
        return Files.readAllBytes(Path.of(System.getProperty(KEY + "update", "target/stub-update.apk")));
    }

    // ---------------------------------------------------------------- helpers

    private static Content find(String id) {
        for (Content content : CATALOGUE) if (content.id().equals(id)) return content;
        return null;
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        for (var names = from.keys(); names.hasNext(); ) {
            String name = names.next();
            to.put(name, from.get(name));
        }
    }

    private static boolean revoked(String sessionId) {
        return System.getProperty(KEY + "revoked." + sessionId) != null;
    }

    /** The {content id, session id} of the "Bearer" token in the Authorization header, or null. */
    private String[] owner(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> values = new HashMap<>();
        String query = x.getRequestURI().getQuery();
        if (query != null) for (String pair : query.split("&")) values.put(pair.split("=", 2)[0], pair.split("=", 2)[pair.contains("=") ? 1 : 0]);
        return values;
    }

    /** A problem JSON as PlaybackSessionClient.parseProblem reads it. */
    private static void problem(HttpExchange x, int status, String code, String title) throws IOException {
        send(x, status, "application/problem+json", String.format("{\"type\":\"about:blank\",\"title\":\"%s\",\"status\":%d,"
            + "\"code\":\"%s\",\"retryable\":%b,\"requestId\":\"%s\"}", title, status, code, status >= 500, UUID.randomUUID())
            .getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange x, int status, JSONObject body) throws Exception {
        send(x, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }
}
