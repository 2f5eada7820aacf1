package torvito.backend;

import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

/**
 * Endpoint URLs. Each picks its host from Config.useAlternateDomain once, at class init, so
 * changing the flag later has no effect on these fields. Both variants of a field end the same
 * way, so callers append the same suffix whatever the host.
 */
public class Link {

    /**
     * Domain
     */
    public static final String baseUrl = Config.useAlternateDomain ?
            "https://www.staging.example/ads/?" :
            "https://www.ads.example/?";
    public static final String rewardsBaseUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/?" :
            "https://app.rewards.example/?";

    /**
     * Ad
     */
    public static final String getAdUrl = Config.useAlternateDomain ?
            "https://www.staging.example/ads/?act=get_ad&" :
            "https://www.ads.example/get_ad/?";
    public static final String cashoutUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/cashout/?" :
            "https://app.rewards.example/cashout/?";

    /**
     * Profile
     */
    public static final String profileUrl = Config.useAlternateDomain ?
            "https://www.staging.example/ads/?act=profile&" :
            "https://www.ads.example/profile/?";
    public static final String rewardsProfileUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/profile/?" :
            "https://app.rewards.example/profile/?";
    public static final String wheelUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/wheel/" :
            "https://app.rewards.example/wheel/";
    /**
     * Already carries a parameter, so anything appended must start with "&".
     */
    public static final String profileChartUrl = Config.useAlternateDomain ?
            "http://www.staging.example/rewards/profile/?ty=chart" :
            "http://app.rewards.example/profile/?ty=chart";

    /**
     * Play
     */
    public static final String playUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/play/?" :
            "https://app.rewards.example/play/?";
    /**
     * Cashback Api *
     */
    public static final String cashbackUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/cashback/?" :
            "https://app.rewards.example/cashback/?";

    /**
     * Tasks Api *
     */
    public static final String tasksUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/tasks/?" :
            "https://app.rewards.example/tasks/?";
    public static final String taskUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/task/?" :
            "https://app.rewards.example/task/?";
    public static final String manageTaskUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/manage_task/?" :
            "https://app.rewards.example/manage_task/?";

    /**
     * Code Api *
     */
    public static final String redeemDrawsUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/redeem_draws/?" :
            "https://app.rewards.example/redeem_draws/?";
    /**
     * Carries its full query; nothing needs appending.
     */
    public static final String cashoutVipUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/cashout/?ty=locker&cty=vip&shw=options" :
            "https://app.rewards.example/cashout/?ty=locker&cty=vip&shw=options";
    public static final String codeUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/code/" :
            "https://app.rewards.example/code/";

    /**
     * Affiliate Api *
     */
    public static final String affiliatesUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/affiliates/?op=get_affiliates&view=json" :
            "https://app.rewards.example/affiliates/?op=get_affiliates&view=json";

    /**
     * Fame web
     */
    public static final String fameTagsUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/fame_tags/" :
            "https://app.rewards.example/fame_tags/";
    /**
     * The page police mode opens in place of the app when the notice asks for the external page.
     */
    public static final String policeUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/police/" :
            "https://app.rewards.example/police/";

    /**
     * Not final, so this and updateUrl can be reassigned at runtime.
     */
    public static String playAffiliatesUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/play_affiliates/?" :
            "https://app.rewards.example/play_affiliates/?";

    /**
     *  Update link
     */
    public static String updateUrl = Config.useAlternateDomain ?
            "https://www.staging.example/rewards/update/?" :
            "https://app.rewards.example/update/?";

    /**
     * Built on each call. Build flags are checked in order and the first true one picks the app
     * value, with rpi carrying the real package name. With no flag set it yields the notice URL
     * plus app, ver and view=json.
     */
    public static String getNoticeUrl() {
         final String url = Config.useAlternateDomain ?
                 "https://www.staging.example/rewards/notice/?" :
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
        Http.Request request = Http.newRequest();
        request.setUrl(link);
        return request.executeForUrl();
    }
}
