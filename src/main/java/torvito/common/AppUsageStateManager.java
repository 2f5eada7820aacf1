/*
 * Decides from Android usage statistics whether an offer's app counts as used, and helps the user
 * open the usage-access settings. The check is gated by the cached notice's fail_postback_gem
 * settings and by an is_activity_found preference, which openUsageAccessSettings clears when the
 * settings screen cannot be opened. When the gate is off, hasUsageAccess and isAppUsedRecently
 * report success without querying. Each instance holds a UsageStatsManager and a notice snapshot,
 * while the SharedPreferencesUtil is static and created by whichever method first needs it.
 */
package torvito.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Analytics;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import java.util.List;

public class AppUsageStateManager {
    private final Context context;
    private final NoticeResponse notice;
    private UsageStatsManager usageStatsManager;
    /**
     * Shared by all instances. isUsageEnabled and isUsageFallbackEnabled read it without creating
     * it, so the constructor, hasUsageAccess or openUsageAccessSettings must have run first.
     */
    private static SharedPreferencesUtil sharedPrefs;

    @SuppressLint("WrongConstant")
    public AppUsageStateManager(Context context) {
        this.context = context;
        // Below Lollipop, usageStatsManager stays null, and the query methods then return false or
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        }

        // Snapshot that isAppUsedRecently uses for min_use_minute; it falls back to a fresh load
        // when this is null.
        this.notice = NoticeBackend.loadCachedUpdate();

        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtil(this.context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        if (sharedPrefs == null) {
            sharedPrefs = new SharedPreferencesUtil(context);
        }
        if (!isUsageFallbackEnabled()) {
            return true;
        }
        AppOpsManager lAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = lAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Lollipop or later and the settings screen not marked missing. Unlike isUsageFallbackEnabled,
     * it ignores the notice.
     */
    private static boolean isUsageEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && sharedPrefs.getBoolean("is_activity_found", true);
    }

    /**
     * Requires the manifest to request PACKAGE_USAGE_STATS; whether the user has granted it is
     * checked separately by hasUsageAccess.
     */
    public static boolean canTrackUsage(Context context) {
        return declaresUsagePermission(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * If the settings screen cannot be opened, is_activity_found is stored as false, which turns
     * off both gates from then on. A SecurityException is also reported to analytics with the
     * device model.
     */
    public static void openUsageAccessSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (sharedPrefs == null) {
                sharedPrefs = new SharedPreferencesUtil(context);
            }
            sharedPrefs.putBoolean("is_activity_found", false);
        } catch (SecurityException e) {
            if (sharedPrefs == null) {
                sharedPrefs = new SharedPreferencesUtil(context);
            }
            sharedPrefs.putBoolean("is_activity_found", false);
            Analytics.sendGaEvent("History", "App Usage", Build.MODEL);
        }
    }

    /**
     * Matches requested permissions by substring, and returns false when the package is not found.
     */
    private static boolean declaresUsagePermission(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(Utils.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            for (String perm : info.requestedPermissions) {
                if (perm.contains("PACKAGE_USAGE_STATS")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The gate is on only on Lollipop or later, with a cached notice whose fail_postback_gem is
     * enabled, and with the settings screen not marked missing.
     */
    private static boolean isUsageFallbackEnabled() {
        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && notice != null
                && notice.fail_postback_gem.enable
                && sharedPrefs.getBoolean("is_activity_found", true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isAppUsedRecently(String packageName, long startTime) {
        if (!isUsageFallbackEnabled()) {
            return true;
        }

        if (context == null || usageStatsManager == null || !AppUsageStateManager.hasUsageAccess(context)) {
            return false;
        }
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                startTime * 1000, System.currentTimeMillis());

        long totalForeground = 0L;
        boolean found = false;
        for (UsageStats st : stats) {
            if (st.getPackageName().equals(packageName) && st.getLastTimeUsed() > startTime * 1000) {
                // Logs only the minute-of-hour part of each bucket, not the full duration that is
                // summed.
                Logger.logUrl(packageName + "\t" + toMinuteOfHour(st.getTotalTimeInForeground()));
                Logger.logUrl("startTime:" + startTime);
                // Total minutes in the foreground, summed over all matching buckets.
                totalForeground += st.getTotalTimeInForeground();
                found = true;
            }
        }
        NoticeResponse current = notice != null ? notice : NoticeBackend.loadCachedUpdate();
        return found && current != null
                && totalForeground / 1000 / 60 >= current.fail_postback_gem.min_use_minute;
    }

    /**
     * Minute part of a duration, wrapping every hour: 3,900,000 ms is 65 minutes and gives 5.
     */
    private int toMinuteOfHour(long milli) {
        return (int)(milli / 1000 / 60 % 60);
    }

    /**
     * Returns 0 when the package is not installed, and getForegroundTime then skips the query.
     */
    public long getFirstInstallTime(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 16384);
            return info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getForegroundTime(String packageName) {
        if (usageStatsManager == null || context == null || !AppUsageStateManager.isUsageEnabled()
                || !AppUsageStateManager.hasUsageAccess(context)) {
            return 0;
        }
        long time = getFirstInstallTime(context, packageName);
        long totalForeground = 0L;
        if (time > 0) {
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, time,
                    System.currentTimeMillis());

            for (UsageStats st : stats) {
                if (st.getPackageName().equals(packageName) && st.getLastTimeUsed() > time) {
                    totalForeground = st.getTotalTimeInForeground();
                }
            }
        }
        return totalForeground;
    }
}
