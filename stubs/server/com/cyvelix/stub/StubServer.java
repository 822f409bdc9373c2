// Stand-in for the Cyvelix web API (app.example, acme.example, app-updates.example): a small
// working server on 127.0.0.1 with only the routes and fields the app reads, its state in memory.
// Run with the port as argument; the tests start it in-process and point the app's hosts at it.
package com.cyvelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    /** A creator account with its profile, LIVE clips and uploaded videos. */
    public static final class User {
        public final String id, token;
        public String username, name, bio = "", avatar = "";
        public int version = 1, posts;
        public boolean clipsEnabled, live;
        public final JSONArray clips = new JSONArray();
        public final Map<String, String> avatarVariants = new HashMap<>();
        public final Map<String, Map<String, byte[]>> videos = new HashMap<>();

        User(String id, String username, String name) {
            this.id = id;
            this.username = username;
            this.name = name;
            token = "token-" + username;
        }
    }

    public final List<User> users = new ArrayList<>();
    public final JSONArray releases = new JSONArray();
    public String applicationId = "com.cyvelix.app";
    private final List<byte[]> apks = new ArrayList<>();
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final HttpServer http;

    private StubServer(int port) throws Exception {
        for (String[] seed : new String[][] {{"u1", "anna", "Anna"}, {"u2", "bohus", "Bohuš"}}) {
            User user = new User(seed[0], seed[1], seed[2]);
            user.clips.put(clip("c1", "2026-12-01 18:00", 185.7).put("published_post_id", user.id + "-post-0")).put(clip("c2", "2026-12-01 18:03", 180)).put(clip("c3", "2026-12-01 18:06", 42.5));
            users.add(user);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Cyvelix API stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    private static JSONObject clip(String id, String createdAt, double duration) throws Exception {
        return new JSONObject().put("id", id).put("created_at", createdAt).put("duration", duration).put("published_post_id", JSONObject.NULL);
    }

    public User user(String username) {
        return users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    /** Offers apk as a release, with the hash of the file, served from this server's own route. */
    public void release(File apk, long versionCode, String versionName, int minSdk, String signerSha256) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        apks.add(bytes);
        releases.put(new JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("minSdk", minSdk)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("signerSha256", signerSha256)
                .put("apkUrl", "https://app-updates.example/apk/" + (apks.size() - 1)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Object body = route(exchange, exchange.getRequestURI().getPath(), exchange.getRequestMethod(), exchange.getRequestBody().readAllBytes());
            out = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Failure failure) {
            status = failure.status;
            out = error(failure.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error(String.valueOf(e));
        }
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private Object route(HttpExchange exchange, String path, String method, byte[] body) throws Exception {
        if (path.equals("/android-update.json")) return new JSONObject().put("applicationId", applicationId).put("releases", releases);
        if (path.startsWith("/apk/")) return apks.get(Integer.parseInt(path.substring(5)));
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        User user = users.stream().filter(u -> auth.equals("Bearer " + u.token)).findFirst().orElseThrow(() -> new Failure(401, "unauthorized"));
        JSONObject json = method.equals("POST") && body.length > 0 && !path.endsWith("/videos")
                ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        Matcher studio = Pattern.compile("/api/mobile/studio/([^/]+)(/videos)?").matcher(path);
        if (studio.matches()) {
            if (!studio.group(1).equals(user.username)) throw new Failure(403, "forbidden");
            if (studio.group(2) == null) return liveToken(user);
            return video(user, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (path.equals("/api/mobile/live-clips")) {
            if (method.equals("POST")) user.clipsEnabled = json.getBoolean("enabled");
            return new JSONObject().put("enabled", user.clipsEnabled).put("recording", user.clipsEnabled && user.live).put("items", user.clips);
        }
        Matcher publish = Pattern.compile("/api/mobile/live-clips/([^/]+)/publish").matcher(path);
        if (publish.matches() && method.equals("POST")) {
            JSONObject clip = null;
            for (int i = 0; i < user.clips.length(); i++)
                if (user.clips.getJSONObject(i).getString("id").equals(publish.group(1))) clip = user.clips.getJSONObject(i);
            if (clip == null) throw new Failure(404, "clip_not_found");
            if (json.optString("title").isBlank()) throw new Failure(422, "title_required");
            String post = user.id + "-post-" + ++user.posts;
            clip.put("published_post_id", post).put("title", json.getString("title"));
            return new JSONObject().put("post_id", post);
        }
        if (path.equals("/api/mobile/profile")) {
            if (method.equals("POST")) updateProfile(user, json);
            return new JSONObject().put("user_id", user.id).put("username", user.username).put("name", user.name).put("bio", user.bio)
                    .put("url", "https://home.example/@" + user.username).put("avatar", user.avatar).put("version", String.valueOf(user.version));
        }
        throw new Failure(404, "not_found");
    }

    /** What the LIVE room needs: its URL and an HS256 access token naming the creator's identity. */
    private JSONObject liveToken(User user) throws Exception {
        user.live = true;
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = base64.encodeToString(new JSONObject().put("sub", "creator-" + user.id).put("name", user.name)
                .put("video", new JSONObject().put("room", "live-" + user.username).put("roomJoin", true)).toString().getBytes(StandardCharsets.UTF_8));
        String signed = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + claims;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return new JSONObject().put("url", "wss://streaming.example").put("token", signed + "." + base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
    }

    private void updateProfile(User user, JSONObject json) throws Exception {
        if (!json.optString("version").equals(String.valueOf(user.version))) throw new Failure(409, "profile_changed");
        String username = json.optString("username");
        if (!username.matches("[a-z0-9][a-z0-9._-]{1,30}[a-z0-9]")) throw new Failure(422, "username_invalid");
        if (users.stream().anyMatch(u -> u != user && u.username.equals(username))) throw new Failure(409, "username_taken");
        if (json.optString("name").isBlank()) throw new Failure(422, "name_required");
        for (String key : new String[] {"avatar", "avatarSource"}) {
            String data = json.optString(key);
            if (data.isEmpty()) continue;
            if (!data.startsWith("data:image/") || Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)).length == 0)
                throw new Failure(422, "avatar_invalid");
            user.avatarVariants.put(key, data);
        }
        user.username = username;
        user.name = json.getString("name");
        user.bio = json.optString("bio");
        user.version++;
        if (json.has("avatar")) user.avatar = "https://studio.example/avatars/" + user.id + "/" + user.version + ".jpg";
    }

    /** Stores one multipart upload (fields, video, thumbnail); a repeated requestId is stored once. */
    private JSONObject video(User user, String contentType, byte[] body) throws Exception {
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) throw new Failure(400, "Chybí multipart data.");
        Map<String, byte[]> parts = new HashMap<>();
        byte[] separator = ("--" + boundary.group(1)).getBytes(StandardCharsets.UTF_8);
        for (int at = find(body, separator, 0); at >= 0 && body.length > at + separator.length + 1 && body[at + separator.length] != '-'; ) {
            int headers = find(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), at);
            int next = find(body, separator, headers);
            if (headers < 0 || next < 0) throw new Failure(400, "Poškozená multipart data.");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, at, headers - at, StandardCharsets.UTF_8));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headers + 4, next - 2));
            at = next;
        }
        String requestId = text(parts, "requestId");
        if (requestId.isBlank()) throw new Failure(422, "Chybí requestId.");
        if (text(parts, "title").isBlank()) throw new Failure(422, "Doplň název videa.");
        if (!parts.containsKey("video") || parts.get("video").length == 0) throw new Failure(422, "Chybí video.");
        user.videos.putIfAbsent(requestId, parts);
        return new JSONObject().put("saved", true);
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8).trim();
    }

    private static int find(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
