// Stand-in for the app's rewards backend (the ads API and the rewards service, in the staging host's layout that
// torvito.backend.Link builds on Config.serverUrl): the notice, register/login/logout, the invite and top-tier checks
// and the member profile, with members and sessions kept in memory and seeded from rewards.json.
package stubserver;

import com.google.gson.Gson;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RewardsServer {

    /** One member: the seed's fields, then what register and the app's calls change */
    public static class Member {
        public int id;
        public String name;
        public String email;
        public String facebookId;
        public String phone;
        public String udid;
        public int coin;
        public int gems;
        public boolean vip;
        public String inviteCode;
        public Integer referrer;
        public String geo;
        public long joined;
        public String banned;
        public boolean synevik;
    }

    private static final String SESSION_COOKIE = "rsid";

    private final HttpServer server;
    private final JsonObject seed;
    private final JsonObject settings;
    private final List<Member> members = Collections.synchronizedList(new ArrayList<>());
    /** Session cookie value -> member id */
    private final Map<String, Integer> sessions = Collections.synchronizedMap(new HashMap<>());
    /** Every request: path, query and form (or JSON) fields, and the App-Key header */
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private RewardsServer() throws IOException {
        try (InputStream in = RewardsServer.class.getResourceAsStream("rewards.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        settings = seed.getAsJsonObject("settings");
        for (JsonElement e : seed.getAsJsonArray("members")) {
            members.add(new Gson().fromJson(seedMember(e.getAsJsonObject()), Member.class));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** The seed's snake_case names as Member's fields */
    private static JsonObject seedMember(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.add("facebookId", o.remove("facebook_id"));
        o.add("inviteCode", o.remove("invite_code"));
        o.add("vip", o.remove("is_vip"));
        return o;
    }

    /** Starts a server on a free port of 127.0.0.1 */
    public static RewardsServer start() throws IOException {
        RewardsServer s = new RewardsServer();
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

    public List<Member> members() {
        return new ArrayList<>(members);
    }

    public Member member(int id) {
        synchronized (members) {
            for (Member m : members) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = StubHttp.form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/json")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
            } else {
                params.putAll(StubHttp.form(body));
            }
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> logged = new LinkedHashMap<>(params);
        logged.put("path", path);
        logged.put("App-Key", String.valueOf(ex.getRequestHeaders().getFirst("App-Key")));
        requests.add(logged);
        String session = cookie(ex, SESSION_COOKIE);
        try {
            String act = params.getOrDefault("act", "");
            String op = params.getOrDefault("op", "");
            boolean api = path.equals("/ads/") || path.equals("/rewards/");
            if (path.equals("/rewards/notice/")) {
                JsonObject notice = notice(params);
                StubHttp.sendJson(ex, notice == null ? 404 : 200, notice == null ? StubHttp.response(false, "no app " + params.get("app")) : notice.toString());
            } else if (api && act.equals("register") && op.equals("cr")) {
                StubHttp.sendJson(ex, 200, login(ex, params));
            } else if (path.equals("/ads/") && act.equals("register") && op.equals("reg")) {
                StubHttp.sendJson(ex, 200, register(params));
            } else if (api && act.equals("register") && op.equals("lo")) {
                Integer ended = session == null ? null : sessions.remove(session);
                StubHttp.sendJson(ex, 200, StubHttp.response(true, ended == null ? "no session" : "logged out " + ended));
            } else if (path.equals("/ads/") && act.equals("register") && op.equals("civ")) {
                Member inviter = byInviteCode(params.get("ivc"));
                StubHttp.sendJson(ex, 200, StubHttp.response(inviter != null && inviter.banned == null,
                        inviter != null && inviter.banned == null ? "Invited by " + inviter.name : "Invitation code " + params.get("ivc") + " is not valid."));
            } else if (path.equals("/ads/") && act.equals("register") && op.equals("cig")) {
                boolean top = contains(settings.getAsJsonArray("top_tier"), params.get("cc"));
                StubHttp.sendJson(ex, 200, StubHttp.response(top, params.get("cc") + (top ? " is" : " is not") + " a top-tier country"));
            } else if (path.equals("/ads/") && act.equals("profile") && op.equals("gui")) {
                StubHttp.sendJson(ex, 200, profile(session == null ? null : sessions.get(session), params));
            } else {
                StubHttp.sendJson(ex, 404, StubHttp.response(false, "no " + path + " act=" + act + " op=" + op));
            }
        } catch (RuntimeException e) {
            StubHttp.sendJson(ex, 500, StubHttp.response(false, String.valueOf(e)));
        }
    }

    /** The app's notice, with what the request tells: its store listing and whether it runs the live version */
    private JsonObject notice(Map<String, String> params) {
        JsonElement seeded = seed.getAsJsonObject("notices").get(params.get("app"));
        if (seeded == null) {
            return null;
        }
        JsonObject notice = seeded.getAsJsonObject().deepCopy();
        notice.addProperty("app", params.get("app"));
        notice.addProperty("in_store", "1".equals(params.get("app_in_store")));
        if (notice.has("update")) {
            notice.addProperty("update", url() + notice.get("update").getAsString());
        }
        if (notice.has("community") && notice.getAsJsonObject("community").has("blog")) {
            notice.getAsJsonObject("community").addProperty("blog", url() + notice.getAsJsonObject("community").get("blog").getAsString());
        }
        return notice;
    }

    /** The member the sign-in names (Facebook id or phone number); a known, unbanned member gets a session */
    private String login(HttpExchange ex, Map<String, String> params) {
        Member m = bySignIn(params.get("sty"), params.get("sid"), params.get("phn"));
        JsonObject r = new JsonObject();
        if (m == null) {
            r.addProperty("success", false);
            r.add("reason", reason("No member signs in with this account."));
        } else if (m.banned != null) {
            r.addProperty("success", false);
            r.addProperty("banned", true);
            r.add("reason", reason(m.banned));
        } else {
            r.addProperty("success", true);
            r.addProperty("id", m.id);
            r.addProperty("prompt_email", m.email == null || m.email.isEmpty());
            String token = UUID.randomUUID().toString();
            sessions.put(token, m.id);
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        }
        return r.toString();
    }

    /** A new member from the sign-in ("fb": sid, "ak": phn), refused when that sign-in already has one */
    private String register(Map<String, String> params) {
        boolean phone = "ak".equals(params.get("rt"));
        String sid = params.get("sid");
        String phn = params.get("phn");
        JsonObject r = new JsonObject();
        if (phone ? isEmpty(phn) : isEmpty(sid)) {
            r.addProperty("success", false);
            r.add("reason", reason(phone ? "A phone number is needed." : "A Facebook account is needed."));
            return r.toString();
        }
        if (bySignIn(phone ? "accountkit" : "facebook", sid, phn) != null) {
            r.addProperty("success", false);
            r.add("reason", reason("This account is already registered."));
            return r.toString();
        }
        Member inviter = null;
        if (!isEmpty(params.get("ivc"))) {
            inviter = byInviteCode(params.get("ivc"));
            if (inviter == null) {
                r.addProperty("success", false);
                r.add("reason", reason("Invitation code " + params.get("ivc") + " is not valid."));
                return r.toString();
            }
        }
        Member m = new Member();
        synchronized (members) {
            int max = 0;
            for (Member each : members) {
                max = Math.max(max, each.id);
            }
            m.id = max + 1;
            m.name = params.getOrDefault("nm", "");
            m.email = params.get("em");
            m.facebookId = phone ? null : sid;
            m.phone = phone ? phn : null;
            m.udid = params.get("udid");
            m.coin = settings.get("signup_coin").getAsInt();
            m.inviteCode = (m.name.replaceAll("[^A-Za-z]", "") + "XXX").substring(0, 3).toUpperCase(Locale.ROOT) + m.id;
            m.joined = System.currentTimeMillis() / 1000;
            if (inviter != null) {
                m.referrer = inviter.id;
                inviter.coin += settings.get("referral_coin").getAsInt();
            }
            members.add(m);
        }
        r.addProperty("success", true);
        r.addProperty("id", m.id);
        return r.toString();
    }

    /** The session's member as the profile screen reads it; no session (or a banned member) gets success false */
    private String profile(Integer memberId, Map<String, String> params) {
        Member m = memberId == null ? null : member(memberId);
        if (m == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        if (m.banned != null) {
            return StubHttp.response(false, m.banned);
        }
        NumberFormat uk = NumberFormat.getNumberInstance(Locale.UK);
        int invited = 0;
        synchronized (members) {
            for (Member each : members) {
                if (Integer.valueOf(m.id).equals(each.referrer)) {
                    invited++;
                }
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("uid", m.id);
        p.addProperty("u_name", m.name);
        p.addProperty("u_mail", m.email);
        p.addProperty("coin", uk.format(m.coin));
        p.addProperty("gems", String.valueOf(m.gems));
        p.addProperty("is_vip", m.vip);
        p.addProperty("invite_code", m.inviteCode);
        p.addProperty("invite_url", url() + "/i/" + m.inviteCode);
        p.addProperty("invited_coin", uk.format((long) invited * settings.get("referral_coin").getAsInt()));
        p.addProperty("default_referrer_coin", uk.format(settings.get("default_referrer_coin").getAsInt()));
        p.addProperty("enable_referral_sdk", m.coin >= settings.get("default_referrer_coin").getAsInt() ? 1 : 0);
        p.addProperty("geo", m.geo != null ? m.geo : params.getOrDefault("ct", ""));
        p.addProperty("joined", m.joined);
        p.addProperty("synevik", m.synevik);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("profile", p);
        return r.toString();
    }

    private Member bySignIn(String sty, String sid, String phn) {
        synchronized (members) {
            for (Member m : members) {
                if ("facebook".equals(sty) && !isEmpty(sid) && sid.equals(m.facebookId)) {
                    return m;
                }
                if ("accountkit".equals(sty) && !isEmpty(phn) && phn.equals(m.phone)) {
                    return m;
                }
            }
        }
        return null;
    }

    private Member byInviteCode(String code) {
        synchronized (members) {
            for (Member m : members) {
                if (m.inviteCode != null && m.inviteCode.equalsIgnoreCase(code)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean contains(JsonArray list, String value) {
        for (JsonElement e : list) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject reason(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("em", message);
        return o;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }
}
