/*
 * Decides from a NoticeResponse whether to move the user to another package (migration) or to a
 * newer build of this app, and reports each outcome through a single static Listener. checkUpdate
 * runs checkUpdateFlow, which either launches an already installed target app, signals the caller
 * to hand off to a browser or store, or starts a background DownloadTask. The DownloadTask writes
 * the APK into an "update" folder under the external files directory, and installApk later opens
 * that file. showUpdatePrompt shows an AlertDialog or MigrateDialog at most once every five days,
 * unless forced, by saving a timestamp in preferences. All state is held in static fields
 * (listener, targetPackage, the downloading flag, the dialog references), so checkUpdateFlow must
 * set targetPackage before any upgrade file name is built.
 */
package torvito.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.dialog.MigrateDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Has no instances: every member is static, so all callers share one listener, one download slot
 * and one set of dialog references.
 */
public class Update {
    private static final String fileSeparator = File.separator;
    private static final String appDirName = Config.getAppName();
    /**
     * Holds the last update or uninstall dialog so showUpdatePrompt can skip while one is still on
     * screen.
     */
    private static AlertDialog alertDialog;
    /**
     * Set only by showUpdatePrompt in migrate mode and cleared when the user upgrades or the
     * secondary dialog is destroyed; showMigrateDialog does nothing while it is null.
     */
    private static MigrateDialog migrateDialog;
    /**
     * Replaced on every checkUpdateFlow call, and DownloadTask reads it only when it reports, so
     * results go to whichever listener was registered last.
     */
    private static Listener listener;
    /**
     * Allows one download at a time across fetchApk and fetchUpgrade: set before a DownloadTask
     * starts and cleared inside doInBackground before it returns.
     */
    private static boolean downloading;
    /**
     * File base name of the migrate or upgrade link; used both as the package to launch and in the
     * upgrade file names, and may become null when the link has no extension.
     */
    private static String targetPackage = "";
    private static SharedPreferencesUtil prefs;

    /**
     * Clears only the dialog reference and the listener, so a running download finishes without
     * reporting; migrateDialog, targetPackage and downloading keep their values.
     */
    public static void reset() {
        alertDialog = null;
        listener = null;
    }

    /**
     * Public entry point; passes isNormalFlow true so the migration branch is allowed to run.
     */
    public static void checkUpdate(Context context, NoticeResponse update, Listener _listener) {
        checkUpdateFlow(context, update, _listener, true);
    }

    /**
     * isNormalFlow is false only for the fallback call from showUpdatePrompt, which skips the
     * migration branch and leaves just the upgrade check.
     */
    private static void checkUpdateFlow(Context context, NoticeResponse update, Listener _listener, boolean isNormalFlow) {
        listener = _listener;
        // The listener is stored before this check, so even an ignored response replaces the
        // previous listener.
        if (update == null || update.is_police) {
            return;
        }

        //hydra
        if (update.force_migrate != null && update.migrate != null && isNormalFlow) {
            // Runs whenever both fields are present, whatever the value of force_migrate; copying
            // migrate into update makes DownloadTask fetch the migrate link. Example:
            // ".../com.example.app.apk" sets targetPackage to "com.example.app".
            targetPackage = getFileBaseName(update.migrate);
            update.update = update.migrate;
            // A migrate link that does not end in .apk cannot be downloaded here, so the caller is
            // told (isUpgrade true, fromMarket false) to open it itself.
            if (needsBrowser(update)) {
                listener.onComplete(true, true, false);
                return;
            }
            // launchTargetApp returns false when the target is missing or no listener is set, and
            // in either case the upgrade APK is fetched instead.
            if (!launchTargetApp(context) && update.update != null) {
                fetchUpgrade(update);
            }
            return;
        }
        //upgrade
        if (NoticeBackend.isVersionNewer(Utils.getVersionName(), update.version)) {
            // A store release is reported with fromMarket true only when the store app exists;
            // otherwise nothing further happens, because the next branch requires in_store to be
            // false.
            if (update.in_store && update.update != null && update.update.startsWith("market://")) {
                if (isPlayStoreInstalled(context)) {
                    listener.onComplete(true, false, true);
                    return;
                }
            }
            // Out-of-store builds download from the upgrade link, so it is copied into
            // update.update for DownloadTask.
            if (!update.in_store && update.upgrade != null) {
                update.update = update.upgrade;
                if (needsBrowser(update)) {
                    listener.onComplete(true, false, false);
                    return;
                }
                // Computed after the browser check; a file name with no dot gives null, and then
                // no download starts.
                targetPackage = getFileBaseName(update.upgrade);
                if (!launchTargetApp(context) && update.update != null && targetPackage != null) {
                    fetchApk(update);
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, as with the
     * application context.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Reuses the existing migrateDialog in its secondary mode instead of creating a new dialog,
     * and does nothing when it is null. The text comes from four string resources: the reward
     * variants need a profile with upgrade_reward outside the alt domain, and each variant has a
     * forced and an optional form.
     */
    private static void showMigrateDialog(final Context context, NoticeResponse update, final boolean force, final Listener listener) {
        if (migrateDialog != null) {
            String content;
            Profile profile = ProfileBackend.loadProfile().profile;
            if (profile != null && profile.upgrade_reward && !Config.isAltDomain) {
                if (force) {
                    content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_reward_force), update.migrate_coin_reward, Utils.getAppName().toUpperCase());
                } else {
                    content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_reward_optional), update.migrate_coin_reward, Utils.getAppName().toUpperCase());
                }
            } else {
                if (force) {
                    content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_force), Utils.getAppName().toUpperCase(), Utils.getAppName().toUpperCase());
                } else {
                    content = String.format(ResourcesUtil.getString(R.string.migrate_dialog_content_optional), Utils.getAppName().toUpperCase());
                }
            }
            // In the secondary dialog, cancel and dismiss only close it; onDismiss calls the Utils
            // helper when showFacebook is true.
            migrateDialog.setSecondaryDialog(force, content, new MigrateDialog.MigrateListener() {
                @Override
                public void onCancel() {
                    migrateDialog.dismiss();
                }

                @Override
                public void onDismiss(boolean showFacebook) {
                    migrateDialog.dismiss();
                    if (showFacebook) {
                        Utils.openFacebook(context);
                    }
                }

                @Override
                public void onUpgrade() {
                    // Clearing the reference first turns later showMigrateDialog calls into
                    // no-ops. Update.listener names the static field because the parameter
                    // listener shadows it.
                    migrateDialog.dismiss();
                    migrateDialog = null;
                    if (Update.listener != null) {
                        Update.listener.onForceDismiss();
                    }
                    reportClick(context, update.migrate);
                    if (needsBrowser(update)) {
                        openUrl(context, update.migrate);
                    } else {
                        // isUpgrade true selects the "_upgrade.apk" file that fetchUpgrade
                        // downloaded.
                        installApk(context, update, true);
                    }
                }

                @Override
                public void onDestroy() {
                    // Uses the captured parameter listener, not the static one, and notifies it
                    // only when the migration is forced.
                    migrateDialog = null;
                    if (force && listener != null) {
                        listener.onForceDismiss();
                    }
                }
            });
        }
    }

    /**
     * Prompts at most once per five days; a forced upgrade or a true force_migrate bypasses the
     * wait. With isMigrate false an AlertDialog is used, otherwise a MigrateDialog, whose close
     * leads to the secondary dialog.
     */
    public static void showUpdatePrompt(final Activity activity,
                                        final NoticeResponse update,
                                        final boolean isMigrate,
                                        final boolean useAlt,
                                        final Listener listener) {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(activity);
        }
        // Saved seconds are converted to a Calendar, and 0 is used when nothing was saved;
        // 5*24*60*60 = 432000 seconds is added, so a prompt at time t allows the next one only
        // after t + 432000.
        Calendar lastPromptedAt = Utils.toCalendar(prefs.getInt("preft_prompt_update_timestamp", 0));
        lastPromptedAt.add(Calendar.SECOND, 5 * 24 * 60 *60);
        Calendar currentTime = Calendar.getInstance();
        if (!isMigrate) {
            if (alertDialog != null ) {
                Log.d("Update", "alertDialog.isShowing():" + alertDialog.isShowing());
            }
            // Stops taps or repeated calls from stacking update dialogs while one is visible.
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            if (activity != null && (currentTime.after(lastPromptedAt) || update.force_upgrade)) {
                // Not cancelable; the positive button opens the cached update's link when useAlt
                // is set, otherwise opens the browser for non-.apk links or installs the
                // "app_version.apk" file written by fetchApk.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                        .setMessage(ResourcesUtil.getString(String.format(ResourcesUtil.getString(R.string.new_version_available), update.version)))
                        .setCancelable(false).setPositiveButton(R.string.update, (dialog, which) -> {
                            if (useAlt) {
                                NoticeResponse update1 = NoticeBackend.loadCachedUpdate();
                                openUrl(activity, update1.update);
                            } else if (needsBrowser(update)) {
                                openUrl(activity, update.update);
                            } else {
                                installApk(activity, update, false);
                            }
                        });
                // Forced upgrades get no cancel button, and with setCancelable(false) the dialog
                // can only be left through the update button.
                if (!update.force_upgrade) {
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                }
                alertDialog = builder.create();
                alertDialog.show();
                // The throttle timestamp is saved only when a dialog was actually shown.
                prefs.putInt("preft_prompt_update_timestamp", Utils.getCurrentTimeSeconds());
            }
        } else {
            if (currentTime.after(lastPromptedAt) || (update.force_migrate != null && update.force_migrate)) {
                Bundle bundle = new Bundle();
                // DIALOG_TYPE true is handed to MigrateDialog through its arguments bundle.
                bundle.putBoolean(MigrateDialog.DIALOG_TYPE, true);
                migrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateListener() {
                    @Override
                    public void onCancel() {
                        // Closing the first dialog opens the secondary one, but only when a
                        // listener was given and force_migrate is known, because showMigrateDialog
                        // needs both.
                        if (listener != null && update.force_migrate != null) {
                            showMigrateDialog(activity, update, update.force_migrate, listener);
                        }
                    }

                    @Override
                    public void onDismiss(boolean showFacebook) {
                        if (listener != null && update.force_migrate != null) {
                            showMigrateDialog(activity, update, update.force_migrate, listener);
                        }
                    }

                    @Override
                    public void onUpgrade() {
                        migrateDialog.dismiss();
                        migrateDialog = null;
                        if (Update.listener != null) {
                            Update.listener.onForceDismiss();
                        }
                        reportClick(activity, update.migrate);
                        if (needsBrowser(update)) {
                            openUrl(activity, update.migrate);
                        } else {
                            // isMigrate is always true in this branch, so the upgrade APK file is
                            // installed.
                            installApk(activity, update, isMigrate);
                        }
                    }

                    @Override
                    public void onDestroy() {

                    }
                }, bundle);
                try {
                    // Showing a DialogFragment needs an AppCompatActivity's fragment manager; a
                    // ClassCastException for other activities, or an IllegalStateException from
                    // the show call, is only printed, and the timestamp is not saved, so the next
                    // call tries again.
                    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                    FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
                    migrateDialog.show(fragmentManager, "migrate");
                    prefs.putInt("preft_prompt_update_timestamp", Utils.getCurrentTimeSeconds());
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            } else {
                // Inside the wait and not forced, the cached response goes through checkUpdateFlow
                // with isNormalFlow false, so only the upgrade branch can act.
                checkUpdateFlow(activity, NoticeBackend.loadCachedUpdate(), listener, false);
            }
        }
    }

    private static String getBaseDirPath() {
        // Every download and APK file sits in a folder named after Config.getAppName() inside the
        // app's external files directory.
        return App.getInstance().getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath() + fileSeparator + appDirName;
    }

    private static File getUpdateFolder() {
        return new File(getBaseDirPath(), "update");
    }

    private static File getTempFile(NoticeResponse update) {
        // Example: app "foo" and version "1.2" give "foo_1.2.tmp", which DownloadTask renames to
        // "foo_1.2.apk" once it is complete.
        return new File(getUpdateFolder(), String.format("%s_%s.tmp", update.app, update.version));
    }

    /**
     * Reads the file in 1 KB chunks into an MD5 digest and returns uppercase hex. Any error is
     * printed and the hex built so far is returned, normally the empty string.
     */
    public static String computeMd5(String path) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            input.close();
            byte[] md5Bytes = digest.digest();
            for (byte md5Byte : md5Bytes) {
                // Adding 0x100 keeps a leading zero: byte 0x0A becomes 0x10A, "10a", and
                // substring(1) leaves "0a".
                returnVal += Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Logger.logMessage("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }

    private static String getFileBaseName(String url) {
        String retVal = null;
        try {
            String[] splits = url.split("/");
            String fileName = splits[splits.length - 1];
            if (fileName.indexOf(".") > 0) {
                retVal = fileName.substring(0, fileName.lastIndexOf("."));
            }
        } catch (NullPointerException npe) {
        }
        return retVal;
    }

    /**
     * From the call sites: isUpgrade is true for migration and upgrade-file work, fromMarket is
     * true only for the store hand-off, onProgress comes from DownloadTask, and onForceDismiss
     * fires when another app is launched or an upgrade is chosen.
     */
    public interface Listener {
        void onComplete(boolean success, boolean isUpgrade, boolean fromMarket);

        void onProgress(int current, int max, boolean isUpgrade);

        void onForceDismiss();
    }

    /**
     * Only one link decides: a present migrate link is checked and upgrade is ignored, so a
     * migrate page link returns true even if upgrade ends in .apk.
     */
    private static boolean needsBrowser(NoticeResponse response) {
        if (response.migrate != null) {
            return !response.migrate.endsWith(".apk"); // requires manual download
        }
        if (response.upgrade != null) {
            return !response.upgrade.endsWith(".apk"); // requires manual download
        }
        return false;
    }


    /**
     * An existing "app_version.apk" is reported as done at once (its MD5 is only logged);
     * otherwise a download starts unless one is already running, in which case the call does
     * nothing.
     */
    private static void fetchApk(NoticeResponse resonpse) {
        if (resonpse != null) {
            File file = getApkFile(resonpse);
            if (file.exists()) {
                computeMd5(file.getAbsolutePath());
                if (listener != null) {
                    listener.onComplete(true, false, false);
                }
            } else if (!downloading) {
                downloading = true;
                DownloadTask task = new DownloadTask(resonpse, false);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private static File getApkFile(NoticeResponse update) {
        return new File(getUpdateFolder(),
                String.format("%s_%s.apk", update.app, update.version));
    }

    /**
     * Named from targetPackage, which checkUpdateFlow must set first; for example "com.a.b" and
     * "2.0" give "com.a.b_2.0_upgrade.tmp".
     */
    private static File getUpgradeTempFile(NoticeResponse update) {
        return new File(getUpdateFolder(),
                String.format("%s_%s_upgrade.tmp", targetPackage, update.version));
    }

    private static File getUpgradeApkFile(NoticeResponse update) {
        return new File(getUpdateFolder(),
                String.format("%s_%s_upgrade.apk", targetPackage, update.version));
    }

    // return true if download request is fired
    private static boolean fetchUpgrade(NoticeResponse response) {
        // Returns false when the APK already exists, even though the listener is told of success
        // in that case.
        if (response != null) {
            File file = getUpgradeApkFile(response);
            if (file.exists()) {
                computeMd5(file.getAbsolutePath());
                if (listener != null) {
                    listener.onComplete(true, true, false);
                }
            } else if (!downloading) {
                downloading = true;
                DownloadTask task = new DownloadTask(response, true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        }
        return false;
    }

    /***
     * Launches the target app's login screen when it is installed.
     * @return true if launched and the listener was notified
     */
    private static boolean launchTargetApp(Context context) {
        // Skips an empty target and this app's own package (case-insensitive), so the app never
        // relaunches itself.
        if (targetPackage != null && !targetPackage.isEmpty() && !Utils.getPackageName().equalsIgnoreCase(targetPackage)) {
            if (Utils.isPackageInstalled(targetPackage)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opens a fixed LoginActivity class inside the target package and passes this
                // app's package name in the "from_hydra" extra.
                intent.setComponent(new ComponentName(targetPackage, "torvito.activity.LoginActivity"));
                intent.putExtra("from_hydra", Utils.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // With no listener the app is still started but false is returned, so
                // checkUpdateFlow then downloads as well.
                if (listener != null) {
                    listener.onForceDismiss();
                    return true;
                }
            }
        }
        return false;
    }

    private static void reportClick(Context context, String link) {
        if (!Config.isAltDomain) {
            // The click is typed "upgrade" when the link contains either of two hard-coded package
            // names, otherwise "update"; nothing is sent on the alt domain, and the request runs
            // without waiting for a result.
            String type = link.contains("com.jazz.myapp") || link.contains("com.lazy.joy") ? "upgrade" : "update";
            RewardTask task = new RewardTask(context, Link.updateUrl + "&op=click&ty=" + type + "&view=json");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Streams mUpdate.update into a temp file and renames it to the matching .apk only when the
     * byte count equals the expected length; the result goes to the static listener on the main
     * thread.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Progress is checked only after more than 10000 bytes since the last check and published
         * only when the rounded percent rises. Example with mMax 1,000,000: at 10,240 bytes the
         * percent rounds to 1 and is published; at 20,480 it rounds to 2 and is published again.
         */
        private static final long PROGRESS_THRESHOLD = 10000L;
        private boolean mIsUpgrade;
        private NoticeResponse mUpdate;
        private long mMax;
        private long mProgress = 0;
        private int mCurrentPercent = 0;

        public DownloadTask(NoticeResponse update, boolean isUpgrade) {
            mUpdate = update;
            mIsUpgrade = isUpgrade;
        }

        @Override
        protected Boolean doInBackground(Void... strings) {
            String url = mUpdate.update;
            Http.Request request = Http.newRequest();
            request.setUrl(url);
            Call call = request.newCall();
            File desTempFile = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            File root = getUpdateFolder();
            if (!root.exists()) {
                // The update folder may not exist on first use, and FileOutputStream cannot create
                // missing parent folders.
                root.mkdirs();
            }
            if (mIsUpgrade) {
                desTempFile = getUpgradeTempFile(mUpdate);
            } else {
                desTempFile = getTempFile(mUpdate);
            }

            try {
                if (desTempFile.exists()) {
                    // Starts from an empty temp file so leftover data from an earlier attempt is
                    // not counted.
                    desTempFile.delete();
                }
                fileOutputStream = new FileOutputStream(desTempFile);
                Response response = call.execute();
                // Any status other than 200 skips the body and reaches the final return false.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    long current = 0;
                    inputStream = response.body().byteStream();
                    final byte[] buffer = new byte[4096];
                    long downloaded = inputStream.read(buffer);
                    // contentLength is -1 when the server sends no length; the percent is then
                    // negative and no progress is published, and after the loop mMax is set to the
                    // byte count so the completion check passes.
                    mMax = response.body().contentLength();
                    while (downloaded != -1) {
                        fileOutputStream.write(buffer, 0, (int) downloaded);
                        current += downloaded;
                        if (current - mProgress > PROGRESS_THRESHOLD) {
                            mProgress = current;
                            double percent = ((double) current / (double) mMax);
                            int percent2 = (int) Math.round(percent * 100);
                            if (percent2 > mCurrentPercent) {
                                mCurrentPercent = percent2;
                                publishProgress(current, mMax);
                            }
                        }
                        downloaded = inputStream.read(buffer);
                    }
                    fileOutputStream.flush();
                    if (mMax < 0) {
                        mMax = current;
                    }
                    boolean isSuccess = false;
                    // A short read deletes the temp file; a full one is renamed, and success is
                    // confirmed by the target file's existence and size rather than by renameTo's
                    // return value.
                    if (current == mMax) { //completed
                        isSuccess = true;
                        File targetFile;
                        if (mIsUpgrade) {
                            targetFile = getUpgradeApkFile(mUpdate);
                        } else {
                            targetFile = getApkFile(mUpdate);
                        }
                        desTempFile.renameTo(targetFile);
                        if (targetFile.exists() && targetFile.length() == mMax) {
                            isSuccess = true;
                        } else {
                            isSuccess = false;
                        }
                    } else {
                        if (desTempFile.exists()) {
                            desTempFile.delete();
                        }
                    }
                    // Cleared on both return paths (here and at the end) so the next fetchApk or
                    // fetchUpgrade can start a new download.
                    downloading = false;
                    return isSuccess;
                }
            } catch (IOException exception) {
                if (desTempFile.exists()) {
                    desTempFile.delete();
                }
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException exception) {
                }
            }
            downloading = false;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (listener != null) {
                // Runs on the main thread, so listener callbacks may touch the UI; mIsUpgrade
                // tells the caller which APK file to install.
                listener.onComplete(aBoolean, mIsUpgrade, false);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Byte counts are narrowed to int for the listener.
            int current = values[0].intValue();
            int max = values[1].intValue();
            if (listener != null) {
                listener.onProgress(current, max, mIsUpgrade);
            }
        }
    }

    /**
     * Sends the click-report URL through ProfileBackend.requestUrl off the main thread and ignores
     * the response.
     */
    private static class RewardTask extends AsyncTask<Void, Void, Void> {

        private ProfileBackend mProfileBackend;
        private String mLink;

        public RewardTask(Context context, String link) {
            mProfileBackend = new ProfileBackend(context);
            mLink = link;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mProfileBackend.requestUrl(mLink);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public static void installApk(Context context, NoticeResponse update, boolean isUpgrade) {
        File apkFile = null;
        if (isUpgrade) {
            apkFile = getUpgradeApkFile(update);
        } else {
            apkFile = getApkFile(update);
        }
        Intent install = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.moo.booster.thor.provider", apkFile);
            install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkUri);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uri = Uri.fromFile(apkFile);
            install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        if (context != null) {
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from the application context with NEW_TASK, so it works whatever kind of
            // context was passed.
            context.getApplicationContext().startActivity(install);
        }
    }

    /**
     * Detects the store app by looking up the package com.android.vending; a null context or a
     * missing package gives false.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo("com.android.vending", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public static void showUninstallDialog(Context context, String originalPkg) {
        // Stored in alertDialog, so showUpdatePrompt treats it as a showing dialog; the only
        // button closes it and sends ACTION_DELETE for "package:" + originalPkg, which opens the
        // system uninstall prompt.
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog))
                .setCancelable(false).setMessage(R.string.upgrade_uninstalled_message)
                .setPositiveButton(R.string.uninstall, (dialog, which) -> {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + originalPkg));
                    context.startActivity(intent);
                }).create();
        alertDialog.show();
    }

}
