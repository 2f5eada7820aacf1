/*
 * Pauses and resumes the lockscreen around clock alarms through the shared "is_lockscren_running"
 * preference. An alert saves that flag under KEY_WAS_RUNNING and clears it. A done, dismiss or
 * snooze broadcast restores the flag when it was set, then after Link's delay lets
 * LockscreenBackend choose between showing LockScreenActivity through
 * LockscreenReceiver.startLockscreen and notifying the other lockscreen.
 */
package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import moo.locker.backend.Link;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.util.LockUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class AlarmStateReceiver extends BroadcastReceiver {
    /**
     * Holds the running flag's value from the moment an alert arrived, so the alarm's end can tell
     * whether to bring the lockscreen back.
     */
    private static final String KEY_WAS_RUNNING = "was_running_before_alarm";
    /**
     * Created lazily inside the delayed task and kept for later runs on this receiver instance.
     */
    private LockscreenBackend mLockscreenBackend;
    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        App.init(context);
        Logger.e("ALARM:action:" + action);
        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(context);
        // An alarm alert tells a running lockscreen via "phone.ringing" and clears the running
        // flag, keeping its prior value for the alarm's end. While the flag is false,
        // startLockscreen returns early and LockscreenReceiver stops the service.
        if(action.equals("com.android.deskclock.ALARM_ALERT")){
            if(Utils.isLockscreenServiceRunning(context)){
                context.sendBroadcast(new Intent("phone.ringing"));
            }
            preferencesUtil.putBooleanValue(KEY_WAS_RUNNING, preferencesUtil.getBooleanValue("is_lockscren_running", false));
            preferencesUtil.putBooleanValue("is_lockscren_running", false);
        }

        if(action.equals("com.android.deskclock.ALARM_DONE")||action.equals("com.android.deskclock.ALARM_DISMISS")||
                action.equals("com.android.deskclock.ALARM_SNOOZE")){

            // Without permission the alarm's end stops the service and clears the flag instead of
            // resuming.
            if(!Utils.hasPermission(context)){
                LockUtil.stopLockScreenService(context);
                preferencesUtil.putBooleanValue("is_lockscren_running", false);
                return;
            }

            // The default of true means that an end with no recorded alert still resumes the
            // lockscreen.
            if(!preferencesUtil.getBooleanValue(KEY_WAS_RUNNING, true)){
                return;
            }

            // The flag must be true before the delayed start, because startLockscreen returns
            // early while it is false.
            preferencesUtil.putBooleanValue("is_lockscren_running", true);

            // new Handler() binds to the calling thread's looper, so the delayed task runs on the
            // thread that received the broadcast.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mLockscreenBackend == null)
                        mLockscreenBackend = new LockscreenBackend(context);
                    if(mLockscreenBackend.verifyOpenLockscreen(context)){
                        LockscreenReceiver.startLockscreen(context);
                    }else{
                        mLockscreenBackend.notifyOtherLockscreen(context);
                    }

                }
            },Link.getLockscreenDelaySecond());
        }

    }
}
