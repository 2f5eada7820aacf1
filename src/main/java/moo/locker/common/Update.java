/*
 * Checks a NoticeResponse for a newer build or a migration target, downloads the APK into an
 * app-specific folder, prompts the user, and hands install or link-opening work back to a
 * Listener. The entry point check stores the listener and APK name in static fields. It then
 * either reports a result at once or starts a DownloadTask, whose progress and completion go to
 * that same listener. openPromptDialog later shows either a throttled alert or a MigrateDialog,
 * and every upgrade button goes through onClickedUpgradeButton, which wraps installApk or
 * openPlayStore in a callback the listener runs. State is shared through static fields, so check
 * must run before an upgrade file is installed, because the file name uses sApkName and the folder
 * uses FOLDER_NAME; destroy drops the references afterwards.
 */
package moo.locker.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import common.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.backend.Link;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.ProfileBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.App;
import moo.locker.core.Http;
import moo.locker.core.Logger;
import moo.locker.dialog.MigrateDialog;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Holds only static members, so one update flow is active per process at a time and its state
 * outlives any single activity.
 */
public class Update {
    private static final String LOCATION_EXTERNAL = "external";
    private static final String LOCATION_INTERNAL = "internal";
    public static final String FROM_HYDRA = "from_hydra";
    public static final String MOOCASH_ACTIVITY = "torvito.activity.LoginActivity";
    /**
     * Reassigned to the app name on every check, so the download folder path depends on check
     * having run first.
     */
    public static String FOLDER_NAME = "MooCash";
    /**
     * Preference key for the time, from Utils.nowTimestamp, of the last prompt shown;
     * openPromptDialog reads it to throttle repeated prompts.
     */
    public final static String PREF_PROMPT_UPDATE_TIMESTAMP = "preft_prompt_update_timestamp";
    /**
     * Seconds added to the stored prompt time: 60 (one minute) when logging is enabled, else
     * 60*60*24*5 = 432000 (five days).
     */
    private final static int EXPIRY = App.ENABLE_LOGGER ? 1 * 60 : 60 * 60 * 24 * 5;
    private static final String SEP = File.separator;
    private static SharedPreferencesUtil mPref;
    /**
     * Set by check and read by download tasks and dialog callbacks; most readers null-check it,
     * but onClickedContactUs and onClickedUpgradeButton expect it to be set.
     */
    private static Listener sListener;
    /**
     * Package name taken from the last path segment of the migrate or upgrade URL; used to name
     * upgrade files and as the package redirect tries to launch.
     */
    private static String sApkName = "";
    private static AlertDialog sDialog;
    /**
     * True while a DownloadTask runs; both download methods check it so only one download starts,
     * and doInBackground clears it on every exit path.
     */
    private static boolean sDownloadStarted;
    /**
     * The MigrateDialog currently shown; cleared when the dialog is destroyed or the user
     * upgrades, and while non-null it stops openPromptDialog from creating another.
     */
    private static MigrateDialog sMigrateDialog;

    /**
     * Public entry with migrate set to true, so a response carrying both force_migrate and migrate
     * takes the migration branch first.
     */
    public static void check(Context context, NoticeResponse update, Listener listener) {
        check(context, update, listener, true);
    }

    /**
     * Clears the listener and dialog references; tasks and callbacks that null-check them then do
     * nothing when they finish.
     */
    public static void destroy() {
        sListener = null;
        sDialog = null;
        sMigrateDialog = null;
    }

    /**
     * If the update APK is already complete on disk, reports success at once with upgrade=false.
     * Otherwise it starts a background download unless one is already running, in which case the
     * call does nothing.
     */
    private static void downloadUpdateApk(NoticeResponse update) {
        if (update != null) {
            File apk = getUpdateApk(update);
            if (apk.exists()) {
                getMd5OfFile(apk.getAbsolutePath());
                if (sListener != null) {
                    sListener.onComplete(true, false, false);
                }
            } else if (!sDownloadStarted) {
                DownloadTask task = new DownloadTask(update, false);
                // The flag is raised before the task starts, so a check arriving in the meantime
                // cannot start a second task.
                sDownloadStarted = true;
                // executeOnExecutor exists only from API 11 (above GINGERBREAD_MR1), where plain
                // execute runs tasks one after another; the thread pool keeps the download from
                // queueing behind other AsyncTasks.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Same flow as downloadUpdateApk but for the upgrade file named from sApkName. Returns true
     * only when a new download actually starts, and false when the file exists, a download is
     * running, or update is null.
     */
    private static boolean downloadUpgradeApk(NoticeResponse update) {
        if (update != null) {
            File apk = getUpgradeApk(update);
            if (apk.exists()) {
                getMd5OfFile(apk.getAbsolutePath());
                if (sListener != null) {
                    sListener.onComplete(true, true, false);
                }
            } else if (!sDownloadStarted) {
                DownloadTask task = new DownloadTask(update, true);
                sDownloadStarted = true;
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
                return true;
            }
        }
        return false;
    }

    private static boolean externalStorageExist() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Takes the last '/' segment of url and strips everything from its final dot: a/b/pkg.name.apk
     * gives pkg.name, and a/b/pkg.name.apk?dl=1 also gives pkg.name. Returns null when the segment
     * has no dot or starts with one, or when url is null, because the NullPointerException is
     * caught.
     */
    private static String getApkName(String url) {
        try {
            String name;
            String[] split;
            split = url.split("/");
            name = split[split.length - 1];
            if (name.indexOf(".") > 0) {
                return name.substring(0, name.lastIndexOf("."));
            }
        } catch (NullPointerException e) {
        }
        return null;
    }

    /**
     * Folder named FOLDER_NAME under the app-specific external files directory; check resets
     * FOLDER_NAME to the app name.
     */
    private static String getDownloadFolder() {
        Context context = App.getInstance();
        return context.getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath() + SEP + FOLDER_NAME;
    }

    /**
     * Reads the file in 1024-byte chunks into an MD5 digest and returns it as uppercase hex. Any
     * failure, such as a missing file, is printed and yields an empty string.
     */
    public static String getMd5OfFile(String filePath) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            input.close();
            byte[] md5Bytes = md5Hash.digest();
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte becomes two zero-padded digits: 0x0A gives 266, hex 10a, then 0a.
            for (byte b : md5Bytes)
                returnVal += Integer.toString((b & 0xff) + 0x100, 16)
                        .substring(1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.e("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }

    /**
     * Download target before completion: for app x and version 1.2 this is update/x_1.2.tmp,
     * renamed to x_1.2.apk once the download is complete.
     */
    private static File getTempUpdateApk(NoticeResponse update) {
        String fileName = String.format("%s_%s.tmp", update.app, update.version);

        return new File(getUpdateFolder(), fileName);
    }

    /**
     * Keyed by sApkName rather than update.app, so the name depends on check having set sApkName.
     */
    private static File getTempUpgradeApk(NoticeResponse update) {
        String fileName = String.format("%s_%s_upgrade.tmp", sApkName, update.version);
        return new File(getUpdateFolder(), fileName);
    }

    private static File getUpdateApk(NoticeResponse update) {
        String fileName = String.format("%s_%s.apk", update.app, update.version);

        return new File(getUpdateFolder(), fileName);
    }

    /**
     * All temp and final APKs share this update subfolder, which DownloadTask creates when it is
     * missing.
     */
    private static File getUpdateFolder() {
        return new File(getDownloadFolder(), "update");
    }

    private static File getUpgradeApk(NoticeResponse update) {
        String fileName = String.format("%s_%s_upgrade.apk", sApkName, update.version);
        return new File(getUpdateFolder(), fileName);
    }

    /**
     * Starts the system installer for the downloaded update or upgrade file, chosen by isUpgrage.
     * From Android N, file URIs cannot be passed to other apps, so the file is exposed through a
     * FileProvider with authority appId + ".provider" and read permission is granted. Older
     * releases use a plain file URI with the APK MIME type.
     */
    public static void installApk(Context context, NoticeResponse noticeResponse, boolean isUpgrage) {
        File apk = isUpgrage ? getUpgradeApk(noticeResponse) : getUpdateApk(noticeResponse);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, Utils.getAppId(context) + ".provider", apk);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context != null) {
            // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set in
            // both branches.
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Detects the store app by asking PackageManager for its package; NameNotFoundException means
     * it is not installed.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // A link that is not a direct APK download is treated as a page to open instead of installing
    public static boolean isRedirectPage(NoticeResponse noticeResponse) {
        // The migrate URL takes precedence over upgrade. With logging enabled, a link counts as a
        // direct download only if it ends with .apk?dl=1; otherwise only if it ends with .apk, and
        // anything else returns true. For example, pkg.apk?dl=1 is a redirect page in a build
        // without logging, because it does not end with .apk.
        if (noticeResponse.migrate != null) {
            return !((App.ENABLE_LOGGER || noticeResponse.migrate.endsWith(".apk")) && (!App.ENABLE_LOGGER || noticeResponse.migrate.endsWith(".apk?dl=1")));
        } else if (noticeResponse.upgrade != null) {
            return !((App.ENABLE_LOGGER || noticeResponse.upgrade.endsWith(".apk")) && (!App.ENABLE_LOGGER || noticeResponse.upgrade.endsWith(".apk?dl=1")));
        }
        return false;
    }

    /**
     * Switches the open MigrateDialog to its forced secondary view and does nothing if no dialog
     * exists. The message includes migrate_coin_reward only when the upgrade_reward preference is
     * set and the build is not IS_PLUS. Destroying this dialog tells the caller's listener to
     * force-dismiss, which the optional variant does not do.
     */
    private static void migrateForceDialog(final Context context, final Listener listener, final NoticeResponse update) {
        if (sMigrateDialog != null) {
            if (mPref == null) {
                mPref = new SharedPreferencesUtil(context);
            }
            String content;
            if (mPref.getBooleanValue("upgrade_reward", false) && !Link.IS_PLUS) {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_reward_force), update.migrate_coin_reward, Utils.getAppName(context).toUpperCase());
            } else {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_force), Utils.getAppName(context).toUpperCase(), Utils.getAppName(context).toUpperCase());
            }
            sMigrateDialog.setSecondaryDialog(true, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onCancel() {
                    sMigrateDialog.dismiss();
                }

                @Override
                public void onDismiss(boolean isContactUs) {
                    sMigrateDialog.dismiss();
                    if (isContactUs) {
                        onClickedContactUs(context);
                    }
                }

                @Override
                public void onUpgrade() {
                    sMigrateDialog.dismiss();
                    // Cleared before the callback runs so a later openPromptDialog can create a
                    // fresh dialog.
                    sMigrateDialog = null;
                    if (sListener != null) {
                        requestReward(context, update.migrate);
                        // inStore is false, so the callback installs the upgrade file unless the
                        // link is a redirect page, in which case it opens update.update instead.
                        onClickedUpgradeButton(context, false, true, update);
                    }
                }

                @Override
                public void onDestroy() {
                    sMigrateDialog = null;
                    if (listener != null) {
                        listener.onForceDismiss();
                    }
                }
            });
        }
    }

    /**
     * Optional counterpart of migrateForceDialog: it uses the same reward-dependent message and
     * upgrade path, but destroying the dialog only clears the reference.
     */
    private static void migrateOptionalDialog(final Context context, final NoticeResponse update) {
        if (sMigrateDialog != null) {
            if (mPref == null) {
                mPref = new SharedPreferencesUtil(context);
            }
            String content;
            if (mPref.getBooleanValue("upgrade_reward", false) && !Link.IS_PLUS) {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_reward_optional), update.migrate_coin_reward, Utils.getAppName(context).toUpperCase());
            } else {
                content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_optional), Utils.getAppName(context).toUpperCase());
            }

            sMigrateDialog.setSecondaryDialog(false, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onCancel() {
                    sMigrateDialog.dismiss();
                }

                @Override
                public void onDismiss(boolean isContactUs) {
                    sMigrateDialog.dismiss();
                    if (isContactUs) {
                        onClickedContactUs(context);
                    }
                }

                @Override
                public void onUpgrade() {
                    sMigrateDialog.dismiss();
                    sMigrateDialog = null;
                    if (sListener != null) {
                        requestReward(context, update.migrate);
                        onClickedUpgradeButton(context, false, true, update);
                    }
                }

                @Override
                public void onDestroy() {
                    sMigrateDialog = null;
                }
            });
        }
    }

    /**
     * Wraps opening the contact page in a callback and lets the listener decide when to run it;
     * sListener must be set.
     */
    private static void onClickedContactUs(final Context context) {
        ContactCallback callback = new ContactCallback() {
            @Override
            public void onComplete() {
                Utils.redirectFacebookPage(context);
            }
        };
        sListener.onCallbackDismiss(callback);
    }

    /**
     * Hands the real action to the listener as a callback. When the update is not store-based and
     * its link is a direct APK, the callback installs the downloaded file; otherwise it opens
     * noticeResponse.update in a viewer. sListener must be non-null.
     */
    private static void onClickedUpgradeButton(final Context context, final boolean inStore, final boolean isUpgrage, final NoticeResponse noticeResponse) {
        UpdateCallback callback = new UpdateCallback() {
            @Override
            public void onComplete() {
                if (!inStore && !isRedirectPage(noticeResponse)) {
                    installApk(context, noticeResponse, isUpgrage);
                } else {
                    openPlayStore(context, noticeResponse.update);
                }
            }
        };
        sListener.onCallbackDismiss(callback);
    }

    public static void openPlayStore(Context context, String update) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(update));
        context.startActivity(intent);
    }

    /**
     * Shows either the update alert (isUpgrade false) or the MigrateDialog (isUpgrade true). Both
     * are throttled by EXPIRY seconds since the last recorded prompt unless the response forces
     * them. When the migrate dialog is not shown, it falls back to check without the migration
     * branch, so a plain version update can still be prepared.
     */
    public static void openPromptDialog(final Activity context, final NoticeResponse noticeResponse, final boolean isUpgrade, final boolean inStore, final Listener listener) {
        if (mPref == null) {
            mPref = new SharedPreferencesUtil(context);
        }

        Calendar last = Utils.timestampToCalendar(mPref.getIntValue(PREF_PROMPT_UPDATE_TIMESTAMP, 0));
        // The prompt becomes due at last + EXPIRY: with the five-day value, a prompt recorded on
        // day 0 lets the next unforced one appear only after day 5.
        last.add(Calendar.SECOND, EXPIRY);

        final Calendar now = Calendar.getInstance();

        if (!isUpgrade) {
            if (sDialog != null) {
                Log.d("Update", "alertDialog.isShowing():" + sDialog.isShowing());
            }
            // Avoids stacking a second alert while one is already on screen.
            if (sDialog != null && sDialog.isShowing()) {
                return;
            }
            if (context != null && (now.after(last) || noticeResponse.force_upgrade)) {
                // The alert is not cancelable, so only its buttons close it; a forced update gets
                // no cancel button below.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog)).
                        setMessage(ResourcesUtil.getString(String.format(ResourcesUtil.getString(R.string.new_version_available), noticeResponse.version))).
                        setCancelable(false).
                        setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onClickedUpgradeButton(context, inStore, isUpgrade, noticeResponse);
                            }
                        });

                if (!noticeResponse.force_upgrade) {
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                sDialog = builder.create();

                // The timestamp is saved when the alert is built, so the EXPIRY window restarts
                // even if the user cancels.
                mPref.putIntValue(PREF_PROMPT_UPDATE_TIMESTAMP, Utils.nowTimestamp());
                Window window = sDialog.getWindow();
                if (window != null) {
                    // Window type comes from Utils.getLockscreenWindowFlag, with inset-decor and
                    // fullscreen flags, the same setup used by openUninstalledDialog.
                    window.setType(Utils.getLockscreenWindowFlag());
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                sDialog.show();
            }
        } else {
            // An existing MigrateDialog blocks another one; otherwise the same EXPIRY throttle
            // applies, and force_migrate bypasses it.
            if (sMigrateDialog == null && (now.after(last) || noticeResponse.force_migrate)) {
                sMigrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateListener() {

                    @Override
                    public void onDestroy() {
                        sMigrateDialog = null;
                    }

                    @Override
                    public void onUpgrade() {
                        sMigrateDialog.dismiss();
                        sMigrateDialog = null;
                        if (sListener != null) {
                            requestReward(context, noticeResponse.migrate);
                            onClickedUpgradeButton(context, false, isUpgrade, noticeResponse);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling or dismissing the first view swaps in the force or optional
                        // secondary content, but only when force_migrate is known and a listener
                        // was given.
                        if (listener != null && noticeResponse.force_migrate != null) {
                            if (noticeResponse.force_migrate) {
                                migrateForceDialog(context, listener, noticeResponse);
                            } else {
                                migrateOptionalDialog(context, noticeResponse);
                            }
                        }
                    }

                    @Override
                    public void onDismiss(boolean isContactUs) {
                        if (listener != null && noticeResponse.force_migrate != null) {
                            if (noticeResponse.force_migrate) {
                                migrateForceDialog(context, listener, noticeResponse);
                            } else {
                                migrateOptionalDialog(context, noticeResponse);
                            }
                        }
                    }
                }, new Bundle());
                try {
                    // MigrateDialog is shown as a fragment, so context must be a FragmentActivity;
                    // otherwise the cast fails, the stack trace is printed, and no timestamp is
                    // saved.
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    sMigrateDialog.show(fm, "migrate");
                    mPref.putIntValue(PREF_PROMPT_UPDATE_TIMESTAMP, Utils.nowTimestamp());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            } else {
                // Passing migrate as false skips the migration branch in check and goes straight
                // to the version comparison.
                check(context, noticeResponse, listener, false);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button asks the system to uninstall the package
     * named by from_hydra, using ACTION_DELETE on a package: URI.
     */
    public static void openUninstalledDialog(Context context, final String from_hydra) {
        sDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog)).
                setCancelable(false).
                setMessage(R.string.upgrade_uninstalled_message).
                setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sDialog != null) {
                            sDialog.dismiss();
                        }
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + from_hydra));
                        context.startActivity(intent);
                    }
                }).
                create();
        Window window = sDialog.getWindow();
        if (window != null) {
            window.setType(Utils.getLockscreenWindowFlag());
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        sDialog.show();
    }

    /**
     * Launches the fixed LoginActivity component of package sApkName and passes this app's id in
     * FROM_HYDRA, but only when that package is installed and is not this app. Returns true only
     * if it launched and a listener was told to force-dismiss; check then skips the download.
     */
    private static boolean redirect(Context context) {
        Logger.e("Update redirect(), sApkName=" + sApkName);
        Logger.e("Update redirect(), Utils.getAppId()=" + Utils.getAppId(context));
        if (sApkName != null && !sApkName.isEmpty() &&
                !Utils.getAppId(context).equalsIgnoreCase(sApkName) &&
                Utils.isAppInstalled(sApkName)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(sApkName, "torvito.activity.LoginActivity"));
            intent.putExtra(FROM_HYDRA, Utils.getAppId(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (sListener != null) {
                sListener.onForceDismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * On builds that are not IS_PLUS, sends a click report to MOO_UPDATE_URL in the background;
     * the response is ignored.
     */
    private static void requestReward(Context context, String upgrade) {
        if (!Link.IS_PLUS) {
            new RewardTask(context, Link.MOO_UPDATE_URL + "&op=click&ty=upgrade&view=json").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void check(final Context context, final NoticeResponse update, final Listener listener, boolean migrate) {
        // Must come before any download, because getDownloadFolder builds its path from
        // FOLDER_NAME.
        FOLDER_NAME = Utils.getAppName(context);
        sListener = listener;
        if (!update.is_police) {
            if (update.force_migrate != null && update.migrate != null && migrate) {
                sApkName = getApkName(update.migrate);
                // DownloadTask and onClickedUpgradeButton both read update.update, so the migrate
                // link replaces it here; the response object is changed in place.
                update.update = update.migrate;
                if (isRedirectPage(update)) {
                    listener.onComplete(true, true, false);
                    return;
                }
                if (!redirect(context) && update.update != null) {
                    downloadUpgradeApk(update);
                }
                return;
            }
            if (NoticeBackend.hasNewVersion(Utils.getAppVersion(), update.version)) {
                if (update.in_store && update.update != null && update.update.startsWith("market://")) {
                    // When the store app is missing, nothing is reported, because the
                    // direct-download path below requires in_store to be false.
                    if (isPlayStoreInstalled(context)) {
                        listener.onComplete(true, false, true);
                        return;
                    }
                }
                if (!update.in_store && update.upgrade != null) {
                    update.update = update.upgrade;
                    if (isRedirectPage(update)) {
                        listener.onComplete(true, false, false);
                        return;
                    }
                    sApkName = getApkName(update.upgrade);
                    if (!redirect(context)) {
                        // Unlike the migrate branch, a null APK name here prevents the download.
                        if (update.update != null && sApkName != null) {
                            downloadUpdateApk(update);
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks from check, DownloadTask and the dialogs. onComplete carries (success, upgrade,
     * inStore): check sends (true, false, true) for a store update and (true, true, false) or
     * (true, false, false) for ready files or redirect pages. DownloadTask sends its own result
     * together with its upgrade flag.
     */
    public interface Listener {
        void onCallbackDismiss(ContactCallback callback);

        void onCallbackDismiss(UpdateCallback callback);

        void onClickPlayStoreComplete();

        void onComplete(boolean success, boolean upgrade, boolean inStore);

        void onForceDismiss();

        void onPlayStoreComplete();

        /**
         * progress and total are byte counts from DownloadTask, narrowed to int.
         */
        void onProgress(int progress, int total, boolean upgrade);
    }

    /**
     * Deferred action passed to onCallbackDismiss; its onComplete installs the file or opens the
     * link.
     */
    public interface UpdateCallback {
        void onComplete();
    }

    public interface ContactCallback {
        void onComplete();
    }

    /**
     * Streams update.update over HTTP into a temp file and renames it to the final APK name only
     * when the byte count matches the reported length. Progress and completion reach sListener on
     * the main thread, and every exit clears sDownloadStarted.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Number of bytes that must arrive between progress checks, which limits how often a
         * percentage is computed.
         */
        private static final long PROGRESS_THRESHOLD = 10 * 1000;
        private boolean mIsUpgrade;
        private NoticeResponse mUpdate;
        private int mCurrentPercent = 0;
        private long mMax;
        private long mProgress = 0;

        public DownloadTask(NoticeResponse update, boolean isUpgrade) {
            mUpdate = update;
            mIsUpgrade = isUpgrade;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = mUpdate.update;
            Call call = Http.request()
                    .url(url)
                    .call();

            File tempApk = null;
            InputStream is = null;
            OutputStream output = null;
            try {
                File folder = getUpdateFolder();
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                if (mIsUpgrade) {
                    tempApk = getTempUpgradeApk(mUpdate);
                } else {
                    tempApk = getTempUpdateApk(mUpdate);
                }

                // A temp file left from an earlier attempt is removed, so FileOutputStream starts
                // from an empty file.
                if (tempApk.exists()) {
                    tempApk.delete();
                }

                output = new FileOutputStream(tempApk);

                Response response = call.execute();
                // Any status other than 200 counts as a failure.
                if (response.code() != 200) {
                    sDownloadStarted = false;
                    return false;
                }
                is = response.body().byteStream();
                byte buffer[] = new byte[4096];
                long totalBytesRead = 0;
                // The reported length; OkHttp gives -1 when the server omits it, and then the
                // completeness check below fails.
                mMax = response.body().contentLength();
                while (true) {
                    int nbytes = is.read(buffer);
                    if (nbytes == -1) {
                        break;
                    }
                    output.write(buffer, 0, nbytes);
                    totalBytesRead += nbytes;
                    // Example with mMax 1,000,000 and 4096-byte reads: after three reads, 12,288
                    // bytes exceed the threshold and the percent rounds to 1, which is above 0, so
                    // progress is published. A further update needs both another 10,000 bytes and
                    // a higher rounded percent.
                    if (((totalBytesRead - mProgress) > PROGRESS_THRESHOLD)) {
                        mProgress = totalBytesRead;
                        double percent = (float) totalBytesRead / (float) mMax;
                        percent *= 100;
                        int current = (int) Math.round(percent);
                        if (current > mCurrentPercent) {
                            mCurrentPercent = current;
                            publishProgress(totalBytesRead, mMax);
                        }
                    }
                }

                output.flush();
                // The temp file only becomes the final APK when the full content length arrived
                boolean isSuccess = totalBytesRead == mMax;
                if (isSuccess) {
                    File finalApk;
                    if (mIsUpgrade) {
                        finalApk = getUpgradeApk(mUpdate);
                    } else {
                        finalApk = getUpdateApk(mUpdate);
                    }
                    tempApk.renameTo(finalApk);
                    // The result of renameTo is not used; success is worked out again from the
                    // final file's existence and length.
                    isSuccess = finalApk.exists() && finalApk.length() == mMax;
                } else {
                    if (tempApk.exists()) {
                        tempApk.delete();
                    }
                }
                sDownloadStarted = false;
                return isSuccess;
            } catch (IOException e) {
                if (tempApk != null) {
                    if (tempApk.exists()) {
                        tempApk.delete();
                    }
                }
            } finally {
                // Streams are closed on every path, and errors while closing them are ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
            }
            sDownloadStarted = false;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (sListener != null) {
                sListener.onComplete(result, mIsUpgrade, false);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Values arrive as longs from publishProgress and are cut to int for the listener.
            int progress = values[0].intValue();
            int max = values[1].intValue();
            if (sListener != null) {
                sListener.onProgress(progress, max, mIsUpgrade);
            }
        }
    }

    /**
     * Sends a single request through ProfileBackend.requestUrl and does nothing with the result.
     */
    private static class RewardTask extends AsyncTask<Void, Void, Void> {
        private String mLink;
        private ProfileBackend mProfileBackend;

        /**
         * ProfileBackend is built on the calling thread and used only later in doInBackground.
         */
        public RewardTask(Context context, String link) {
            mProfileBackend = new ProfileBackend(context);
            mLink = link;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mProfileBackend.requestUrl(mLink);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
