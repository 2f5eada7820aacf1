/*
 * Decides whether and how to show the lockscreen. onReceive stops the lockscreen service when
 * permission is missing or the shared running flag is false. Otherwise, for boot-completed and
 * screen-off broadcasts, it waits Link's delay and asks LockscreenBackend whether to open the
 * lockscreen. startLockscreen, also called from the alarm and phone receivers, checks a
 * floating-window op on matching devices, then overlay permission and the running flag, and only
 * then starts LockScreenActivity; when the op is denied it opens PermissionActivity instead.
 */
package moo.locker.receiver;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import moo.locker.activity.LockScreenActivity;
import moo.locker.activity.PermissionActivity;
import moo.locker.backend.Link;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.App;
import moo.locker.util.LockUtil;
import moo.locker.util.RootUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class LockscreenReceiver extends BroadcastReceiver{

    private static final String TAG = "LockscreenReceiver";
    /**
     * Created lazily inside the delayed task and reused for later broadcasts on this instance.
     */
    private LockscreenBackend mLockscreenBackend;

    /**
     * Settings.canDrawOverlays exists only from API 23, and startLockscreen calls this only behind
     * that version check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkDrawOverlayPermission(){
        return Settings.canDrawOverlays(App.getInstance());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkOp(int op){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) App.getInstance().getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class c = AppOpsManager.class;
                Method m = c.getMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                Object mode = m.invoke(manager, new Object[]{Integer.valueOf(op), Integer.valueOf(Binder.getCallingUid()), App.getInstance().getApplicationContext().getPackageName()});
                int modeInt = (Integer) mode;
                return modeInt == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
            }
        }
        return false;
    }
    /**
     * Runs the getprop shell command and returns the first line of its output. It returns null on
     * IOException, and also when the output is empty, because readLine gives null at end of
     * stream.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    public static boolean isMiUi() {
        // Null and the empty string both count as absent here, so a failed getprop reads as false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isMiuiFloatWindowOpAllowed(){
        // The op check applies only when the manufacturer matches, the ro.miui.ui.version.name
        // property is set and the device is not rooted; on any other device this returns true and
        // startLockscreen goes on.
        if ((Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) && (isMiUi())&&!RootUtil.isDeviceRooted()) {
            // miui先用这个方法判断
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return checkOp(24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            } else {
                // Below KitKat the answer comes from bit 27 of the application's flags instead of
                // the op.
                return ((App.getInstance().getApplicationInfo().flags & 1 << 27) != 0);
            }
        } else {
            return true;
        }
    }

    /**
     * The gates run in order: floating-window op, then overlay permission on M and above, then the
     * running flag. Only the first one redirects to PermissionActivity; the other two return
     * silently.
     */
    public static void startLockscreen(Context context){
        if(isMiuiFloatWindowOpAllowed()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&!checkDrawOverlayPermission()) {
                return;
            }
            SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(context);
            // A false flag means the lockscreen was paused by an alarm or turned off, so nothing
            // is shown.
            boolean isDisplay = preferencesUtil.getBooleanValue("is_lockscren_running", false);
            if(!isDisplay){
                return;
            }
            Intent intent = new Intent(context, LockScreenActivity.class);
            // NEW_TASK is required to start an activity from a receiver's non-Activity context;
            // CLEAR_TOP reuses a lock screen already in the task instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);

        }else{
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // App.init runs only when no instance exists yet, unlike the other receivers, which call
        // it every time.
        if (App.getInstance() == null)
            App.init(context);


        SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(context);
        //service is not active or removed
        boolean isRunning = sharedPreferencesUtil.getBooleanValue("is_lockscren_running", false);
        // This check comes before the action test, so any broadcast, even one with a null action,
        // stops the service while permission is missing or the flag is false.
        if(!Utils.hasPermission(context)||!isRunning) {
            LockUtil.stopLockScreenService(context);
            return;
        }

        if(action == null)
            return;

        // Only these two actions are handled. The delay goes to postDelayed, which takes
        // milliseconds.
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals(Intent.ACTION_SCREEN_OFF)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLockscreenBackend == null)
                        mLockscreenBackend = new LockscreenBackend(context);
                    // On boot, a declined open restarts the service through
                    // openLockScreenService(context, true); on screen off, it notifies the other
                    // lockscreen instead.
                    if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                        if (mLockscreenBackend.verifyOpenLockscreen(context))
                            startLockscreen(context);
                        else
                            LockUtil.openLockScreenService(context, true);
                    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        boolean isOpenLockscreen = mLockscreenBackend.verifyOpenLockscreen(context);
                        if (isOpenLockscreen) {
                            startLockscreen(context);
                        } else {
                            mLockscreenBackend.notifyOtherLockscreen(context);
                        }
                    }
                }
            }, Link.getLockscreenDelaySecond());

        }


    }
}
