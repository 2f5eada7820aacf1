/*
 * Build-wide settings held in static fields. Final flags pick the app variant, selector methods
 * return the keys and IDs for that variant, and the remaining mutable statics act as runtime
 * switches. Static fields run their initializers in textual order when the class is first used, so
 * gaTrackingId, facebookSecret, apiKey, siteId, siteKey, variantId, isUploadHubDomain and
 * oneSignalKey are each fixed once per process. Each selector tests the flags in a fixed order,
 * and the first true flag wins. The upload-hub choice is the one value read from shared
 * preferences, through readUploadHubDomain, which needs App's instance.
 */
package torvito.core;

import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moo.booster.thor.R;

public class Config {
    /**
     * A final boolean with a constant initializer is a compile-time constant. javac copies its
     * value into every class that reads it, so changing it means recompiling those classes as
     * well.
     */
    public static final boolean isProduction = true;

    /**
     * Not final and with no initializer, so it starts false and can be changed at runtime.
     */
    public static boolean flagG0;

    /**
     * isStagingBuild and isVariantO are true, but no selector in this class tests either of them.
     */
    public static final boolean isStagingBuild = true;
    public static final boolean isMoojoyBuild = false;
    public static final boolean isAltDomain = false;
    public static final boolean isMoocashBuild = false;
    public static final boolean isVariantF = false;
    public static final boolean isVariantG = false;
    public static final boolean isVariantH = false;
    public static final boolean isVariantI = false;
    public static final boolean isVariantJ = false;
    public static final boolean isVariantK = false;
    public static final boolean isVariantL = false;
    public static final boolean isVariantM = false;
    /**
     * Among the flags the selectors test, only this one and isProduction are true. As a result,
     * getAppName, getFacebookAppId, getOneSignalAppId, getSiteKey and getVariantId all take their
     * partner branch.
     */
    public static final boolean isMoocashPartnerBuild = true;
    public static final boolean isJoyAresBuild = false;
    public static final boolean isCashAresBuild = false;
    public static final boolean isLockerBuild = false;
    public static final boolean isMainBuild = false;
    public static final boolean isShopBuild = false;
    public static final boolean isDrawsBuild = false;
    public static final boolean isOfferBuild = false;
    public static final boolean isVariantC = false;
    public static final boolean isVariantO = true; // the hub builds Redeem, Offers and History (ProfileAdapter.addTabs)
    public static final boolean isAlternateBuild = false;
    public static final boolean isGoogleFlavor = false;
    public static final boolean isDebug = false;

    /**
     * Link reads this once, at its class init: false keeps the production hosts.
     */
    public static boolean useAlternateDomain = false;
    /**
     * Link reads this once, at its class init: a base URL such as "http://127.0.0.1:8080" (a
     * stand-in server) replaces the staging host; null, the default, keeps Link's hosts.
     */
    public static String serverUrl = null;
    public static boolean useAlternateServer = false;
    /**
     * This and the three fields above are not final, so they can be set at runtime. Link's
     * comments above show it reads its two only once, so a later change does not reach it.
     */
    public static boolean useSecondaryHost = false;

    // Features of the offer tab.
    public static final boolean DOUBLE_COIN_ENABLED = true;
    public static final boolean PROMOTIONS_ENABLED = true;
    public static final boolean TORVITO_ENABLED = true;
    public static final boolean OFFERS_IN_APP = true;
    public static final boolean GEM_DIALOG_DISABLED = false;

    // Login and profile screens.
    public static boolean showExtraPermissionNote = false;
    public static boolean inviteReferralEnabled = true;
    public static boolean usePolicePage = true;
    public static boolean useExternalPolicePage = false;
    public static boolean permissionDialogOnStart = false;
    public static boolean spinEnabled = false;
    public static boolean testAutoRedirectPage = false;
    public static boolean skipSignatureValidation = false;

    // Sample data and debug parameters; null overrides leave the real values.
    public static boolean stfEnabled = false;
    public static boolean useDropboxAds = false;
    public static boolean useDropboxGigs = false;
    public static boolean debugGigs = false;
    public static boolean useSampleHistory = false;
    public static boolean debug = false;
    public static boolean debugWeb = false;
    public static boolean redeemDebug = false;
    public static boolean shopDebug = false;
    public static String androidIdOverride = null;
    public static String overrideUserId = null;
    public static String overrideEmail = null;

    /**
     * A constant expression that is true at compile time and gets folded into the classes that
     * read it.
     */
    public static final boolean isUploadHubBuild = false || isProduction;

    /**
     * Computed during class init by reading shared preferences through getGaTrackingId. It does
     * not follow later setUploadHubDomain calls, whereas calling getGaTrackingId directly does.
     */
    public static final String gaTrackingId = getGaTrackingId();

    public static final String facebookSecret = getFacebookSecret();

    public static final String apiKey = getApiKey();

    static {
        // Evaluated during class initialization; the result is not stored
        getClientKey();
    }

    /**
     * The first true flag wins. With the current constants the result is "moocashpartner";
     * "moobooster" is returned only when all three flags are false.
     */
    public static String getAppName() {
        if (isMoojoyBuild) {
            return "moojoy";
        }
        if (isMoocashBuild) {
            return "moocash";
        }
        if (isMoocashPartnerBuild) {
            return "moocashpartner";
        }
        return "moobooster";
    }

    /**
     * Checks eight flags in order, so a build with two of them set gets the ID of the earlier one.
     * The resource fallback needs ResourcesUtil.init, which App.onCreate calls before this.
     */
    public static String getFacebookAppId() {
        if (isVariantK) {
            return "YOUR_FACEBOOK_APP_ID_1";
        }
        if (isVariantJ) {
            return "YOUR_FACEBOOK_APP_ID_2";
        }
        if (isVariantL) {
            return "YOUR_FACEBOOK_APP_ID_3";
        }
        if (isVariantM) {
            return "YOUR_FACEBOOK_APP_ID_4";
        }
        if (isVariantF) {
            return "YOUR_FACEBOOK_APP_ID_5";
        }
        if (isMoojoyBuild) {
            return "YOUR_FACEBOOK_APP_ID_6";
        }
        if (isVariantG) {
            return "YOUR_FACEBOOK_APP_ID_7";
        }
        if (isMoocashPartnerBuild) {
            return "YOUR_FACEBOOK_APP_ID_8";
        }
        return ResourcesUtil.getString(R.string.facebook_app_id);
    }

    /**
     * Only three flags are checked, so every other build, including the partner build, gets the
     * fourth ID.
     */
    public static String getFacebookPlacementId() {
        if (isMoojoyBuild) {
            return "YOUR_FACEBOOK_PLACEMENT_ID_1";
        }
        if (isVariantF) {
            return "YOUR_FACEBOOK_PLACEMENT_ID_2";
        }
        if (isVariantG) {
            return "YOUR_FACEBOOK_PLACEMENT_ID_3";
        }
        return "YOUR_FACEBOOK_PLACEMENT_ID_4";
    }

    public static final String valueV = null;

    /**
     * Called once, by the facebookSecret initializer. It uses the same three-flag order as the
     * placement ID, so the partner build takes the fourth secret.
     */
    private static String getFacebookSecret() {
        if (isMoojoyBuild) {
            return "YOUR_FACEBOOK_SECRET_1";
        }
        if (isVariantF) {
            return "YOUR_FACEBOOK_SECRET_2";
        }
        if (isVariantG) {
            return "YOUR_FACEBOOK_SECRET_3";
        }
        return "YOUR_FACEBOOK_SECRET_4";
    }

    /**
     * Called once, by the apiKey initializer, with the same three-flag order. The partner build
     * has no branch of its own and gets the fourth key.
     */
    private static String getApiKey() {
        if (isMoojoyBuild) {
            return "YOUR_API_KEY_1";
        }
        if (isVariantF) {
            return "YOUR_API_KEY_2";
        }
        if (isVariantG) {
            return "YOUR_API_KEY_3";
        }
        return "YOUR_API_KEY_4";
    }

    private static String getClientKey() {
        if (isMoojoyBuild) {
            return "YOUR_CLIENT_KEY_1";
        }
        if (isVariantF) {
            return "YOUR_CLIENT_KEY_2";
        }
        if (isVariantG) {
            return "YOUR_CLIENT_KEY_3";
        }
        return "YOUR_CLIENT_KEY_4";
    }

    /**
     * Checks the stored upload-hub preference first, then isMoocashBuild, then isProduction.
     * Because isProduction is true, a call returns the first ID when the preference is true and
     * the third otherwise. The later branches apply only in a build with isProduction false, where
     * the default returns the same ID as the isMoojoyBuild branch.
     */
    public static String getGaTrackingId() {
        if (isUploadHubEnabled()) {
            return "YOUR_GA_TRACKING_ID_1";
        }

        if (isMoocashBuild) {
            return "YOUR_GA_TRACKING_ID_2";
        }

        if (isProduction) {
            return "YOUR_GA_TRACKING_ID_3";
        }

        if (isMoojoyBuild) {
            return "YOUR_GA_TRACKING_ID_4";
        }

        if (isVariantF) {
            return "YOUR_GA_TRACKING_ID_5";
        }

        if (isVariantG) {
            return "YOUR_GA_TRACKING_ID_6";
        }

        // Default value
        return "YOUR_GA_TRACKING_ID_4";
    }

    /**
     * Reads the isUploadHubDomain field, not the preference. That field is declared above
     * oneSignalKey, so it already holds its loaded value when oneSignalKey is initialized; in the
     * reverse order it would still be the default false. The partner build gets the fifth key
     * unless the preference is true.
     */
    private static String getOneSignalKey() {
        if (isUploadHubDomain) {
            return "YOUR_ONESIGNAL_KEY_1";
        }
        if (isMoojoyBuild) {
            return "YOUR_ONESIGNAL_KEY_2";
        }
        if (isVariantF) {
            return "YOUR_ONESIGNAL_KEY_3";
        }
        if (isVariantG) {
            return "YOUR_ONESIGNAL_KEY_4";
        }
        if (isMoocashPartnerBuild) {
            return "YOUR_ONESIGNAL_KEY_5";
        }
        return "YOUR_ONESIGNAL_KEY_6";
    }

    public static final int siteId = getSiteId();

    /**
     * Every branch returns 0, so siteId is 0 in every build.
     */
    private static int getSiteId() {
        if (isMoojoyBuild) {
            return 0;
        }
        if (isVariantF) {
            return 0;
        }
        if (isVariantG) {
            return 0;
        }
        if (isMoocashPartnerBuild) {
            return 0;
        }
        return 0;
    }

    public static final String siteKey = getSiteKey();

    /**
     * Same four-flag order as getVariantId: the partner build takes the fourth value, and a build
     * with none of the four flags set takes the fifth.
     */
    private static String getSiteKey() {
        if (isMoojoyBuild) {
            return "YOUR_SITE_KEY_1";
        }
        if (isVariantF) {
            return "YOUR_SITE_KEY_2";
        }
        if (isVariantG) {
            return "YOUR_SITE_KEY_3";
        }
        if (isMoocashPartnerBuild) {
            return "YOUR_SITE_KEY_4";
        }
        return "YOUR_SITE_KEY_5";
    }

    public static final String variantId = getVariantId();

    private static String getVariantId() {
        if (isMoojoyBuild) {
            return "YOUR_VARIANT_ID_1";
        }
        if (isVariantF) {
            return "YOUR_VARIANT_ID_2";
        }
        if (isVariantG) {
            return "YOUR_VARIANT_ID_3";
        }
        if (isMoocashPartnerBuild) {
            return "YOUR_VARIANT_ID_4";
        }
        return "YOUR_VARIANT_ID_5";
    }

    public static final String valueW = null;

    public static final String valueX = null;

    /**
     * A snapshot taken once at class init. setUploadHubDomain updates the stored preference but
     * not this field, gaTrackingId or oneSignalKey, which keep their values for the rest of the
     * process.
     */
    public static boolean isUploadHubDomain = readUploadHubDomain();

    /**
     * Unlike the key selectors, this has no isVariantG branch; the partner build gets the third
     * ID.
     */
    public static String getOneSignalAppId() {
        if (isMoojoyBuild) {
            return "YOUR_ONESIGNAL_APP_ID_1";
        }
        if (isVariantF) {
            return "YOUR_ONESIGNAL_APP_ID_2";
        }
        if (isMoocashPartnerBuild) {
            return "YOUR_ONESIGNAL_APP_ID_3";
        }
        return "YOUR_ONESIGNAL_APP_ID_4";
    }

    public final static String oneSignalKey = getOneSignalKey();

    /**
     * Returns false while App.getInstance() is null, and also when the domain_is_uploadhub key has
     * never been written.
     */
    private static boolean readUploadHubDomain() {
        if (App.getInstance() != null) {
            SharedPreferencesUtil spUtil = new SharedPreferencesUtil(App.getInstance());
            return spUtil.getBoolean("domain_is_uploadhub", false);
        }
        return false;
    }

    public static String getAltGaTrackingId() {
        if (isAltDomain) {
            return "YOUR_GA_TRACKING_ID_7";
        }
        return "YOUR_GA_TRACKING_ID_8";
    }

    /**
     * Re-reads the preference on every call, so it reflects a setUploadHubDomain call at once.
     */
    public static boolean isUploadHubEnabled() {
        return readUploadHubDomain();
    }

    public static void setUploadHubDomain(boolean uploadHubDomain){
        // Needs App's instance to be set. The new value is stored for isUploadHubEnabled and
        // getGaTrackingId to read on their next call.
        SharedPreferencesUtil spUtil = new SharedPreferencesUtil(App.getInstance());
        spUtil.putBoolean("domain_is_uploadhub", uploadHubDomain);
    }

    //------ Debug switches (LoginActivity, DebugDialog) --------------------------//

    public static boolean noticeControl;
    /**
     * These switches have no initializer, so each starts false. Since they are static and not
     * final, a change made anywhere is seen by the whole process.
     */
    public static boolean profileControl;
    public static boolean inviteEnabled;
    public static boolean testerEnabled;
    public static boolean doubleCoin;
    public static boolean phoneEnabled;
    public static boolean isPolice;
    public static boolean allowIntercom;

    public static boolean primaryEnabled;
    public static boolean trialpayEnabled;
    public static boolean peanutlabEnabled;
    public static boolean pollfishEnabled;
    public static boolean facebookNoCoinEnabled;
    public static boolean facebookEnabled;
    public static boolean webviewClickEnabled;
    public static boolean lockscreenPriorityEnabled;
    public static boolean videoEnabled;
    public static boolean forceEnabled;
    public static boolean forceMigrateEnabled;
    public static boolean updateEnabled;
    public static boolean migrateEnabled;
    public static boolean inStoreEnabled;
    public static boolean retentionEnabled;
    public static boolean cashbackEnabled;
    public static boolean sampleEnabled;
    public static boolean dailyClaimEnabled;
    public static boolean enableCashback;
    public static boolean staffEnabled;
    public static boolean gigEnabled;
    public static boolean enableInvite;
    public static boolean mopubEnabled;
    public static boolean fyberEnabled;
    public static boolean adcolonyEnabled;
    public static boolean shutdownEnabled;
    public static boolean searchRedirectEnabled;
    public static boolean redeemEnabled;
    public static boolean policeEnabled;
    public static boolean noticeControlEnabled;
    public static boolean autoDownloadEnabled;
    public static boolean doubleCoinEnabled;
    public static boolean adscendmediaEnabled;
    public static boolean gigsTaskEnabled;
    public static boolean codeEnabled;
    public static boolean appUsageEnabled;
    public static boolean questEnabled;
    public static boolean youtubeViewEnabled;
    public static boolean intercomEnabled;
    public static boolean synevikEnabled;
    public static boolean gamblingEnabled;
    public static boolean googlePayEnabled;
    public static boolean autoRedirectPageEnabled;
    public static boolean profileControlEnabled;
    public static boolean ironsourceEnabled;
    public static boolean gigsVideoContinuousEnabled;
    public static boolean gigClutterEnabled;
    public static boolean embedControlWebviewEnabled;
    public static boolean embedDoubleVideoEnabled;
    public static boolean forceScreenshotNotificationEnabled;

    //------ A. Optimize home --------------------------//

    public static boolean flagA = true;

    /**
     * Unlike the switches above, the flags in these sections have explicit defaults: flagA through
     * flagG are true and flagH is false.
     */
    public static boolean flagB = true;
    public static boolean flagC = true;
    public static boolean flagD = true;
    public static boolean flagE = true;
    public static boolean flagF = true;

    public static boolean flagG = true;

    public static boolean flagH = false;

    //------ B. Optimize Profile ------------------------//

    public static boolean flagI = true;
    public static boolean flagJ = true;
    public static boolean flagK = true;
    public static boolean flagL = true;

    //------ C. Optimize Play App ---------------------------//

    public static boolean flagM = true;
    public static boolean flagN = true;
    public static boolean flagO = true;
    public static boolean flagP = true;
    public static boolean flagQ = true;

    //------ D. Optimize Affiliate dialog and page ------------------//

    public static boolean flagR = true;
    /**
     * flagS is the only one of the three in this section that starts false.
     */
    public static boolean flagS = false;
    public static boolean flagT = true;

    //----- E. Optimize History Page --------------------------------//

    public static boolean flagU = true;
    public static boolean flagV = true;
    public static boolean flagW = true;

    //---- Custom ----

    public static boolean flagX = true;

    /**
     * flagY and flagZ have no initializer and start false, as do flagA0, flagB0, flagD0 and flagF0
     * below.
     */
    public static boolean flagY;

    public static boolean flagZ;

    // Enable disable fb app install in play now
    public static boolean flagA0;

    //True: Enable admob. False: disable admob
    public static boolean flagB0;

    // Change api ads backfill to high floor
    public static boolean flagC0 = false;

    // Enable (true) or disable (false) amazon ads backfill
    public static boolean flagD0;

    // Enable (true) or disable (false) amazon ads backfill with hostname (faster way, slower way)
    public static boolean flagE0 = false;

    // Disable mopub
    public static boolean flagF0;

    //------ J. Reduce loading time ----------------------//
    public static boolean flagH0;

    // Tracking prefix
    public static String trackingPrefix = "";

    // Tracking suffix (keep only one in both prefix and suffix)
    // Fill empty (setter) to disable this feature
    public static String trackingSuffix = "";

    // Debug prefix
    public static String debugPrefix = "";

    // Debug suffix (keep only one in both debug prefix and suffix)
    // Fill empty (setter) to disable this feature
    public static String debugSuffix = "";

    // View reward collect native result "collect x coint" - false: old result, true : Show Ads on view before get result

    public static boolean flagI0;

    /**
     * flagI0 and flagJ0 have no initializer, so both start false.
     */
    public static boolean flagJ0;

    // Local notification time scheduler

    public static boolean flagK0;

    // Use new layout play now new design

    public static boolean flagL0;

    // Config remote config

    public static boolean flagM0;
    /**
     * Like flagM0, these two have no initializer and start false.
     */
    public static boolean flagN0;
    public static boolean flagO0;

    // Ad refresher

    public static boolean flagP0;

    // Onesignal test

    public static boolean flagQ0;

    // Heroboost ads

    public static boolean flagR0;

    // Vgplay ads

    public static boolean flagS0;

    // Rollic ads

    public static boolean flagT0;

    // Enable ad priority config

    public static boolean flagU0;

    // Check option crashlytic

    public static boolean flagV0;

    // Microsoft SDK ads

    public static boolean flagW0;

    // Moo ads

    public static boolean flagX0;

    //Test alt value
    public static boolean flagC0Alt = false;
    /**
     * The Alt defaults do not all match their counterparts. flagE0Alt starts true where flagE0 is
     * false, and flagD0Alt is explicitly false while flagD0 has no initializer.
     */
    public static boolean flagD0Alt = false;
    public static boolean flagE0Alt = true;
}
