/*
 * Holds the server endpoint URLs as static strings fixed when the class loads, builds the notice
 * URL anew on each call, and resolves a link through its redirects. Every field chooses between
 * the staging layout, with paths under /ads or /rewards on one host, and the production hosts.
 */
package torvito.backend;

import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

/**
 * Endpoint URLs. Each picks its host from Config.useAlternateDomain and Config.serverUrl once, at
 * class init, so changing them later has no effect on these fields. Both variants of a field end
 * the same way, so callers append the same suffix whatever the host.
 */
public class Link {

    /**
     * Config.serverUrl, when set (a stand-in server), takes the staging host's place and selects
     * the staging layout; null keeps the hosts below.
     */
    private static final boolean ALTERNATE = Config.useAlternateDomain || Config.serverUrl != null;
    /**
     * With a server URL configured, it replaces both staging hosts, so STAGING and STAGING_HTTP
     * are the same string.
     */
    private static final String STAGING = Config.serverUrl != null ? Config.serverUrl : "https://www.staging.example";
    /**
     * Used only by profileChartUrl, which is plain http in both layouts.
     */
    private static final String STAGING_HTTP = Config.serverUrl != null ? Config.serverUrl : "http://www.staging.example";

    /**
     * Domain
     */
    public static final String baseUrl = ALTERNATE ?
            STAGING + "/ads/?" :
            "https://www.ads.example/?";
    /**
     * Rewards endpoints live on a separate host in production but under /rewards on the shared
     * staging host.
     */
    public static final String rewardsBaseUrl = ALTERNATE ?
            STAGING + "/rewards/?" :
            "https://app.rewards.example/?";

    /**
     * Ad
     */
    public static final String getAdUrl = ALTERNATE ?
            STAGING + "/ads/?act=get_ad&" :
            "https://www.ads.example/get_ad/?";
    /**
     * Ends with "?", so a caller appends its own query fields.
     */
    public static final String cashoutUrl = ALTERNATE ?
            STAGING + "/rewards/cashout/?" :
            "https://app.rewards.example/cashout/?";

    /**
     * Profile
     */
    public static final String profileUrl = ALTERNATE ?
            STAGING + "/ads/?act=profile&" :
            "https://www.ads.example/profile/?";
    public static final String rewardsProfileUrl = ALTERNATE ?
            STAGING + "/rewards/profile/?" :
            "https://app.rewards.example/profile/?";
    /**
     * A path ending in "/" with no query separator, like codeUrl, fameTagsUrl and policeUrl.
     */
    public static final String wheelUrl = ALTERNATE ?
            STAGING + "/rewards/wheel/" :
            "https://app.rewards.example/wheel/";
    /**
     * The query already holds "ty=chart", so further fields need a leading "&".
     */
    public static final String profileChartUrl = ALTERNATE ?
            STAGING_HTTP + "/rewards/profile/?ty=chart" :
            "http://app.rewards.example/profile/?ty=chart";

    /**
     * Play
     */
    public static final String playUrl = ALTERNATE ?
            STAGING + "/rewards/play/?" :
            "https://app.rewards.example/play/?";
    /**
     * Cashback Api *
     */
    public static final String cashbackUrl = ALTERNATE ?
            STAGING + "/rewards/cashback/?" :
            "https://app.rewards.example/cashback/?";

    /**
     * Tasks Api *
     */
    public static final String tasksUrl = ALTERNATE ?
            STAGING + "/rewards/tasks/?" :
            "https://app.rewards.example/tasks/?";
    public static final String taskUrl = ALTERNATE ?
            STAGING + "/rewards/task/?" :
            "https://app.rewards.example/task/?";
    public static final String manageTaskUrl = ALTERNATE ?
            STAGING + "/rewards/manage_task/?" :
            "https://app.rewards.example/manage_task/?";

    /**
     * Code Api *
     */
    public static final String redeemDrawsUrl = ALTERNATE ?
            STAGING + "/rewards/redeem_draws/?" :
            "https://app.rewards.example/redeem_draws/?";
    /**
     * Already carries a complete query and ends without "?" or "&".
     */
    public static final String cashoutVipUrl = ALTERNATE ?
            STAGING + "/rewards/cashout/?ty=locker&cty=vip&shw=options" :
            "https://app.rewards.example/cashout/?ty=locker&cty=vip&shw=options";
    public static final String codeUrl = ALTERNATE ?
            STAGING + "/rewards/code/" :
            "https://app.rewards.example/code/";

    /**
     * Affiliate Api *
     */
    public static final String affiliatesUrl = ALTERNATE ?
            STAGING + "/rewards/affiliates/?op=get_affiliates&view=json" :
            "https://app.rewards.example/affiliates/?op=get_affiliates&view=json";

    /**
     * Fame web
     */
    public static final String fameTagsUrl = ALTERNATE ?
            STAGING + "/rewards/fame_tags/" :
            "https://app.rewards.example/fame_tags/";
    /**
     * The page police mode opens in place of the app when the notice asks for the external page.
     */
    public static final String policeUrl = ALTERNATE ?
            STAGING + "/rewards/police/" :
            "https://app.rewards.example/police/";

    /**
     * Not final, unlike the fields above, so it can be reassigned at run time; updateUrl below is
     * the same.
     */
    public static String playAffiliatesUrl = ALTERNATE ?
            STAGING + "/rewards/play_affiliates/?" :
            "https://app.rewards.example/play_affiliates/?";

    /**
     *  Update link
     */
    public static String updateUrl = ALTERNATE ?
            STAGING + "/rewards/update/?" :
            "https://app.rewards.example/update/?";

    /**
     * Built on every call, so the version and package name are read when the URL is needed. The
     * first true build flag picks the app field, and a build with no flag set sends just its own
     * package. For example, with only isMoojoyBuild set, package P and version name V, the result
     * is the notice URL followed by "app=com.moo.joy&rpi=P&ver=V&view=json".
     */
    public static String getNoticeUrl() {
         final String url = ALTERNATE ?
                 STAGING + "/rewards/notice/?" :
                 "https://app.rewards.example/notice/?";
        String ver = "&ver=" + Utils.getVersionName();
        String op = "&view=json";
        String app;
        if (Config.isJoyAresBuild) {
            app = "app=com.moo.joy.ares&rpi=" + Utils.getPackageName();
        } else if (Config.isMoojoyBuild) {
            app = "app=com.moo.joy&rpi=" + Utils.getPackageName();
        } else if (Config.isCashAresBuild) {
            app = "app=com.moo.cash.ares&rpi=" + Utils.getPackageName();
        } else if (Config.isLockerBuild) {
            app = "app=com.norvario&rpi=" + Utils.getPackageName();
        } else if (Config.isMoocashPartnerBuild) {
            app = "app=com.moo.cash.dino&rpi=" + Utils.getPackageName();
        } else if (Config.isProduction) {
            app = "app=com.moo.cash.hydra&rpi=" + Utils.getPackageName();
        } else {
            app = "app=" + Utils.getPackageName();
        }
        return url + app + ver + op;
    }

    /**
     * Follows the redirects: the payload is the final URL.
     */
    public static Result fetch(String link) {
        // Makes no connectivity check first, unlike the InstalledBackend posts; an offline failure
        // comes back in the Result.
        Http.Request request = Http.newRequest();
        request.setUrl(link);
        return request.executeForUrl();
    }
}
