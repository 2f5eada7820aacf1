package moo.locker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import moo.locker.core.App;
import moo.locker.core.Config;
import moo.locker.service.LockscreenService;

/**
 * Shows a full-screen lock view as an overlay window and starts or stops LockscreenService. Lock
 * state lives in each instance, so lock and unlock must run on the same object.
 */
public class LockUtil {
    public static final String IS_LOCKSCREEN_RUNNING = "is_lockscren_running";

    private static SharedPreferencesUtil mPref = null;
    private static Config mConfig = null;
    private WindowManager mWindowManager;
    // 锁屏界面
    private View mLockView;
    // 锁屏界面布局参数
    private WindowManager.LayoutParams mLockViewLayoutParams;
    private boolean isLocked;
    private static Activity mActivity;


    /**
     * Builds a new instance on every call, so no lock state is shared between calls.
     */
    public static synchronized LockUtil getInstance(Activity context) {

        return new LockUtil(context);
    }

    /**
     * Starts the service only when it is not running. It starts as a foreground service only on
     * Android 8.0 and above with isFroeground true. If it already runs in the foreground, it is
     * stopped and started again with false.
     */
    public static void openLockScreenService(Context pContext, boolean isFroeground) {
            if ((pContext != null ) && !Utils.isLockscreenServiceRunning(pContext)) {
                Intent intent = new Intent(pContext, LockscreenService.class);
                intent.putExtra("service_is_background", isFroeground);
                intent.setPackage(Utils.getAppId(pContext));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFroeground) {
                    pContext.startForegroundService(intent);
                } else {
                    pContext.startService(intent);
                }
            } else {
                // Also reached with a null context. isServiceRunningForeground then returns false
                // and nothing happens.
                if (Utils.isServiceRunningForeground(pContext, LockscreenService.class, Utils.getAppId(pContext))) {
                    pContext.stopService(new Intent(pContext, LockscreenService.class));
                    LockUtil.openLockScreenService(pContext, false);
                }
            }


    }
    public static void stopLockScreenService(Context pContext) {
        if ((pContext != null ) && Utils.isLockscreenServiceRunning(pContext)) {
            pContext.stopService(new Intent(pContext,
                    LockscreenService.class));
        }
    }

    public LockUtil(Activity activity) {
        // mActivity is static, so each new instance replaces the Activity stored by the one
        // before.
        mActivity = activity;
        isLocked = false;
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
        }

        mLockViewLayoutParams = new WindowManager.LayoutParams();
        mLockViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLockViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mLockViewLayoutParams.type = Utils.getLockscreenWindowFlag();
        mLockViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mLockViewLayoutParams.windowAnimations = android.R.style.Animation_Toast;
    }


    /**
     * 设置锁屏界面
     *
     * @param lockView : 锁屏界面
     */
    public synchronized void setLockView(View lockView) {
        mLockView = lockView;
    }



    /**
     * 加锁 锁定时的界面显示时锁屏界面显示
     */
    public synchronized void lock() {
        if (mLockView != null) {
            // Keeps the same view from being added twice, which WindowManager rejects with an
            // exception.
            if (!isLocked) {
                mWindowManager.addView(mLockView, mLockViewLayoutParams);
                isLocked = true;
                App.isLockscreenServiceRunning = true;
            }
        }
    }


    /**
     * 解锁
     */
    public synchronized void unlock() {
        if (mWindowManager != null) {
            if (isLocked) {
                //WindowManager里面没有这个View的话会报异常
                try {
                    mWindowManager.removeView(mLockView);
                    // Reached only after a successful remove. If removeView throws, isLocked stays
                    // true.
                    isLocked = false;
                    App.isLockscreenServiceRunning = false;
                } catch (IllegalArgumentException e) {

                }
            }
        }
        // Cleared even when nothing was removed.
        mActivity = null;

    }

}
