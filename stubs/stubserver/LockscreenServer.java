// Stand-in for the lock screen's backend (the ad platform and the reward service, in the staging host's layout that
// moo.locker.backend.Link builds on App.SERVER_URL): notice, offers, skips, coin credits, gigs and the search catalogue,
// kept in memory and seeded from lockscreen.json; the seed's icons are drawn as PNGs.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class LockscreenServer {

    private final HttpServer server;
    private final JsonObject seed;
    /** Offer ids each device (did) has skipped */
    private final Map<String, Set<String>> skipped = new HashMap<>();
    /** Each coin credit (op=ude): its form fields */
    private final List<Map<String, String>> credits = Collections.synchronizedList(new ArrayList<>());
    /** Installed apps opened from the lock-screen search */
    private final List<Map<String, String>> searchLog = Collections.synchronizedList(new ArrayList<>());
    /** Every request: path, query and form fields, and the App-Key header */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private LockscreenServer() throws IOException {
        try (InputStream in = LockscreenServer.class.getResourceAsStream("lockscreen.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 */
    public static LockscreenServer start() throws IOException {
        LockscreenServer s = new LockscreenServer();
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public List<Map<String, String>> credits() {
        return new ArrayList<>(credits);
    }

    public List<Map<String, String>> searchLog() {
        return new ArrayList<>(searchLog);
    }

    /** The notice as the server sends it for the given app (the notice endpoint's "app") */
    public String notice(String app) {
        JsonElement notice = seed.getAsJsonObject("notices").get(app);
        return notice == null ? null : notice.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> logged = new LinkedHashMap<>(params);
        logged.put("path", path);
        logged.put("App-Key", String.valueOf(ex.getRequestHeaders().getFirst("App-Key")));
        requests.add(logged);
        try {
            String act = params.getOrDefault("act", "");
            String op = params.getOrDefault("op", "");
            if (path.equals("/reward-service/notice/")) {
                String notice = notice(params.get("app"));
                send(ex, notice == null ? 404 : 200, notice == null ? "{}" : notice);
            } else if (path.equals("/ad-platform/") && act.equals("get_ad")) {
                send(ex, 200, ads(params));
            } else if (path.equals("/ad-platform/") && act.equals("profile") && op.equals("skip_ad")) {
                synchronized (skipped) {
                    skipped.computeIfAbsent(params.get("did"), k -> new HashSet<>()).add(params.get("aid"));
                }
                send(ex, 200, response(true, "skipped " + params.get("aid")));
            } else if (path.equals("/ad-platform/") && act.equals("profile") && op.equals("ude")) {
                credits.add(params);
                send(ex, 200, response(true, "+" + params.get("ulc")));
            } else if (path.equals("/reward-service/tasks/") && op.equals("lockscreen_gig")) {
                send(ex, 200, gigs(params));
            } else if (path.equals("/reward-service/lockscreen_search/") && op.equals("get_search_list")) {
                send(ex, 200, withHost(seed.getAsJsonArray("search")).toString());
            } else if (path.equals("/reward-service/lockscreen_search/") && "installed".equals(params.get("ty"))) {
                searchLog.add(params);
                send(ex, 200, response(true, "logged " + params.get("q")));
            } else if (path.startsWith("/img/") && icons().contains(path)) {
                sendIcon(ex, path);
            } else {
                send(ex, 404, response(false, "no " + path + " act=" + act + " op=" + op));
            }
        } catch (RuntimeException e) {
            send(ex, 500, response(false, String.valueOf(e)));
        }
    }

    /** Offers the device has not skipped and whose app it does not have (fkw: Base64 of its launcher packages) */
    private String ads(Map<String, String> params) {
        Set<String> installed = new HashSet<>();
        String fkw = params.get("fkw");
        if (fkw != null && !fkw.isEmpty()) {
            installed.addAll(Arrays.asList(new String(Base64.getDecoder().decode(fkw), StandardCharsets.UTF_8).split(",")));
        }
        Set<String> skips;
        synchronized (skipped) {
            skips = new HashSet<>(skipped.getOrDefault(params.get("udid"), Collections.emptySet()));
        }
        int max = Integer.parseInt(params.getOrDefault("ads", "1"));
        JsonArray ads = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            if (ads.size() < max && !skips.contains(offer.get("ad_id").getAsString())
                    && !installed.contains(offer.get("app_id").getAsString())) {
                JsonObject ad = offer.deepCopy();
                ad.addProperty("icon", url() + offer.get("icon").getAsString());
                ad.addProperty("tracking_link", url() + offer.get("tracking").getAsString() + "&did=" + params.get("udid"));
                ad.remove("tracking");
                ads.add(ad);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", ads.size() + " ads");
        r.addProperty("no_offer", ads.size() == 0);
        r.addProperty("reason", ads.size() == 0 ? "no offer left for " + params.get("udid") : "");
        r.add("ads", ads);
        return r.toString();
    }

    /** The first featured gig and gig category that the request's skip lists leave */
    private String gigs(Map<String, String> params) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        JsonObject gigs = seed.getAsJsonObject("gigs");
        r.add("featured_gigs", firstNotSkipped(gigs.getAsJsonArray("featured"), params.get("skip_gid")));
        r.add("gig_category", firstNotSkipped(gigs.getAsJsonArray("category"), params.get("skip_cid")));
        return r.toString();
    }

    private JsonElement firstNotSkipped(JsonArray list, String skipIds) {
        Set<String> skips = new HashSet<>(Arrays.asList(skipIds == null ? new String[0] : skipIds.split(",")));
        for (JsonElement e : withHost(list)) {
            if (!skips.contains(e.getAsJsonObject().get("id").getAsString())) {
                return e;
            }
        }
        return null;
    }

    /** The list with its relative "icon" and "url" made absolute on this server */
    private JsonArray withHost(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (String key : new String[]{"icon", "url"}) {
                if (o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsString().startsWith("/")) {
                    o.addProperty(key, url() + o.get(key).getAsString());
                }
            }
            out.add(o);
        }
        return out;
    }

    /** The "icon" paths of the seed's offers, gigs and search entries */
    private Set<String> icons() {
        Set<String> icons = new HashSet<>();
        JsonObject gigs = seed.getAsJsonObject("gigs");
        for (JsonArray list : new JsonArray[]{seed.getAsJsonArray("offers"), gigs.getAsJsonArray("featured"),
                gigs.getAsJsonArray("category"), seed.getAsJsonArray("search")}) {
            for (JsonElement e : list) {
                JsonElement icon = e.getAsJsonObject().get("icon");
                if (icon != null && icon.isJsonPrimitive()) {
                    icons.add(icon.getAsString());
                }
            }
        }
        return icons;
    }

    /** A 64x64 PNG of one colour, taken from the icon's path */
    private static void sendIcon(HttpExchange ex, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static String response(boolean success, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("message", message);
        return new Gson().toJson(r);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(key, value);
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
