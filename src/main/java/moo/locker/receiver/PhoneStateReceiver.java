/*
 * Ties the lockscreen to phone call state. Ringing, off-hook and any unlisted state broadcast
 * "phone.ringing" to a running lockscreen service. Idle stops the service when permission is
 * missing or the running flag is false. Otherwise idle rewrites the flag to true and, after Link's
 * delay, shows the lockscreen through LockscreenReceiver.startLockscreen if LockscreenBackend
 * allows it. The context passed to the constructor serves every call.
 */
package moo.locker.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import moo.locker.backend.Link;
import moo.locker.backend.LockscreenBackend;
import moo.locker.core.App;
import moo.locker.util.LockUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class PhoneStateReceiver extends PhoneStateListener {
    /**
     * Created lazily on the first idle state that passes the checks, then reused for later calls.
     */
    private LockscreenBackend mLockscreenBackend;
    private Context mContext;

    public PhoneStateReceiver(Context context){
        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        SharedPreferencesUtil preferencesUtil = new SharedPreferencesUtil(mContext);
        App.init(mContext);
        switch (state){
            case TelephonyManager.CALL_STATE_RINGING:
                if(Utils.isLockscreenServiceRunning(mContext)){
                    mContext.sendBroadcast(new Intent("phone.ringing"));
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if(Utils.isLockscreenServiceRunning(mContext)){
                    mContext.sendBroadcast(new Intent("phone.ringing"));
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // A false flag is written back as false and the service is stopped, so the call's
                // end never revives a lockscreen that was turned off.
                if(!Utils.hasPermission(mContext)||!preferencesUtil.getBooleanValue("is_lockscren_running", false)) {
                    preferencesUtil.putBooleanValue("is_lockscren_running", false);
                    LockUtil.stopLockScreenService(mContext);
                    break;
                }

                // Keeps the flag true so that the flag check in startLockscreen passes when the
                // delayed task runs.
                preferencesUtil.putBooleanValue("is_lockscren_running", true);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mLockscreenBackend == null)
                            mLockscreenBackend = new LockscreenBackend(mContext);
                        // Unlike the screen-off path, a declined open here does nothing and
                        // notifies no other lockscreen.
                        if(mLockscreenBackend.verifyOpenLockscreen(mContext)){
                            LockscreenReceiver.startLockscreen(mContext);
                        }
                    }
                },Link.getLockscreenDelaySecond());
                break;
            // Any state outside the three constants is treated like a call and sent the same
            // "phone.ringing" broadcast.
            default:
                if(Utils.isLockscreenServiceRunning(mContext)){
                    mContext.sendBroadcast(new Intent("phone.ringing"));
                }
        }
    }
}
