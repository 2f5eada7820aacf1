package moo.locker.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import common.R;

import moo.locker.core.App;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.Utils;

/**
 * Keeps the lock screen armed: while it runs, LockscreenReceiver hears SCREEN_OFF, a broadcast
 * that only a receiver registered at run time gets. LockUtil.openLockScreenService starts it, with
 * the extra "service_is_background" true when it was started with startForegroundService (it
 * then shows its ongoing notification); stopLockScreenService stops it.
 */
public class LockscreenService extends Service {
    private static final int NOTIFICATION_ID = 1000;

    private LockscreenReceiver mLockscreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        if (App.getInstance() == null) {
            App.init(getApplicationContext());
        }

        mLockscreenReceiver = new LockscreenReceiver();
        registerReceiver(mLockscreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean foreground = intent != null && intent.getBooleanExtra("service_is_background", false);
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = Utils.createForegroundService(this,
                    ResourcesUtil.getString(R.string.lockscreen_service_channel_name),
                    ResourcesUtil.getString(R.string.lockscreen_service_channel_description),
                    Utils.getAppName(this),
                    ResourcesUtil.getString(R.string.lockscreen_service_notification_content));
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
        }
        // Restarted by the system after it is killed, so the screen-off receiver comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mLockscreenReceiver != null) {
            unregisterReceiver(mLockscreenReceiver);
            mLockscreenReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
