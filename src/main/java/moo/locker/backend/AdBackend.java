/*
 * Builds and sends the lockscreen's requests to the ad and task servers. getFeaturedTasks posts to
 * the gigs endpoint and getItem posts to the ad endpoint, and each returns a Result that carries
 * either a parsed response or an Error. Both requests take their parameters from getParams, which
 * builds one of two sets depending on the tag. The gigs set reads skip lists and a debug flag from
 * preferences. The ad set adds device identifiers and an encrypted, comma-joined list of
 * launchable package names. Both calls return OFFLINE before sending anything when there is no
 * connection.
 */
package moo.locker.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.LockscreenGigsResponse;
import moo.locker.core.App;
import moo.locker.core.Error;
import moo.locker.core.Http;
import moo.locker.core.Result;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class AdBackend {

    public static final String PREF_TEST_AUTO_REDIRECT_PAGE = "test_auto_redirect_page";
    /**
     * These type codes select the tag in getTag and the ad count in getParams: AD_TYPE asks for
     * one ad, while AD_OFFERS and AD_ALL ask for 24 with prv set.
     */
    private static final int AD_TYPE = 1;
    private static final int AD_ALL = 2;
    private static final int AD_OFFERS = 3;
    /**
     * Preference key removed by resetInstalledApps; nothing in this class writes it.
     */
    private static final String INSTALLED_APPS = "installed_apps";
    private static final String TASK_GET_AZ_ADS = "task_get_az_ads";
    private static final String TASK_GET_LOCKSCREEN_GIGS = "task_get_lockscreen_gigs";

    private final SharedPreferencesUtil mPref;
    private final Context mContext;

    public AdBackend(Context context) {
        this.mContext = context;
        mPref = new SharedPreferencesUtil(mContext);
    }

    /**
     * Reports whether this app's own manifest requests a permission whose name contains
     * PACKAGE_USAGE_STATS; if the package lookup fails, the error is printed and the result is
     * false.
     */
    private static boolean checkPermissionAdded(Context context) {
        try {
            PackageInfo app = context.getPackageManager().getPackageInfo(Utils.getAppId(), PackageManager.GET_PERMISSIONS);
            for (String str : app.requestedPermissions) {
                if (str.contains("PACKAGE_USAGE_STATS")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getDeviceInstalledApps() {
        HashSet<String> packageNames = new HashSet<>();
        PackageManager pm = App.getInstance().getPackageManager();
        // installed applications are queried but not collected
        pm.getInstalledApplications(PackageManager.GET_META_DATA);

        String data = packageNames.toString().replaceAll("\\[|\\]", "").replaceAll(" ", "");
        return Utils.encrypt(data);
    }

    /**
     * Builds the request tag: AD_TYPE gives "AdBackend.getAd", AD_ALL gives "AdBackend.getAllAd",
     * and an unknown type leaves just "AdBackend.".
     */
    private static String getTag(int type) {
        String tag = "AdBackend.";
        switch (type) {
            case AD_ALL:
                tag += "getAllAd";
                break;
            case AD_OFFERS:
                tag += "offers";
                break;
            case AD_TYPE:
                tag += "getAd";
                break;
            default:
                break;
        }
        return tag;
    }

    /**
     * Collects the package name of every activity that answers ACTION_MAIN, comma-joins the names
     * and encrypts the result. If the query throws a RuntimeException, no names are added. The
     * method is synchronized on the class, so concurrent ad requests enumerate the packages one at
     * a time.
     */
    private static synchronized String getSystemInstalledApps() {
        HashSet<String> packageNames = new HashSet<>();
        Set<String> installedPackages = new HashSet<>();

        // collect packages that have a main activity
        PackageManager pm = App.getInstance().getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        List<ResolveInfo> launcherApps = null;
        try {
            launcherApps = pm.queryIntentActivities(launcherIntent, 0);
        } catch (RuntimeException ex) {
        }
        if (launcherApps != null) {
            for (ResolveInfo packInfo : launcherApps) {
                packageNames.add(packInfo.activityInfo.applicationInfo.packageName);
            }
        }
        installedPackages.addAll(packageNames);
        // The names come out in HashSet iteration order, not in the order the query returned them,
        // and duplicates from several activities of one package appear only once.
        String data = TextUtils.join(",", installedPackages);
        return Utils.encrypt(data);
    }

    public static boolean isMissingUsagePermission(Context context) {
        // Counts as missing when the manifest lacks the permission or the device runs below
        // Lollipop (API 21), so API 19 with the permission declared is still missing.
        boolean missing = !checkPermissionAdded(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        return missing;
    }

    public static void resetInstalledApps(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().remove(INSTALLED_APPS).apply();
    }

    /**
     * Picks one of two separate parameter sets by comparing the tag with TASK_GET_LOCKSCREEN_GIGS;
     * the type argument is read only in the ad branch.
     */
    private Map<String, String> getParams(String tag, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        if (tag.equals(TASK_GET_LOCKSCREEN_GIGS)) {
            // app_use is 1 only when the permission is declared and the OS is Lollipop or later;
            // otherwise it is 0.
            params.put("app_use", String.valueOf(isMissingUsagePermission(mContext) ? 0 : 1));

            boolean testAutoRedirect = mPref.getBooleanValue(PREF_TEST_AUTO_REDIRECT_PAGE, false);
            if (testAutoRedirect) params.put("dbg", "1");

            params.put("op", "lockscreen_gig");
            // Stored ids are sent comma-joined, so {"12","40"} becomes "12,40" in set order; an
            // empty set leaves the parameter out entirely.
            Set<String> skipGigId = mPref.getStringSetValue("skip_gig_featured", new HashSet<String>());
            if (skipGigId.size() > 0) {
                params.put("skip_gid", TextUtils.join(",", skipGigId));
            }
            Set<String> skipCampaignId = mPref.getStringSetValue("skip_gig_task", new HashSet<String>());
            if (skipCampaignId.size() > 0) {
                params.put("skip_cid", TextUtils.join(",", skipCampaignId));
            }
        } else {
            params.put("v", "2");
            params.put("app_type", Utils.getAppType());

            // Every ad request enumerates and encrypts the launcher packages again; nothing is
            // cached here.
            String fkw = getSystemInstalledApps();
            params.put("fkw", fkw);

            String udid = Utils.getUDID();
            String adid = Utils.getAdvertisingId();
            String app = Utils.getAppId(App.getInstance());

            // Each identifier is sent only when it is non-null and non-empty, so the server may
            // receive any subset of udid, adid and app.
            if (udid != null && !udid.isEmpty()) params.put("udid", udid);
            if (adid != null && !adid.isEmpty()) params.put("adid", adid);
            if (app != null && !app.isEmpty()) params.put("app", app);

            if (type == AD_TYPE) {
                params.put("ads", "1");
            } else if (type == AD_OFFERS || type == AD_ALL) {
                params.put("prv", "1");
                params.put("ads", "24");
            }

            params.put("grp", "mc");
            boolean isDoubleCoinStarted = mPref.getBooleanValue("is_double_coin_started", false);
            if (isDoubleCoinStarted) {
                params.put("dbc", "1");
            }
            params.put("mdl", Utils.getDeviceName());
        }

        return params;
    }

    /**
     * fetches the featured tasks to show in Lockscreen
     *
     * @return Result holding a LockscreenGigsResponse
     */
    public Result getFeaturedTasks() {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        String url = Link.GIGS_URL;
        Result result = Http.request()
                .url(url)
                .tag(TASK_GET_LOCKSCREEN_GIGS)
                .post(getParams(TASK_GET_LOCKSCREEN_GIGS, 0))
                .send();

        // A successful request with a body is parsed. An object gives a Result holding the
        // response, and a parse failure or a null from Gson gives DATA. A failed request or a null
        // body gives NETWORK.
        if (result.isSuccess()) {
            String data = (String) result.getResult();
            if (data != null) {
                LockscreenGigsResponse response = null;
                try {
                    response = App.gson().fromJson(data, LockscreenGigsResponse.class);
                } catch (JsonSyntaxException ignore) {
                }
                if (response != null) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * gets a new line item in Lockscreen
     *
     * @return Result holding an AdsResponse
     */
    public Result getItem() {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        String url = Link.AD_DATA_URL;
        Result result = Http.request()
                .disableUpdateCookie()
                .url(url)
                .post(getParams(TASK_GET_AZ_ADS, AD_TYPE))
                .tag(getTag(AD_TYPE))
                .send();

        if (result.isSuccess()) {
            String data = (String) result.getResult();
            // A literal "null" body, in any case, means there is no ad to show and is reported as
            // EMPTY. Parsing it with Gson would otherwise yield null and be reported as DATA.
            if ("null".equalsIgnoreCase(data)) {
                return new Result(Error.EMPTY);
            } else {
                AdsResponse response = null;
                try {
                    response = App.gson().fromJson(data, AdsResponse.class);
                } catch (JsonSyntaxException ignore) {
                }
                // The parsed response must also carry success as true; a response with success
                // false is treated like unparseable data.
                if (response != null && response.success) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }
}
