// Stand-in for the ad network's server behind the com.torvito SDK (an ad service): it serves an ad
// of the type that the seeded space id carries, with its images, and records install tracking.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;


public class AdNetworkServer {

    private final HttpServer server;
    private final Properties spaces = new Properties();
    private final List<Map<String, String>> installs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<>());

    private AdNetworkServer() throws IOException {
        try (InputStream in = AdNetworkServer.class.getResourceAsStream("adnetwork.properties")) {
            spaces.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1 */
    public static AdNetworkServer start() throws IOException {
        AdNetworkServer s = new AdNetworkServer();
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each tracked install: the request's Cookie, App-Key and App-Hash headers and its form fields */
    public List<Map<String, String>> installs() {
        return new ArrayList<>(installs);
    }

    /** Each followed tracking link: its query */
    public List<Map<String, String>> clicks() {
        return new ArrayList<>(clicks);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StubHttp.form(ex.getRequestURI().getRawQuery());
        String act = query.getOrDefault("act", path.replaceAll("^/|/$", ""));
        try {
            if (act.equals("get_ad")) {
                getAd(ex, query);
            } else if (act.equals("track_install")) {
                trackInstall(ex);
            } else if (path.startsWith("/img/")) {
                image(ex, path.substring(5));
            } else if (act.equals("click")) {
                clicks.add(query);
                send(ex, 200, "text/html", "<html><body>" + query.get("app") + "</body></html>");
            } else {
                send(ex, 404, "text/plain", "no such page: " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void getAd(HttpExchange ex, Map<String, String> q) throws IOException {
        String sid = q.get("sid");
        if (sid == null || sid.isEmpty()) {
            send(ex, 400, "text/plain", "sid is required");
            return;
        }
        String type = spaces.getProperty("space." + sid + ".type");
        if (type == null) {
            // no ad for this space: a reply without ad_type, which the SDK takes as no fill
            send(ex, 200, "application/json", "{\"sid\":" + json(sid) + ",\"error\":\"no fill\"}");
            return;
        }
        String app = spaces.getProperty("space." + sid + ".app", "App " + sid);
        String base = url();
        String tracking = base + "/click?sid=" + sid + "&app=" + app.replace(' ', '+')
                + "&did=" + q.getOrDefault("did", "");
        String ads = "<html><body style=\"margin:0\"><a href=\"" + tracking + "\"><img src=\"" + base + "/img/ad_"
                + sid + ".png\" alt=\"" + app + "\"/></a><a href=\"javascript:void(0)\">close</a></body></html>";
        StringBuilder body = new StringBuilder("{");
        body.append("\"sid\":").append(json(sid)).append(',');
        body.append("\"ad_type\":").append(json(type)).append(',');
        body.append("\"app_name\":").append(json(app)).append(',');
        body.append("\"tracking_link\":").append(json(tracking)).append(',');
        if (type.equals("2")) {
            // the pop-up shows the app's icon while it is collapsed
            body.append("\"app_icon_view\":").append(json(base + "/img/icon_" + sid + ".png")).append(',');
        }
        body.append("\"ads\":").append(json(ads)).append('}');
        send(ex, 200, "application/json", body.toString());
    }

    private void trackInstall(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        String appKey = ex.getRequestHeaders().getFirst("App-Key");
        if (appKey == null || appKey.isEmpty()) {
            send(ex, 403, "text/plain", "App-Key is required");
            return;
        }
        Map<String, String> install = new LinkedHashMap<>();
        install.put("Cookie", ex.getRequestHeaders().getFirst("Cookie"));
        install.put("App-Key", appKey);
        install.put("App-Hash", ex.getRequestHeaders().getFirst("App-Hash"));
        install.putAll(StubHttp.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        installs.add(install);
        long sameKey = installs().stream().filter(i -> appKey.equals(i.get("App-Key"))).count();
        send(ex, 200, "application/json", "{\"tracked\":true,\"installs\":" + sameKey + "}");
    }

    /** A plain square in a colour of its own for each name */
    private void image(HttpExchange ex, String name) throws IOException {
        StubHttp.send(ex, 200, "image/png", StubHttp.png(name, 48));
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        StubHttp.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
