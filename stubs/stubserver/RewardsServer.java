// Stand-in for the app's rewards backend (the ads API and the rewards service, in the staging host's layout that
// torvito.backend.Link builds on Config.serverUrl): the notice and its update files, register/login/logout, the invite
// and top-tier checks, the member profile with its daily gem and install reward, the offers and their tracking links,
// affiliates, install steps, install/open/skip reports and the offer history (retention days, unqualified offers' gems),
// the double-coin promotion, the reward videos and auto-redirect pages (the task service), the web pages and the Play
// purchase check, with members, sessions and notices kept in memory and seeded from rewards.json.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import torvito.core.MCrypt;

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
        /** Offer (ad) ids whose tracking link the member followed */
        public Set<String> clicked = new HashSet<>();
        /** Offer id -> when its install was reported */
        public Map<String, Long> installed = new HashMap<>();
        /** Installed offers opened afterwards: the task done, their coins credited */
        public Set<String> completed = new HashSet<>();
        /** Installed offers whose postback can no longer come (the app left the device) */
        public Set<String> unqualified = new HashSet<>();
        public Set<String> skipped = new HashSet<>();
        /** Retention offer id -> the days since its install on which an open was counted */
        public Map<String, Set<Long>> openedDays = new HashMap<>();
        /** Unqualified offers whose gem (gem_url) was claimed */
        public Set<String> gemClaimed = new HashSet<>();
        /** When the member started the double-coin promotion (0: not yet), and the extra coins it credited */
        public long doubleCoinStarted;
        public int doubleCoinExtra;
        /** Reward video or page (gid) -> what the member did with it: "watched", "skipped" or "broken <sid>" */
        public Map<String, String> tasksDone = new LinkedHashMap<>();
        /** Reward video or page (gid) -> when it was last served (ts, in seconds): its watched report is signed with it */
        public Map<String, Integer> tasksServed = new HashMap<>();
        /** The Play orders whose purchase (op=pay) was taken */
        public Set<String> orders = new HashSet<>();
        public long lastFreeGem;
        /** The app versions the install reward was paid for */
        public Set<String> rewardedVersions = new HashSet<>();
        public boolean synevik;
    }

    private static final String SESSION_COOKIE = "rsid";
    /** The install, open, skip and uninstall reports of InstalledBackend */
    private static final Set<String> REPORTS = new HashSet<>(Arrays.asList("post_new_install_data", "open_ad", "skip_ad", "delete_installed_ad"));

    private final HttpServer server;
    private final JsonObject seed;
    private final JsonObject settings;
    /** The seed's web part: the pages' titles, the products a page sells, the referral gems */
    private final JsonObject web;
    /** The notice of each app, as a run has set it */
    private final Map<String, JsonObject> notices = Collections.synchronizedMap(new HashMap<>());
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
        web = seed.getAsJsonObject("web");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("notices").entrySet()) {
            notices.put(e.getKey(), e.getValue().getAsJsonObject());
        }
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

    /** The app's notice as the server now holds it (a copy), or null */
    public JsonObject notice(String app) {
        JsonObject notice = notices.get(app);
        return notice == null ? null : notice.deepCopy();
    }

    /** The notice the server answers for the app from now on, e.g. with a newer version to update to */
    public void setNotice(String app, JsonObject notice) {
        notices.put(app, notice.deepCopy());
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
        Member m = session == null || sessions.get(session) == null ? null : member(sessions.get(session));
        JsonObject appNotice = noticeByKey(String.valueOf(ex.getRequestHeaders().getFirst("App-Key")));
        try {
            String act = params.getOrDefault("act", "");
            String op = params.getOrDefault("op", "");
            boolean api = path.equals("/ads/") || path.equals("/rewards/");
            if (path.equals("/rewards/notice/")) {
                JsonObject notice = noticeAnswer(params);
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
                StubHttp.sendJson(ex, 200, profile(m == null ? null : m.id, params, appNotice));
            } else if (path.equals("/ads/") && act.equals("profile") && op.equals("claim_gem")) {
                StubHttp.sendJson(ex, 200, claimGem(m, appNotice));
            } else if (path.equals("/ads/") && act.equals("profile") && op.equals("start_double_coin")) {
                // the start link of the session's member (sid), once
                boolean start = m != null && String.valueOf(m.id).equals(params.get("sid")) && m.doubleCoinStarted == 0;
                if (start) {
                    m.doubleCoinStarted = System.currentTimeMillis() / 1000;
                }
                StubHttp.sendJson(ex, 200, StubHttp.response(start, start ? "Double coins started" : "No double coins to start for member " + params.get("sid") + "."));
            } else if (path.equals("/ads/") && op.equals("install") && params.containsKey("ty")) {
                StubHttp.sendJson(ex, 200, installReward(m, appNotice));
            } else if (path.equals("/ads/") && act.equals("get_ad")) {
                StubHttp.sendJson(ex, 200, offers(m, params));
            } else if (path.equals("/rewards/task/") && params.containsKey("op")) {
                StubHttp.sendJson(ex, 200, task(m, op, params));
            } else if (path.equals("/ads/track/")) {
                track(ex, params);
            } else if (path.equals("/ads/") && act.equals("profile") && REPORTS.contains(op)) {
                StubHttp.sendJson(ex, 200, report(m, op, params));
            } else if (path.equals("/ads/") && act.equals("profile") && op.equals("gsl")) {
                StubHttp.sendJson(ex, 200, installSteps());
            } else if (path.equals("/rewards/affiliates/") && op.equals("get_affiliates")) {
                JsonObject r = new JsonObject();
                r.add("affiliates", StubHttp.withHost(url(), new String[]{"icon", "image"}, seed.getAsJsonArray("affiliates")));
                StubHttp.sendJson(ex, 200, r.toString());
            } else if (path.equals("/rewards/profile/") && op.equals("update_postback_status")) {
                StubHttp.sendJson(ex, 200, postbackStatus(m, params.get("pid")));
            } else if (path.equals("/rewards/profile/") && op.equals("claim_postback_gem")) {
                StubHttp.sendJson(ex, 200, claimPostbackGem(m, params.get("pid")));
            } else if (path.equals("/rewards/profile/") && op.equals("pay")) {
                StubHttp.sendJson(ex, 200, pay(m, params));
            } else if (pageTitle(ex.getRequestMethod(), path, params) != null) {
                StubHttp.send(ex, 200, "text/html; charset=utf-8", page(pageTitle(ex.getRequestMethod(), path, params), m, params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/rewards/profile/") && params.containsKey("htype")) {
                StubHttp.sendJson(ex, 200, history(m));
            } else if (path.startsWith("/rewards/update/") && op.equals("click")) {
                StubHttp.sendJson(ex, 200, StubHttp.response(true, "click on the " + params.get("ty") + " link"));
            } else if (path.startsWith("/rewards/update/") && updateFiles().contains(url() + path)) {
                StubHttp.send(ex, 200, "application/vnd.android.package-archive", ("update " + path).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                StubHttp.send(ex, 200, "image/png", StubHttp.png(path, 64));
            } else {
                StubHttp.sendJson(ex, 404, StubHttp.response(false, "no " + path + " act=" + act + " op=" + op));
            }
        } catch (RuntimeException e) {
            StubHttp.sendJson(ex, 500, StubHttp.response(false, String.valueOf(e)));
        }
    }

    /** The app's notice, with what the request tells: its store listing and whether it runs the live version */
    private JsonObject noticeAnswer(Map<String, String> params) {
        JsonObject notice = notice(params.get("app"));
        if (notice == null) {
            return null;
        }
        notice.addProperty("app", params.get("app"));
        notice.addProperty("in_store", "1".equals(params.get("app_in_store")));
        for (String file : new String[]{"update", "upgrade", "migrate"}) {
            if (notice.has(file) && notice.get(file).getAsString().startsWith("/")) {
                notice.addProperty(file, url() + notice.get(file).getAsString());
            }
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
    private String profile(Integer memberId, Map<String, String> params, JsonObject appNotice) {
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
        p.addProperty("claim_gem", url() + "/ads/?act=profile&op=claim_gem&view=json");
        p.addProperty("referral_gem", web.getAsJsonObject("referral").get("gem").getAsInt());
        p.addProperty("referral_gem_steps", web.getAsJsonObject("referral").get("steps").getAsInt());
        p.addProperty("lifetime_earned", uk.format((long) invited * settings.get("referral_coin").getAsInt()) + " coins");
        p.addProperty("last_free_gem", String.valueOf(m.lastFreeGem));
        p.addProperty("gem_reset_duration", gemWait(m, appNotice));
        p.addProperty("postback_gem", settings.get("postback_gem").getAsInt());
        // the double-coin promotion: available until the member starts it, then its time left
        JsonObject doubleBonus = new JsonObject();
        doubleBonus.addProperty("available", m.doubleCoinStarted == 0);
        doubleBonus.addProperty("countdown", doubleCoinLeft(m));
        doubleBonus.addProperty("max_coin", settings.getAsJsonObject("double_coin").get("max_coin").getAsInt());
        doubleBonus.addProperty("start_link", url() + "/ads/?act=profile&op=start_double_coin&view=json&sid=" + m.id);
        p.add("double_bonus_dialog", doubleBonus);
        p.addProperty("synevik", m.synevik);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("profile", p);
        return r.toString();
    }

    /** Seconds left of the member's double-coin promotion (settings' double_coin duration from its start), 0 when not running */
    private long doubleCoinLeft(Member m) {
        long end = m.doubleCoinStarted + settings.getAsJsonObject("double_coin").get("duration").getAsLong();
        return m.doubleCoinStarted == 0 ? 0 : Math.max(0, end - System.currentTimeMillis() / 1000);
    }

    /** The notice of the app whose key the request carries (App-Key), or null */
    private JsonObject noticeByKey(String appKey) {
        synchronized (notices) {
            for (JsonObject notice : notices.values()) {
                if (notice.has("app_key") && notice.get("app_key").getAsString().equals(appKey)) {
                    return notice;
                }
            }
        }
        return null;
    }

    /** Seconds until the member's next daily gem (the notice's daily_gem interval after the last one), 0 when due */
    private static long gemWait(Member m, JsonObject appNotice) {
        if (m.lastFreeGem == 0 || appNotice == null) {
            return 0;
        }
        long next = m.lastFreeGem + appNotice.getAsJsonObject("daily_gem").get("interval").getAsLong();
        return Math.max(0, next - System.currentTimeMillis() / 1000);
    }

    /** The daily gem: the notice's daily_gem.gem once its interval has passed since the last one */
    private String claimGem(Member m, JsonObject appNotice) {
        if (m == null || appNotice == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        if (gemWait(m, appNotice) > 0) {
            return StubHttp.response(false, "The next gem comes in " + gemWait(m, appNotice) + " s.");
        }
        m.gems += appNotice.getAsJsonObject("daily_gem").get("gem").getAsInt();
        m.lastFreeGem = System.currentTimeMillis() / 1000;
        return StubHttp.response(true, "You have " + m.gems + " gems.");
    }

    /** The install (or update) reward: settings' install_coin, once per member and version of the app */
    private String installReward(Member m, JsonObject appNotice) {
        if (m == null || appNotice == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        String version = appNotice.get("version").getAsString();
        if (!m.rewardedVersions.add(version)) {
            return StubHttp.response(false, "The reward of version " + version + " was already paid.");
        }
        m.coin += settings.get("install_coin").getAsInt();
        return StubHttp.response(true, "+" + settings.get("install_coin").getAsInt() + " coins for version " + version);
    }

    /** The seed's offers, less those the device has (fkw: Base64 of its packages) or the member skipped, each with its tracking link */
    private String offers(Member m, Map<String, String> params) {
        if (m == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        Set<String> onDevice = new HashSet<>();
        if (!isEmpty(params.get("fkw"))) {
            onDevice.addAll(Arrays.asList(new String(Base64.getMimeDecoder().decode(params.get("fkw")), StandardCharsets.UTF_8).split(",")));
        }
        int max = Integer.parseInt(params.getOrDefault("ads", "1"));
        JsonArray ads = new JsonArray();
        for (JsonElement e : StubHttp.withHost(url(), new String[]{"icon", "image"}, seed.getAsJsonArray("offers"))) {
            JsonObject ad = e.getAsJsonObject();
            if (ads.size() < max && !m.skipped.contains(ad.get("ad_id").getAsString()) && !onDevice.contains(ad.get("app_id").getAsString())) {
                ad.addProperty("tracking_link", url() + "/ads/track/?aid=" + ad.get("ad_id").getAsString() + "&sid=" + m.id);
                ads.add(ad);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", ads.size() + " offers");
        r.addProperty("reason", ads.size() == 0 ? "No offer is left for member " + m.id : "");
        r.add("ads", ads);
        return r.toString();
    }

    /** An offer's tracking link: the click of the member it was given to (sid), then on to the offer's store page */
    private void track(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonObject offer = offer(params.get("aid"));
        Member m = isEmpty(params.get("sid")) ? null : member(Integer.parseInt(params.get("sid")));
        if (offer == null || m == null) {
            StubHttp.sendJson(ex, 404, StubHttp.response(false, "no offer " + params.get("aid") + " for member " + params.get("sid")));
            return;
        }
        m.clicked.add(params.get("aid"));
        ex.getResponseHeaders().set("Location", "market://details?id=" + offer.get("app_id").getAsString());
        StubHttp.send(ex, 302, "text/plain", new byte[0]);
    }

    /**
     * InstalledBackend's reports: an install of a clicked offer (once), its first open (its coins credited once, doubled
     * up to max_coin extra while the double-coin promotion runs; a retention offer's open with rtn=1 counts its day), a
     * skip, an uninstall of a pending one (a retention offer stays: the app reports it through update_postback_status)
     */
    private String report(Member m, String op, Map<String, String> params) {
        String aid = params.get("aid");
        JsonObject offer = offer(aid);
        if (m == null || offer == null) {
            return StubHttp.response(false, m == null ? "Your session has ended. Please log in again." : "No offer " + aid + ".");
        }
        switch (op) {
            case "skip_ad":
                m.skipped.add(aid);
                return StubHttp.response(true, "Skipped " + offer.get("title").getAsString());
            case "post_new_install_data":
                if (!m.clicked.contains(aid)) {
                    return StubHttp.response(false, "No click on " + offer.get("title").getAsString() + " was recorded.");
                }
                m.installed.putIfAbsent(aid, System.currentTimeMillis() / 1000);
                return StubHttp.response(true, offer.get("title").getAsString() + " is installed");
            case "open_ad":
                if (!m.installed.containsKey(aid)) {
                    return StubHttp.response(false, offer.get("title").getAsString() + " is not installed.");
                }
                if (offer.get("retention").getAsBoolean()) {
                    // the History tab reports a retention offer's open with rtn=1; the sync worker's report of each listed one counts no day
                    return "1".equals(params.get("rtn")) ? openRetention(m, aid, offer) : StubHttp.response(true, offer.get("title").getAsString() + " is opened");
                }
                if (m.completed.add(aid)) {
                    int extra = doubleCoinLeft(m) > 0 ? Math.min(offer.get("coins").getAsInt(), settings.getAsJsonObject("double_coin").get("max_coin").getAsInt() - m.doubleCoinExtra) : 0;
                    m.doubleCoinExtra += extra;
                    m.coin += offer.get("coins").getAsInt() + extra;
                    m.gems += offer.get("gems").getAsInt();
                }
                return StubHttp.response(true, offer.get("title").getAsString() + " is done");
            default:
                boolean removed = !m.completed.contains(aid) && !offer.get("retention").getAsBoolean() && m.installed.remove(aid) != null;
                return StubHttp.response(true, offer.get("title").getAsString() + (removed ? " is removed" : " is kept"));
        }
    }

    /**
     * A retention offer's open: its day (since the install) counted once, crediting retention_coin; once day_total days
     * are counted it completes with its day-7 reward (retention_d7_coin, or else retention_gem)
     */
    private String openRetention(Member m, String aid, JsonObject offer) {
        Set<Long> days = m.openedDays.computeIfAbsent(aid, k -> new HashSet<>());
        if (m.completed.contains(aid) || m.unqualified.contains(aid) || !days.add(retentionDay(m, aid))) {
            return StubHttp.response(true, offer.get("title").getAsString() + ": no day is left to count today");
        }
        m.coin += offer.get("retention_coin").getAsInt();
        if (days.size() == offer.get("day_total").getAsInt() && m.completed.add(aid)) {
            m.coin += offer.get("retention_d7_coin").getAsInt();
            m.gems += offer.get("retention_d7_coin").getAsInt() > 0 ? 0 : offer.get("retention_gem").getAsInt();
        }
        return StubHttp.response(true, offer.get("title").getAsString() + ": day " + days.size() + " of " + offer.get("day_total").getAsInt());
    }

    /** The day of a retention offer since its install: 0 on the day of the install */
    private static long retentionDay(Member m, String aid) {
        return (System.currentTimeMillis() / 1000 - m.installed.get(aid)) / 86400;
    }

    /** The install steps of the offers, by uniqid */
    private String installSteps() {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("list", seed.getAsJsonObject("install_steps"));
        return r.toString();
    }

    /**
     * The member's installed offers: pending until opened (a retention offer until its last day, with its days), then
     * completed; unqualified ones, without coins, are pending with their gem_url until their gem is claimed
     */
    private String history(Member m) {
        if (m == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        JsonArray pending = new JsonArray();
        JsonArray completed = new JsonArray();
        for (JsonElement e : StubHttp.withHost(url(), new String[]{"icon", "image"}, seed.getAsJsonArray("offers"))) {
            JsonObject ad = e.getAsJsonObject();
            String aid = ad.get("ad_id").getAsString();
            if (m.installed.containsKey(aid)) {
                ad.addProperty("pid", "p" + m.id + "-" + aid);
                ad.addProperty("timestamp", m.installed.get(aid));
                Set<Long> days = m.openedDays.getOrDefault(aid, Collections.emptySet());
                ad.addProperty("opened", m.completed.contains(aid) || !days.isEmpty());
                ad.addProperty("unqualified", m.unqualified.contains(aid));
                if (ad.get("retention").getAsBoolean()) {
                    ad.addProperty("retention", !m.unqualified.contains(aid));
                    ad.addProperty("retention_active", !days.contains(retentionDay(m, aid)));
                    ad.addProperty("day_left", ad.get("day_total").getAsInt() - days.size());
                }
                if (m.unqualified.contains(aid)) {
                    ad.addProperty("coins", 0);
                    ad.addProperty("gems", 0);
                    ad.addProperty("gem_url", url() + "/rewards/profile/?op=claim_postback_gem&pid=" + ad.get("pid").getAsString());
                }
                (m.completed.contains(aid) || m.gemClaimed.contains(aid) ? completed : pending).add(ad);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("message", "");
        r.add("pending", pending);
        r.add("completed", completed);
        return r.toString();
    }

    /**
     * The title of the page that a web view asks for (a GET with no op and no view=json), by its
     * path and ty ("/ads/?ty=faq") or by its path alone, or null
     */
    private String pageTitle(String method, String path, Map<String, String> params) {
        JsonObject pages = web.getAsJsonObject("pages");
        String key = pages.has(path + "?ty=" + params.get("ty")) ? path + "?ty=" + params.get("ty") : path;
        return "GET".equals(method) && !params.containsKey("op") && !"json".equals(params.get("view")) && pages.has(key) ? pages.get(key).getAsString() : null;
    }

    /** A plain page: its title, the session's member (name, coins, gems) and the fields the request gave */
    private static String page(String title, Member m, Map<String, String> params) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(escape(title)).append("</title></head><body><h1>")
                .append(escape(title)).append("</h1><p>");
        html.append(m == null ? "Your session has ended. Please log in again."
                : escape(m.name) + ": " + NumberFormat.getNumberInstance(Locale.UK).format(m.coin) + " coins, " + m.gems + " gems");
        html.append("</p><dl>");
        for (Map.Entry<String, String> e : params.entrySet()) {
            html.append("<dt>").append(escape(e.getKey())).append("</dt><dd>").append(escape(e.getValue())).append("</dd>");
        }
        return html.append("</dl></body></html>").toString();
    }

    /**
     * A Play purchase to take (op=pay): its data (the purchase's JSON) must name the sku of the
     * product pck and come with its signature; each order is taken once and credits the product's gems
     */
    private String pay(Member m, Map<String, String> params) {
        if (m == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        JsonObject product = web.getAsJsonObject("products").getAsJsonObject(params.getOrDefault("pck", ""));
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(params.getOrDefault("data", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (product == null || purchase == null || isEmpty(params.get("sign")) || !purchase.has("orderId")
                || !product.get("sku").getAsString().equals(purchase.has("productId") ? purchase.get("productId").getAsString() : null)) {
            return StubHttp.response(false, "No purchase of product " + params.get("pck") + " was given.");
        }
        if (!m.orders.add(purchase.get("orderId").getAsString())) {
            return StubHttp.response(false, "Order " + purchase.get("orderId").getAsString() + " was already taken.");
        }
        m.gems += product.get("gems").getAsInt();
        return StubHttp.response(true, "+" + product.get("gems").getAsInt() + " gems");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The pending offers (pids, comma-joined) whose app left the device: no postback can come for them */
    private String postbackStatus(Member m, String pids) {
        if (m == null || isEmpty(pids)) {
            return StubHttp.response(false, m == null ? "Your session has ended. Please log in again." : "No pid.");
        }
        int marked = 0;
        for (String pid : pids.split(",")) {
            String aid = pid.substring(pid.indexOf('-') + 1);
            if (pid.equals("p" + m.id + "-" + aid) && m.installed.containsKey(aid) && !m.completed.contains(aid) && m.unqualified.add(aid)) {
                marked++;
            }
        }
        return StubHttp.response(true, marked + " offers unqualified");
    }

    /** An unqualified offer's gem (its gem_url): settings' postback_gem, once */
    private String claimPostbackGem(Member m, String pid) {
        String aid = isEmpty(pid) ? "" : pid.substring(pid.indexOf('-') + 1);
        if (m == null || !("p" + m.id + "-" + aid).equals(pid) || !m.unqualified.contains(aid) || !m.gemClaimed.add(aid)) {
            return StubHttp.response(false, m == null ? "Your session has ended. Please log in again." : "No gem of " + pid + " is left to claim.");
        }
        m.gems += settings.get("postback_gem").getAsInt();
        return StubHttp.response(true, "You have " + m.gems + " gems.");
    }

    /**
     * The reward videos and auto-redirect pages: get_video and get_page serve the member's next one; watched (signed
     * with tid and the ts it was served at) credits its coins, skip and report_prob set it aside; each of these serves
     * the next of its kind
     */
    private String task(Member m, String op, Map<String, String> params) {
        if (m == null) {
            return StubHttp.response(false, "Your session has ended. Please log in again.");
        }
        if (op.equals("get_video") || op.equals("get_page")) {
            return nextTask(m, op.equals("get_page") ? "pages" : "videos", params);
        }
        String tid = params.get("tid");
        String kind = task("videos", tid) != null ? "videos" : "pages";
        JsonObject task = task(kind, tid);
        if (task == null || !m.tasksServed.containsKey(tid) || m.tasksDone.containsKey(tid)) {
            return StubHttp.response(false, "No task " + tid + " is open for member " + m.id + ".");
        }
        int ts = m.tasksServed.get(tid);
        switch (op) {
            case "watched":
                if (!encrypt(tid + "," + ts).equals(params.get("hsh"))) {
                    return StubHttp.response(false, "The watch of " + tid + " is not verified.");
                }
                m.tasksDone.put(tid, "watched");
                m.coin += task.get("coin").getAsInt();
                break;
            case "skip":
                m.tasksDone.put(tid, "skipped");
                break;
            case "report_prob":
                m.tasksDone.put(tid, "broken " + params.get("sid"));
                break;
            default:
                return StubHttp.response(false, "no task op " + op);
        }
        return nextTask(m, kind, params);
    }

    /** The first of the seed's videos (or pages) that the member has not settled and the request does not exclude (exclude_gid[i]; ft=1: featured ones only), served now */
    private String nextTask(Member m, String kind, Map<String, String> params) {
        Set<String> excluded = new HashSet<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith("exclude_gid[")) {
                excluded.add(e.getValue());
            }
        }
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            JsonObject task = e.getAsJsonObject().deepCopy();
            String gid = task.get("gid").getAsString();
            if (!m.tasksDone.containsKey(gid) && !excluded.contains(gid) && (!"1".equals(params.get("ft")) || task.get("featured").getAsBoolean())) {
                int ts = (int) (System.currentTimeMillis() / 1000);
                m.tasksServed.put(gid, ts);
                task.remove("featured");
                task.addProperty("success", true);
                task.addProperty("ts", ts);
                if (task.has("video_info")) {
                    // the page that embeds the player, with the controls that the app's web view calls
                    task.addProperty("video_html", "<html><body style=\"margin:0\"><iframe id=\"player\" width=\"100%\" height=\"100%\" src=\""
                            + task.getAsJsonObject("video_info").get("url").getAsString() + "?autoplay=1\"></iframe><script>"
                            + "function playVideo(){player.contentWindow.postMessage('play','*')}"
                            + "function pauseVideo(){player.contentWindow.postMessage('pause','*')}</script></body></html>");
                }
                return task.toString();
            }
        }
        return StubHttp.response(false, "No " + kind.substring(0, kind.length() - 1) + " is left for member " + m.id + ".");
    }

    private JsonObject task(String kind, String gid) {
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("gid").getAsString().equals(gid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The app's signature of a watched task (GigsBackend's hsh: tid and ts, encrypted with the key that app and backend share) */
    private static String encrypt(String text) {
        try {
            return MCrypt.toHex(new MCrypt().encrypt(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject offer(String aid) {
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            if (e.getAsJsonObject().get("ad_id").getAsString().equals(aid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The update, upgrade and migrate files that the notices name */
    private Set<String> updateFiles() {
        Set<String> files = new HashSet<>();
        for (String app : new ArrayList<>(notices.keySet())) {
            JsonObject notice = noticeAnswer(Collections.singletonMap("app", app));
            for (String file : new String[]{"update", "upgrade", "migrate"}) {
                if (notice.has(file)) {
                    files.add(notice.get(file).getAsString());
                }
            }
        }
        return files;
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
