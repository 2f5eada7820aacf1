// Stand-in for the lock screen's backend (the ad platform and the reward service, in the staging host's layout that
// moo.locker.backend.Link builds on App.SERVER_URL): the notice per app, offers, skips, followed tracking links, coin
// credits, update clicks, gigs and the search catalogue, kept in memory and seeded from lockscreen.json; the seed's
// icons are drawn as PNGs.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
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


public class LockscreenServer {

    private final HttpServer server;
    private final JsonObject seed;
    /** The notice per app (the notice endpoint's "app"), seeded; a run sets another with setNotice */
    private final Map<String, String> notices = Collections.synchronizedMap(new HashMap<>());
    /** Offer ids each device (did) has skipped */
    private final Map<String, Set<String>> skipped = new HashMap<>();
    /** Each coin credit (op=ude): its form fields */
    private final List<Map<String, String>> credits = Collections.synchronizedList(new ArrayList<>());
    /** Each followed tracking link of a seeded offer: its query */
    private final List<Map<String, String>> tracked = Collections.synchronizedList(new ArrayList<>());
    /** Each click on an update prompt's button (op=click): its query, ty naming the button */
    private final List<Map<String, String>> updateClicks = Collections.synchronizedList(new ArrayList<>());
    /** Installed apps opened from the lock-screen search */
    private final List<Map<String, String>> searchLog = Collections.synchronizedList(new ArrayList<>());
    /** Every request: path, query and form fields, and the App-Key header */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private LockscreenServer() throws IOException {
        try (InputStream in = LockscreenServer.class.getResourceAsStream("lockscreen.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> notice : seed.getAsJsonObject("notices").entrySet()) {
            notices.put(notice.getKey(), notice.getValue().toString());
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

    public List<Map<String, String>> tracked() {
        return new ArrayList<>(tracked);
    }

    public List<Map<String, String>> updateClicks() {
        return new ArrayList<>(updateClicks);
    }

    public List<Map<String, String>> searchLog() {
        return new ArrayList<>(searchLog);
    }

    /** The notice as the server sends it for the given app (the notice endpoint's "app") */
    public String notice(String app) {
        return notices.get(app);
    }

    /** The backend's side: from now on the app's notice is this JSON (null: none, answered 404) */
    public void setNotice(String app, String notice) {
        notices.put(app, notice);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StubHttp.form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                params.putAll(StubHttp.form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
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
                StubHttp.sendJson(ex, notice == null ? 404 : 200, notice == null ? "{}" : notice);
            } else if (path.equals("/ad-platform/") && act.equals("get_ad")) {
                StubHttp.sendJson(ex, 200, ads(params));
            } else if (path.equals("/ad-platform/") && act.equals("profile") && op.equals("skip_ad")) {
                synchronized (skipped) {
                    skipped.computeIfAbsent(params.get("did"), k -> new HashSet<>()).add(params.get("aid"));
                }
                StubHttp.sendJson(ex, 200, StubHttp.response(true, "skipped " + params.get("aid")));
            } else if (path.equals("/ad-platform/") && act.equals("profile") && op.equals("ude")) {
                credits.add(params);
                StubHttp.sendJson(ex, 200, StubHttp.response(true, "+" + params.get("ulc")));
            } else if (path.equals("/reward-service/tasks/") && op.equals("lockscreen_gig")) {
                StubHttp.sendJson(ex, 200, gigs(params));
            } else if (path.equals("/reward-service/lockscreen_search/") && op.equals("get_search_list")) {
                StubHttp.sendJson(ex, 200, StubHttp.withHost(url(), new String[]{"icon", "url"}, seed.getAsJsonArray("search")).toString());
            } else if (path.equals("/reward-service/lockscreen_search/") && "installed".equals(params.get("ty"))) {
                searchLog.add(params);
                StubHttp.sendJson(ex, 200, StubHttp.response(true, "logged " + params.get("q")));
            } else if (path.equals("/reward-service/update/") && op.equals("click")) {
                updateClicks.add(params);
                StubHttp.sendJson(ex, 200, StubHttp.response(true, "click on the " + params.get("ty") + " link"));
            } else if (path.equals("/track/")) {
                track(ex, params);
            } else if (path.startsWith("/img/") && icons().contains(path)) {
                sendIcon(ex, path);
            } else {
                StubHttp.sendJson(ex, 404, StubHttp.response(false, "no " + path + " act=" + act + " op=" + op));
            }
        } catch (RuntimeException e) {
            StubHttp.sendJson(ex, 500, StubHttp.response(false, String.valueOf(e)));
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

    /** A seeded offer's tracking link (sid and aid) is recorded and answered 200 with no body; any other is 404 */
    private void track(HttpExchange ex, Map<String, String> params) throws IOException {
        String link = "/track/?sid=" + params.get("sid") + "&aid=" + params.get("aid");
        boolean known = false;
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            known |= link.equals(e.getAsJsonObject().get("tracking").getAsString());
        }
        if (known) {
            tracked.add(params);
        }
        ex.sendResponseHeaders(known ? 200 : 404, -1);
        ex.close();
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
        for (JsonElement e : StubHttp.withHost(url(), new String[]{"icon", "url"}, list)) {
            if (!skips.contains(e.getAsJsonObject().get("id").getAsString())) {
                return e;
            }
        }
        return null;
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
        StubHttp.send(ex, 200, "image/png", StubHttp.png(path, 64));
    }
}
