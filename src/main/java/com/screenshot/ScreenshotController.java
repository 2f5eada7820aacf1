/*
 * Drives a screen capture of the app the user had open. startScreenshot stores the activity,
 * fragment and extras in static fields, then requestRequiredPermission checks overlay, usage
 * access and storage in turn, opening one screen for the first grant that is missing before it
 * asks for screen capture. Each settings or prompt round trip comes back through
 * handleActivityResult or resumeAfterUsageAccess, which re-enter the same chain. Once capture is
 * granted, the opened app or site from the extras is brought to the front and ScreenshotService is
 * started with the extras. A local "screenshot_respond_receiver" broadcast then reaches
 * respondReceiver, which has the solver take the image half a second later and stops both
 * services.
 */
package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class ScreenshotController {
    /**
     * Weak so the controller does not keep the activity alive; getCurrentActivity reads it
     * directly, so startScreenshot must run before any other static method that uses it.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Created in requestRequiredPermission just before the capture prompt, then used by
     * handleActivityResult on approval and by respondReceiver to take the image.
     */
    private static ScreenshotSolver solver;
    /**
     * Launches every prompt and settings screen, so results for codes 1001, 1003 and 1004 arrive
     * at this fragment's host and are handled by handleActivityResult.
     */
    private static Fragment fragment;
    /**
     * Keys read here are top_most_app, opened_app, file_name and force_notification_screenshot;
     * the whole bundle is also added to the service intent.
     */
    private static Bundle screenshotExtras;
    /**
     * Used by the dialog buttons so the permission chain starts from the activity rather than the
     * application context.
     */
    private Activity activity;
    /**
     * Reset from the extras on each startScreenshot; when true, isNotificationCaptureAvailable
     * returns true whatever the manifest declares.
     */
    private static Boolean forceNotificationScreenshot = false;
    /**
     * Reused across runs: setClass retargets it, and putExtras adds the current extras on top of
     * any left from an earlier run.
     */
    private static Intent serviceIntent;
    /**
     * Set just before opening usage access settings and cleared only once access is seen, so
     * returning without granting keeps it set.
     */
    private static boolean usageAccessRequested = false;

    /**
     * Returns null once the activity has been collected.
     */
    public static Activity getCurrentActivity() { return activityRef.get(); }
    public static ScreenshotController newInstance() {
        return new ScreenshotController();
    }

    // Path to store app screenshots
    public static String saveDirectory = Environment.getExternalStorageDirectory()
            .toString() + "/NorvaRio/Screenshot/";

    // Responder for receiving ACK after screenshot service showing notifications
    private final BroadcastReceiver respondReceiver = new BroadcastReceiver() {
    // Acts only on Lollipop and later and only after startScreenshot has set a fragment; the
    // Runnable runs 500 ms later on the receiving thread's looper.
    @Override
    public void onReceive(Context context, final Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fragment != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(solver != null) {
                        // A missing extra defaults to true, so only an explicit false skips the
                        // capture; the solver's handler is stopped in both cases.
                        if(intent.getBooleanExtra("screenshot_success_receiver", true)) {
                            solver.screenshot();
                        }

                        solver.stopHandler();
                    }

                    // Both services are stopped whether or not a capture was taken, which ends the
                    // foreground capture service started in requestRequiredPermission.
                    if(getCurrentActivity() != null) {
                        getCurrentActivity().stopService(new Intent(getCurrentActivity(), ScreenshotShotterService.class));
                        getCurrentActivity().stopService(new Intent(getCurrentActivity(), ScreenshotService.class));
                    }
                } // run after 500ms delay
            }, 500);
        }
    }};

    // Receiver for the notification-shown broadcast; it does nothing
    private final BroadcastReceiver notificationShownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    };

    // Shows the tutorial once, otherwise reopens the target app and starts the screenshot service
    private static void startScreenshotService() {
        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(getCurrentActivity());
        // The tutorial shows only in notification mode and only once, because the flag is stored
        // before launch; its result, code 1003, calls this method again, which then takes the else
        // branch.
        if(isNotificationCaptureAvailable(getCurrentActivity().getApplicationContext())
                && !sharedPreferencesUtil.getBooleanValue("pref_screenshot_tutorial", false)) {
            sharedPreferencesUtil.putBooleanValue("pref_screenshot_tutorial", true);
            Intent i = new Intent(getCurrentActivity(), ScreenshotTutorialActivity.class);
            fragment.startActivityForResult(i, 1003);
        } else {
            String topMostApp = screenshotExtras.getString("top_most_app");
            String openedApp = screenshotExtras.getString("opened_app");
            if(openedApp != null && !openedApp.isEmpty()) {
                if(URLUtil.isNetworkUrl(openedApp)) {
                    // open website
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.setData(Uri.parse(openedApp));
                    fragment.startActivity(browserIntent);
                } else {
                    // open installed app or playstore
                    PackageManager pm = getCurrentActivity().getPackageManager();
                    Intent launchIntent = pm.getLaunchIntentForPackage(openedApp);
                    // Example: top_most_app "com.android.vending" with opened_app "a.b" installed
                    // gives the store details page for "a.b"; if opened_app is the store itself,
                    // its launch intent is used. A package that is not installed has no launch
                    // intent and also goes to the details page.
                    if(launchIntent != null && (!"com.android.vending".equals(topMostApp)
                            || openedApp.equals("com.android.vending"))) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(launchIntent);
                    } else {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        marketIntent.setData(Uri.parse("market://details?id=" + openedApp));
                        fragment.startActivity(marketIntent);
                    }
                }
            }

            // start service to show notification
            if(serviceIntent != null) {
                serviceIntent.setClass(getCurrentActivity(), ScreenshotService.class);
            } else {
                serviceIntent = new Intent(getCurrentActivity(), ScreenshotService.class);
            }

            serviceIntent.putExtras(screenshotExtras);
            getCurrentActivity().startService(serviceIntent);
        }
    }

    // Screenshot available via notification?
    public static boolean isNotificationCaptureAvailable(Context context) {
        // Example: a manifest declaring storage and overlay but not usage stats gives declares
        // true and all false, so notification mode; declaring all three turns it off.
        return forceNotificationScreenshot || (declaresStoragePermission(context) && !hasAllPermissions(context));
    }

    // Does the manifest request the usage stats, storage and overlay permissions?
    public static boolean hasAllPermissions(Context context) {
        // Counts requested entries containing any of the three substrings and is true only when
        // exactly three entries match; an unknown package prints the trace and leaves the count at
        // 0.
        int i = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(Utils.getAppId(context),
                    PackageManager.GET_PERMISSIONS);

            for (String p : info.requestedPermissions) {
                if (p.contains("PACKAGE_USAGE_STATS") || p.contains("WRITE_EXTERNAL_STORAGE") || p.contains("SYSTEM_ALERT_WINDOW")) {
                    i++;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return i == 3;
    }

    public static boolean hasStoragePermission(Context context) {
        // Below Marshmallow storage is granted at install, so the check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasUsageStatsAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }

        // checkOpNoThrow returns a mode instead of throwing; any mode other than allowed,
        // including the default, counts as no access.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        // Queries a 1,000,000 ms window (about 16.7 minutes) ending now; an empty result counts as
        // no access even when the op is allowed.
        long now = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000 * 1000, now);
        return stats != null && !stats.isEmpty();
    }

    public static boolean declaresStoragePermission(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(Utils.getAppId(context), PackageManager.GET_PERMISSIONS);

            // Returns at the first matching entry; an unknown package falls through to false.
            for (String p : info.requestedPermissions) {
                if (p.contains("WRITE_EXTERNAL_STORAGE")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean canDrawOverlay(Context context) {
        // The test is greater than Marshmallow, so on Marshmallow itself this step is skipped and
        // the app-op check below decides.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
            return true;
        }

        // When LockscreenReceiver.isMiuiFloatWindowOpAllowed() is false, the result is false with
        // no further checks.
        if(!LockscreenReceiver.isMiuiFloatWindowOpAllowed()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    // An exception here is only printed, and control falls through to the test
                    // view.
                    return manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Fall back to adding and removing a test view
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false;

            // A zero-size view with the window type from Utils.getLockscreenWindowFlag; if addView
            // does not throw, the window is allowed, and the view is removed at once.
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Utils.getLockscreenWindowFlag(), 24, -2);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // screenshot notifications service permission request
    private static void requestRequiredPermission(Context context) {
        // Checks run in order: overlay, usage access, storage, capture. Each missing grant opens
        // one screen and returns, and the chain restarts from handleActivityResult (1001) or
        // resumeAfterUsageAccess. Notification mode skips the first two checks.
        if(!isNotificationCaptureAvailable(context)) {
            if(!canDrawOverlay(context)) {
                // Tries two security-center permission editors, then this app's details settings;
                // an editor that cannot be started throws and moves to the next. NEW_TASK is set
                // because they start from the application context.
                if(!LockscreenReceiver.isMiuiFloatWindowOpAllowed()) {
                    Intent intent;
                    try {
                        intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", Utils.getAppId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getCurrentActivity().getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        try {
                            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", Utils.getAppId());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getCurrentActivity().getApplicationContext().startActivity(intent);
                        } catch (Exception e1) {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", Utils.getAppId(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getCurrentActivity().getApplicationContext().startActivity(intent);
                        }
                    }
                } else {
                    // Opens the overlay settings for this package; code 1001 re-checks on return.
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + Utils.getAppId(context)));
                    fragment.startActivityForResult(i, 1001);
                }

                return;
            } else if (!hasUsageStatsAccess(context)) {
                // Set before leaving so resumeAfterUsageAccess knows to continue once access is
                // granted.
                usageAccessRequested = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                context.startActivity(intent);
                return;
            }
        }

        if (!hasStoragePermission(context)) {
            // The grant or denial goes to the fragment's permission result callback, not to
            // handleActivityResult.
            fragment.requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
            return;
        }

        // A missing or empty file_name skips capture, so the chain ends here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && screenshotExtras != null &&
            !screenshotExtras.getString("file_name", "").isEmpty()) {
            final Intent captureService = new Intent(getCurrentActivity(), ScreenshotShotterService.class);

            // Start the capture service as a foreground service on the main thread
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override public void run() {
                    ContextCompat.startForegroundService(getCurrentActivity(), captureService);
                }
            });

            // The projection manager and capture thread are set up before the prompt so that code
            // 1004 can hand the grant straight to this solver.
            solver = new ScreenshotSolver(saveDirectory, screenshotExtras.getString("file_name", ""));
            solver.callForTheProjectionManager(getCurrentActivity());
            solver.startCaptureHandlingThread();
            fragment.startActivityForResult(solver.createCaptureIntent(),
                    1004);
        }
    }

    // result of overlay permission, screen capture prompt or tutorial
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // Codes 1001 (overlay settings), 1004 (capture prompt) and 1003 (tutorial); other codes
        // are ignored.
        switch (requestCode) {
            case 1001:
                // Continues only if the overlay is now allowed; otherwise the chain stops quietly.
                if (canDrawOverlay(activity)) {
                    requestRequiredPermission(activity);
                }
                break;

            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The solver receives the grant before startScreenshotService shows the
                        // tutorial or reopens the target app.
                        solver.afterActivityResult(getCurrentActivity(), resultCode, data);
                        startScreenshotService();
                    }
                } else {
                    // On denial, the capture service started before the prompt is stopped.
                    getCurrentActivity().stopService(new Intent(getCurrentActivity(), ScreenshotShotterService.class));
                    Toast.makeText(getCurrentActivity(), R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
                }
                break;

            case 1003:
                // The tutorial continues whatever result code it returns.
                startScreenshotService();
                break;
        }
    }

    // register receiver to receive service notifications
    public void registerReceivers(FragmentActivity context) {
        // Uses LocalBroadcastManager, so only in-process broadcasts with these actions arrive; the
        // same instance must call unregisterReceivers.
        LocalBroadcastManager.getInstance(context).registerReceiver(respondReceiver, new IntentFilter("screenshot_respond_receiver"));
        LocalBroadcastManager.getInstance(context).registerReceiver(notificationShownReceiver, new IntentFilter("screenshot_notification_shown_receiver"));
    }

    // when the page that registered them goes away
    public void unregisterReceivers(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(respondReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationShownReceiver);
    }

    // after returning from the usage access settings
    public void resumeAfterUsageAccess(Context context) {
        // Runs only once per request, and only after access is confirmed, then resumes the
        // permission chain.
        if(usageAccessRequested && hasUsageStatsAccess(context)) {
            usageAccessRequested = false;
            requestRequiredPermission(context);
        }
    }

    public void startScreenshot(Activity activity, Fragment fragment, Bundle extras) {
        this.activity = activity;
        activityRef = new WeakReference<>(activity);
        // Replaces the static default with the app-specific external files directory plus
        // "Screenshot", which has no trailing separator.
        saveDirectory = new File(activity.getExternalFilesDir(null)
                .getAbsoluteFile().getAbsolutePath(), "Screenshot").getAbsolutePath();
        ScreenshotController.fragment = fragment;
        screenshotExtras = extras;
        // A missing key reads as false, which turns off forced notification mode.
        forceNotificationScreenshot = extras.getBoolean("force_notification_screenshot");

        // Outside notification mode, a dialog appears unless overlay, usage access and storage are
        // all granted; in notification mode, it appears only when storage is declared but not
        // granted.
        if(!isNotificationCaptureAvailable(activity.getApplicationContext())) {
            if(!(canDrawOverlay(activity) && hasUsageStatsAccess(activity) && hasStoragePermission(activity.getApplicationContext()))){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.screenshot_permission);
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the stored activity rather than the dialog's context, so later
                        // startActivity calls come from an activity.
                        requestRequiredPermission(ScreenshotController.this.activity);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        } else if (declaresStoragePermission(activity.getApplicationContext()) && !hasStoragePermission(activity.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.screenshot_storage_permission);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestRequiredPermission(ScreenshotController.this.activity);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // Reached when nothing is missing, so the chain goes straight to the capture step.
        requestRequiredPermission(activity.getApplicationContext());
    }

    // minimum screenshot requirements
    public static boolean hasAnyPermission(Context context) {
        // hasAllPermissions being true implies storage is declared, so on Lollipop and later this
        // reduces to whether storage is declared.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (hasAllPermissions(context) || declaresStoragePermission(context));
    }

    public String findScreenshotPath(String name) {
        File mydir = new File(saveDirectory);
        // Creates the directory on every call and ignores the result.
        mydir.mkdirs();

        // Example: name "42" gives <saveDirectory>/screenshot_42.jpg, returned as an absolute path
        // only if the file exists, otherwise null.
        String fname = "screenshot_" + name + ".jpg";
        String path = mydir.toString();
        File yourFile = new File(path, fname);
        return yourFile.exists() ? yourFile.getAbsolutePath() : null;
    }
}
