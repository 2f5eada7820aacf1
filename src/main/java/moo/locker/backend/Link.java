/*
 * The flags classify the running build by exact app id match, and each endpoint URL has one of two
 * forms: under STAGING_HOST when USE_UPLOADHUB is true, otherwise a fixed production host. Static
 * fields initialize in textual order, so STAGING_HOST and the flags are set before the URLs and
 * NOTICE_URL that read them. Every value is computed once when the class loads.
 */
package moo.locker.backend;

import moo.locker.core.App;
import moo.locker.util.Utils;

/**
 * Flags and endpoint URLs chosen from the app id, App.IS_UPLOADHUB and App.SERVER_URL when the
 * class is initialized.
 */
public class Link {

    public static final boolean IS_MAIN = Utils.getAppId().equals("com.moo.cash.athena");
    public static final boolean IS_CASH_PLUS = Utils.getAppId().equals("com.jazz.myapp");
    public static final boolean IS_JOY_PLUS = Utils.getAppId().equals("com.lazy.joy");
    public static final boolean IS_JOY = Utils.getAppId().equals("com.moo.joy.apollo");
    public static final boolean IS_MOOBUCKS = Utils.getAppId().equals("com.moo.bucks");
    /**
     * True for any of the six listed ids.
     */
    public static final boolean IS_HYDRA = Utils.getAppId().equals("com.moo.booster.thor")
            || Utils.getAppId().equals("com.moo.fame.thor")
            || Utils.getAppId().equals("com.moo.prepaid.thor")
            || Utils.getAppId().equals("com.moo.btc.thor")
            || Utils.getAppId().equals("com.moo.gamer")
            || Utils.getAppId().equals("com.moo.donation.thor");

    /**
     * Combined flags, each true when either of its variants matches.
     */
    public static final boolean IS_MOOJOY = IS_JOY || IS_JOY_PLUS;
    public static final boolean IS_MOOCASH = IS_MAIN || IS_CASH_PLUS;
    public static final boolean IS_PLUS = IS_JOY_PLUS || IS_CASH_PLUS;

    /**
     * Not final, but reassigning it later does not change the URL constants that were already
     * computed from it.
     */
    public static boolean USE_UPLOADHUB = App.IS_UPLOADHUB || App.SERVER_URL != null;
    /**
     * A non-null SERVER_URL both replaces the staging host and forces USE_UPLOADHUB to true.
     */
    private static final String STAGING_HOST = App.SERVER_URL != null
            ? App.SERVER_URL : "https://www.staging-host.example";
    public static final String DOMAIN_URL = USE_UPLOADHUB
            ? STAGING_HOST + "/ad-platform/?" : "https://www.ad-platform.example/?";

    public static final String MOOCASH_DOMAIN_URL = USE_UPLOADHUB
                  ? STAGING_HOST + "/reward-service/?" : "https://app.reward-service.example/?";

    /**
     * The two forms differ in shape. Staging passes the action as an act= parameter ending in "&",
     * while production uses a path ending in "?". Either way, the caller can append "key=value"
     * pairs directly.
     */
    public static final String AD_DATA_URL = USE_UPLOADHUB
            ? STAGING_HOST + "/ad-platform/?act=get_ad&" : "https://www.ad-platform.example/get_ad/?";

    public static final String SEARCH_URL = USE_UPLOADHUB
            ? STAGING_HOST + "/reward-service/lockscreen_search/?" : "https://app.reward-service.example/lockscreen_search/?";

    public static final String INSTALLED_LINK = USE_UPLOADHUB
            ? STAGING_HOST + "/ad-platform/?act=profile&" : "https://www.ad-platform.example/profile/?";

    public static final String GIGS_URL = USE_UPLOADHUB
            ? STAGING_HOST + "/reward-service/tasks/?" : "https://app.reward-service.example/tasks/?";

    /**
     * Must stay below STAGING_HOST and the flags; if it were declared earlier, getNoticeUrl would
     * run while those fields still held their default values.
     */
    public static final String NOTICE_URL = getNoticeUrl();

    public static String MOO_UPDATE_URL = USE_UPLOADHUB
            ? STAGING_HOST + "/reward-service/update/?" : "https://app.reward-service.example/update/?";

    /**
     * The first matching flag decides the value: MooCash builds get 0, MooJoy builds 250, MooBucks
     * 500, and any other build 0.
     */
    public static int getLockscreenDelaySecond() {
        if (IS_MOOCASH)
            return 0;
        // joy delay time
        if (IS_MOOJOY)
            return 250;
        if (IS_MOOBUCKS)
            return 500;
        return 0;
    }

    public static String getNoticeUrl() {
        String base = USE_UPLOADHUB
                ? STAGING_HOST + "/reward-service/notice/?" : "https://app.reward-service.example/notice/?";
        // The id flags match exact ids, so at most one branch applies, except that IS_HYDRA is
        // checked last among them. A Hydra id gets the shared hydra app value with rpi set to its
        // own id, and an unknown id is sent as the app parameter itself; the version is always
        // appended.
        if (IS_JOY_PLUS)
            base += "app=com.moo.joy.ares&rpi=" + Utils.getAppId();
        else if (IS_CASH_PLUS)
            base += "app=com.moo.cash.ares&rpi=" + Utils.getAppId();
        else if (IS_MAIN)
            base += "app=com.norvario&rpi=" + Utils.getAppId();
        else if (IS_JOY)
            base += "app=com.moo.joy&rpi=" + Utils.getAppId();
        else if (IS_HYDRA)
            base += "app=com.moo.cash.hydra&rpi=" + Utils.getAppId();
        else base += "app=" + Utils.getAppId();
        base += "&ver=" + Utils.getAppVersion();
        return base;
    }
}
