/*
 * Stand-in for the video platform's API server, with a sample catalog (stubs/api/catalog.json on the
 * class path): home, categories and seasons, videos (smart highlights included), widget videos and
 * subscription plans; it registers users, keeps each user's claimed offers, takes analytics hits at
 * /collect and serves the catalog's HLS playlists, segments and placeholder cover images. URLs in its
 * data are written with "{$base}", which it fills with its own base URL.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    private static final String BASE = "{$base}";
    private static final String DATA = "/stubs/api/";

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final String mBaseUrl;
    private final JSONObject mCatalog;
    /** API key -> the offers the user has claimed. */
    private final Map<String, Set<String>> mUsers = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mHits = new CopyOnWriteArrayList<>();
    private volatile boolean mCollectFailing;

    /** An answer other than 200, thrown by the handlers. */
    private static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(int port) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://localhost:" + mServer.getAddress().getPort();
        mCatalog = new JSONObject(text("catalog.json"));
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server on the port (0 = a free one). */
    public static ApiServer start(int port) throws Exception {
        return new ApiServer(port);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The decoded form parameters of each /collect hit taken, in arrival order. */
    public List<Map<String, String>> getHits() {
        return new ArrayList<>(mHits);
    }

    /** While set, /collect answers 503 and keeps nothing. */
    public void setCollectFailing(boolean failing) {
        mCollectFailing = failing;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    // - Dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            String m = ex.getRequestMethod();
            switch (p[0]) {
                case "home":
                    get(m, p, 1);
                    json(ex, home());
                    break;
                case "category":
                    get(m, p, p.length == 3 ? 3 : 2);
                    json(ex, p.length == 3 ? season(p[1], p[2]) : category(p[1]));
                    break;
                case "video":
                    get(m, p, 2);
                    json(ex, video(p[1]));
                    break;
                case "widget":
                    get(m, p, 1);
                    json(ex, new JSONObject().put("videos", videos(mCatalog.getJSONArray("widget"))));
                    break;
                case "offer-plans":
                    get(m, p, 1);
                    json(ex, plans(form(ex.getRequestURI().getRawQuery())));
                    break;
                case "register":
                    post(m, p);
                    json(ex, register());
                    break;
                case "me":
                    get(m, p, 1);
                    json(ex, me(user(ex)));
                    break;
                case "claim-plan":
                    post(m, p);
                    json(ex, claim(user(ex), new JSONObject(new String(body(ex), StandardCharsets.UTF_8))));
                    break;
                case "collect":
                    post(m, p);
                    if (mCollectFailing) throw new Status(503, "collect failing");
                    mHits.add(form(new String(body(ex), StandardCharsets.UTF_8)));
                    send(ex, 200, "text/plain", new byte[0]);
                    break;
                case "hls":
                    get(m, p, 2);
                    send(ex, 200, "application/vnd.apple.mpegurl", text(file(p[1], ".m3u8")).getBytes(StandardCharsets.UTF_8));
                    break;
                case "covers":
                    get(m, p, 2);
                    send(ex, 200, "image/png", read(stream(file(p[1], ".png"))));
                    break;
                case "segments":
                    get(m, p, 2);
                    send(ex, 200, "video/mp2t", new byte[] {0x47, 0x1f, (byte) 0xff, 0x10});
                    break;
                default:
                    throw new Status(404, "not found");
            }
        } catch (Status s) {
            error(ex, s.code, s.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Checks for a GET of a path with the given number of segments. */
    private static void get(String method, String[] path, int segments) throws Status {
        if (path.length != segments) throw new Status(404, "not found");
        if (!"GET".equals(method)) throw new Status(405, "method not allowed");
    }

    private static void post(String method, String[] path) throws Status {
        if (path.length != 1) throw new Status(404, "not found");
        if (!"POST".equals(method)) throw new Status(405, "method not allowed");
    }

    // - Catalog

    private JSONObject home() throws Exception {
        JSONObject home = mCatalog.getJSONObject("home");
        JSONObject embedded = home.getJSONObject("embedded_video");
        JSONObject ev = summary(embedded.getString("video_id"));
        for (Iterator<String> it = embedded.keys(); it.hasNext(); ) {
            String key = it.next();
            ev.put(key, embedded.get(key));
        }
        JSONArray featured = new JSONArray();
        JSONArray groups = home.getJSONArray("featured_videos");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            featured.put(new JSONObject().put("title", group.getString("title")).put("videos", videos(group.getJSONArray("videos"))));
        }
        JSONArray categoryVideos = new JSONArray();
        JSONArray categories = new JSONArray();
        JSONArray all = mCatalog.getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            categoryVideos.put(new JSONObject().put("category_id", c.getString("category_id")).put("title", c.getString("title"))
                    .put("videos", videos(categoryVideoIds(c))));
            categories.put(new JSONObject().put("category_id", c.getString("category_id")).put("title", c.getString("title"))
                    .put("cover", c.getString("cover")));
        }
        return new JSONObject().put("embedded_video", ev).put("featured_videos", featured)
                .put("category_videos", categoryVideos).put("categories", categories);
    }

    private JSONObject category(String id) throws Exception {
        JSONObject c = findCategory(id);
        JSONObject ret = new JSONObject().put("category_id", id).put("title", c.getString("title"))
                .put("cover", c.getString("cover")).put("has_seasons", c.getBoolean("has_seasons"));
        if (c.getBoolean("has_seasons")) {
            JSONArray seasons = new JSONArray();
            JSONArray all = c.getJSONArray("seasons");
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                seasons.put(new JSONObject().put("season_id", s.getString("season_id")).put("title", s.getString("title")));
            }
            ret.put("current_season_id", c.getString("current_season_id")).put("available_seasons", seasons);
        }
        return ret.put("videos", videos(categoryVideoIds(c)));
    }

    private JSONObject season(String categoryId, String seasonId) throws Exception {
        JSONObject s = findSeason(findCategory(categoryId), seasonId);
        return new JSONObject().put("category_id", categoryId).put("season_id", seasonId)
                .put("title", s.getString("title")).put("videos", videos(s.getJSONArray("videos")));
    }

    private JSONObject video(String id) throws Exception {
        JSONObject v = catalogVideo(id);
        JSONObject ret = summary(id).put("related_videos", videos(v.optJSONArray("related_videos")));
        if (v.has("smart_highlights")) ret.put("smart_highlights", v.getJSONObject("smart_highlights"));
        return ret;
    }

    private JSONObject plans(Map<String, String> query) throws Exception {
        JSONObject offerPlans = mCatalog.getJSONObject("offer_plans");
        JSONArray plans = new JSONArray();
        JSONArray all = offerPlans.getJSONArray("plans");
        for (int i = 0; i < all.length(); i++) {
            JSONObject plan = all.getJSONObject(i);
            if (listed(query.get("types"), plan.getString("type")) && listed(query.get("offers"), plan.getString("offer")))
                plans.put(plan);
        }
        return new JSONObject().put("cover", offerPlans.getString("cover")).put("plans", plans);
    }

    /** True when the comma-separated filter is absent or names the value. */
    private static boolean listed(String filter, String value) {
        return filter == null || Arrays.asList(filter.split(",")).contains(value);
    }

    /** The videos of a category: its current season's for a category with seasons. */
    private static JSONArray categoryVideoIds(JSONObject c) throws Exception {
        if (c.getBoolean("has_seasons"))
            return findSeason(c, c.getString("current_season_id")).getJSONArray("videos");
        return c.getJSONArray("videos");
    }

    private JSONObject findCategory(String id) throws Exception {
        JSONArray all = mCatalog.getJSONArray("categories");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("category_id").equals(id)) return all.getJSONObject(i);
        throw new Status(404, "unknown category " + id);
    }

    private static JSONObject findSeason(JSONObject c, String id) throws Exception {
        JSONArray all = c.optJSONArray("seasons");
        for (int i = 0; all != null && i < all.length(); i++)
            if (all.getJSONObject(i).getString("season_id").equals(id)) return all.getJSONObject(i);
        throw new Status(404, "unknown season " + id);
    }

    private JSONObject catalogVideo(String id) throws Exception {
        JSONObject v = mCatalog.getJSONObject("videos").optJSONObject(id);
        if (v == null) throw new Status(404, "unknown video " + id);
        return v;
    }

    /** A video as lists carry it: its own fields, without related videos and smart highlights. */
    private JSONObject summary(String id) throws Exception {
        JSONObject ret = new JSONObject(catalogVideo(id).toString()).put("video_id", id);
        ret.remove("related_videos");
        ret.remove("smart_highlights");
        return ret;
    }

    private JSONArray videos(JSONArray ids) throws Exception {
        JSONArray ret = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) ret.put(summary(ids.getString(i)));
        return ret;
    }

    // - Users

    private JSONObject register() throws Exception {
        String key = UUID.randomUUID().toString();
        mUsers.put(key, Collections.synchronizedSet(new LinkedHashSet<String>()));
        return new JSONObject().put("api_key", key);
    }

    /** The key of a registered user from the X-API-Key header; 401 otherwise. */
    private String user(HttpExchange ex) throws Status {
        String key = ex.getRequestHeaders().getFirst("X-API-Key");
        if (key == null || !mUsers.containsKey(key)) throw new Status(401, "unknown api key");
        return key;
    }

    private JSONObject me(String key) throws Exception {
        String tag = key.substring(0, 8);
        return new JSONObject().put("id", "user-" + tag).put("display", "Guest " + tag)
                .put("first", "Guest").put("last", tag).put("nick", "guest-" + tag)
                .put("avatar", mBaseUrl + "/covers/player.png").put("registered", true)
                .put("active_offers", new JSONArray(new ArrayList<>(mUsers.get(key))));
    }

    /** A non-empty purchase token for a known sku adds that plan's offer to the user. */
    private JSONObject claim(String key, JSONObject request) throws Exception {
        JSONArray plans = mCatalog.getJSONObject("offer_plans").getJSONArray("plans");
        String token = request.optString("google_purchase_token");
        for (int i = 0; i < plans.length() && !token.isEmpty(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("sku").equals(request.optString("google_sku"))) {
                mUsers.get(key).add(plan.getString("offer"));
                return new JSONObject().put("offer", plan.getString("offer")).put("valid", true);
            }
        }
        return new JSONObject().put("offer", "").put("valid", false);
    }

    // - I/O

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> ret = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return ret;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            ret.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return ret;
    }

    /** A data file name from the path, with the given extension. */
    private static String file(String name, String extension) throws Status {
        if (!name.endsWith(extension)) throw new Status(404, "not found");
        return name;
    }

    private static InputStream stream(String name) throws Status {
        InputStream in = ApiServer.class.getResourceAsStream(DATA + name);
        if (in == null) throw new Status(404, "not found");
        return in;
    }

    /** A text data file with its URLs pointing at this server. */
    private String text(String name) throws IOException, Status {
        return new String(read(stream(name)), StandardCharsets.UTF_8).replace(BASE, mBaseUrl);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        return read(ex.getRequestBody());
    }

    private static void json(HttpExchange ex, JSONObject answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        String answer;
        try {
            answer = new JSONObject().put("error", message).toString();
        } catch (Exception e) {
            answer = "{}";
        }
        send(ex, code, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
