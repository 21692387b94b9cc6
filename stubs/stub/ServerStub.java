/*
 * Stand-in for the SDK's ad server, which can't be had here. A small HTTP server on 127.0.0.1 that
 * answers every request the SDK makes. Its answers are computed from the request, from what an
 * app's owner would set on the service (settings.json beside this file, which a test may change
 * through `settings`) and from the state it keeps per user. Calls that are not signed with the
 * app's secret get 401.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one local HTTP server that logs every call in calls and answers it from settings and from
 * per-uid User state, which user creates on first sight with start_points. Resource zip, image, ad
 * page, action and buy paths are answered without a signature. Every other path must pass signed
 * before route builds its answer, which is JSON with status 0 unless a branch sets an error code.
 */
public class ServerStub {

    /** One request as it arrived: its path and decoded query parameters. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    /** What the server keeps for one user, known by the uid the SDK sends. */
    public static class User {
        public String noahId;
        public String guid;
        public int points;
        public final Set<String> commits = new HashSet<String>();
        public final List<String> goods = new ArrayList<String>();
        public final Map<String, String> device = new HashMap<String, String>();
        public String confirmed;
        int nextAd;
    }

    public JSONObject settings;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    public final Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());
    private final HttpServer server;
    private final String base;
    private int lastNoahId = 0;

    public ServerStub(int port) throws IOException {
        settings = loadSettings();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static JSONObject loadSettings() throws IOException {
        try {
            return new JSONObject(new String(read("settings.json"), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls made to one path, oldest first. */
    public List<Call> calls(String path) {
        List<Call> found = new ArrayList<Call>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.path.equals(path)) found.add(c);
            }
        }
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        calls.add(new Call(path, q));
        try {
            route(ex, path, q);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String[] part = path.split("/", 3);
        String name = part.length > 2 ? part[2] : "";
        // Files that the SDK fetches by URL as the server gave it, unsigned.
        if (path.equals("/resource/resource.zip")) {
            byte[] zip = resourceZip();
            // With "chunked" set, the zip goes out without a length, as a streaming server sends it.
            ex.sendResponseHeaders(200, settings.optBoolean("chunked") ? 0 : zip.length);
            ex.getResponseBody().write(zip);
            ex.close();
            return;
        } else if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", read("art/" + name));
            return;
        } else if (path.startsWith("/html/")) {
            html(ex, "<html><body style='margin:0;background:#00695c;color:#fff'>"
                    + ad(name).getString("info_text") + "</body></html>");
            return;
        } else if (path.startsWith("/action/")) {
            html(ex, "<html><body>counted</body></html>");
            return;
        } else if (path.equals("/shop/buy")) {
            buy(ex, q);
            return;
        }
        if (!signed(path, q)) {
            send(ex, 401, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        User user = user(q.get("uid"));
        JSONObject out = new JSONObject().put("status", 0);
        JSONObject connect = settings.getJSONObject("connect");
        switch (path) {
        case "/connect/status":
            out.put("debug_mode", "true".equals(q.get("debug_mode")));
            out.put("host_url", base);
            out.put("old_id_request", settings.getBoolean("old_id_request"));
            break;
        case "/connect/checkdevice":
            out.put("support_flag", has(settings.getJSONArray("support_sdk"), q.get("support_sdk")) ? "true" : "false");
            out.put("resource_version", settings.getString("resource_version"));
            out.put("resource_url", base + "/resource");
            copy(settings.optJSONObject("adid_popup"), out);
            break;
        case "/connect":
            if ("".equals(q.get("adid"))) {
                out.put("status", 1).put("errors", new JSONArray().put(new JSONObject()
                        .put("code", 2001).put("message", "No advertising ID was sent.")));
                break;
            }
            if ("0".equals(q.get("noahid")) || !q.get("noahid").equals(user.noahId)) {
                user.noahId = String.valueOf(++lastNoahId);
            }
            copy(connect, out);
            out.put("noah_id", user.noahId);
            out.put("check_token", Integer.toHexString((user.noahId + settings.getString("secret")).hashCode()));
            break;
        case "/connect/setdevice":
            user.device.putAll(q);
            break;
        case "/connect/adidpopup":
            break;
        case "/connect/setguid":
            user.guid = q.get("guid");
            break;
        case "/connect/delete":
            users.remove(q.get("uid"));
            break;
        case "/connect/commit":
            out.put("commit_over", user.commits.add(q.get("action_id")) ? "false" : "true");
            break;
        case "/banner/getbanner":
            List<JSONObject> fit = new ArrayList<JSONObject>();
            JSONArray ads = settings.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                if (has(ads.getJSONObject(i).getJSONArray("sizes"), q.get("size"))) {
                    fit.add(ads.getJSONObject(i));
                }
            }
            if (fit.isEmpty()) {
                out.put("status", 1).put("errors", new JSONArray().put(new JSONObject()
                        .put("code", 3001).put("message", "No ad fits size " + q.get("size"))));
                break;
            }
            JSONObject next = fit.get(user.nextAd++ % fit.size());
            banner(next, out).put("display_time", next.getString("display_time"));
            break;
        case "/banner/getbannerwall":
            JSONArray all = settings.getJSONArray("ads");
            int from = q.containsKey("cursor") ? Integer.parseInt(q.get("cursor")) : 0;
            int to = Math.min(all.length(), from + settings.getInt("wall_page_size"));
            JSONArray page = new JSONArray();
            for (int i = from; i < to; i++) {
                page.put(banner(all.getJSONObject(i), new JSONObject()));
            }
            out.put("banners", page).put("next_cursor", to < all.length() ? to : 0);
            break;
        case "/offer/showoffer":
            html(ex, "<html><body><h1>Earn " + connect.getString("currency_name") + "</h1>"
                    + "<p>uid " + q.get("uid") + " tag " + q.get("tracking_tag") + "</p>"
                    + "<a href='open-browser:?url=" + enc("https://www.example.com/offer") + "'>Offer</a>"
                    + "<a href='market://details?id=com.example.puzzle'>Install</a>"
                    + "<a href='mailto:support@example.com'>Help</a>"
                    + "<a href='close-webview:'>Close</a></body></html>");
            return;
        case "/shop/showitems":
            StringBuilder items = new StringBuilder("<html><body><h1>Shop</h1>");
            JSONArray goods = settings.getJSONArray("goods");
            for (int i = 0; i < goods.length(); i++) {
                JSONObject g = goods.getJSONObject(i);
                items.append("<a href='").append(base).append("/shop/buy?uid=").append(enc(q.get("uid")))
                        .append("&goods_id=").append(g.getString("id")).append("'>").append(g.getString("name"))
                        .append(" ").append(g.getInt("price")).append("</a>");
            }
            html(ex, items.append("</body></html>").toString());
            return;
        case "/confirm":
            user.confirmed = q.get("dialog_id") + ":" + q.get("dialog_ver") + ":" + q.get("user_selected");
            break;
        case "/review":
            JSONObject review = settings.getJSONObject("review");
            copy(review, out);
            out.remove("icon");
            out.put("image_url", base + "/img/" + review.getString("icon") + ".png");
            out.put("action_url", base + "/action/review");
            break;
        case "/points/getpoints":
            out.put("balance", user.points);
            break;
        case "/points/spend":
            int amount = Integer.parseInt(q.get("amount"));
            if (amount > user.points) {
                send(ex, 400, "application/json", out.put("balance", user.points).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            user.points -= amount;
            out.put("balance", user.points);
            break;
        case "/shop/getpurchased":
            JSONArray bought = new JSONArray();
            for (String id : user.goods) bought.put(new JSONObject().put("goods_id", id));
            out.put("user_goods", bought);
            break;
        default:
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A buy link of the shop page: pays with points and keeps the goods. */
    private void buy(HttpExchange ex, Map<String, String> q) throws Exception {
        User user = user(q.get("uid"));
        JSONArray goods = settings.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            if (g.getString("id").equals(q.get("goods_id")) && user.points >= g.getInt("price")) {
                user.points -= g.getInt("price");
                user.goods.add(g.getString("id"));
                html(ex, "<html><body>Bought " + g.getString("name") + "</body></html>");
                return;
            }
        }
        send(ex, 400, "text/html", "<html><body>Not bought</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject banner(JSONObject ad, JSONObject out) throws Exception {
        String id = ad.getString("id");
        out.put("display_type", ad.getString("display_type"));
        out.put("link_url", ad.getString("link_url"));
        out.put("action_url", base + "/action/" + id);
        out.put("info_text", ad.getString("info_text"));
        out.put("image_url", "3".equals(ad.getString("display_type"))
                ? base + "/html/" + id : base + "/img/" + ad.getString("image") + ".png");
        return out;
    }

    private JSONObject ad(String id) throws Exception {
        JSONArray ads = settings.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("id").equals(id)) return ads.getJSONObject(i);
        }
        throw new IllegalArgumentException("no ad " + id);
    }

    private User user(String uid) throws Exception {
        synchronized (users) {
            User user = users.get(uid);
            if (user == null) {
                user = new User();
                user.points = settings.getInt("start_points");
                users.put(uid, user);
            }
            return user;
        }
    }

    /** Rebuilds the OAuth 1.0 signature of a call with the app's secret. */
    private boolean signed(String path, Map<String, String> q) throws Exception {
        // Unlike an OAuth 1.0 server, this check ignores oauth_timestamp and oauth_nonce and
        // always puts GET in the base string. It leaves keys unencoded, and it encodes values with
        // URLEncoder, which leaves '*' as it is and turns '~' into %7E, where RFC 5849 does the
        // reverse. Keys come out sorted only because parse fills a TreeMap, and a repeated key
        // keeps just its last value.
        String signature = q.get("oauth_signature");
        if (signature == null || !settings.getString("app_id").equals(q.get("oauth_consumer_key"))) return false;
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (e.getKey().equals("oauth_signature")) continue;
            params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(enc(e.getValue()));
        }
        String text = "GET&" + enc(base + path) + "&" + enc(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((settings.getString("secret") + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    /** The resource zip: the images first, then the texts; no directory entries. */
    private byte[] resourceZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        JSONArray images = settings.getJSONArray("resource_images");
        for (int i = 0; i < images.length(); i++) {
            entry(zip, images.getString(i) + ".png", read("art/" + images.getString(i) + ".png"));
        }
        entry(zip, "agreement.txt", settings.getString("agreement").getBytes(StandardCharsets.UTF_8));
        entry(zip, "error.html", settings.getString("error_html").getBytes(StandardCharsets.UTF_8));
        entry(zip, "lang.txt", settings.getJSONObject("lang").toString().getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static boolean has(JSONArray list, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(value)) return true;
        }
        return false;
    }

    private static void copy(JSONObject from, JSONObject to) throws Exception {
        if (from == null) return;
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext();) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static byte[] read(String name) throws IOException {
        InputStream in = ServerStub.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> q = new TreeMap<String, String>();
        if (query == null) return q;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The SDK's encoding: URL encoding with %20 for a space. */
    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
