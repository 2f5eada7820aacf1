package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.ProfileActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.CustomNotification;
import torvito.util.SharedPreferencesUtil;

import com.moo.booster.thor.R;

/**
 * Alarm target of PassiveVideoActivity. With "video_notified" false the daily video allowance is
 * restored; with true the member is told that videos can be watched again.
 */
public class ResetVideoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean notify = intent.getBooleanExtra("video_notified", false);
        if (!notify) {
            // Same restore as ProfilePlayTabFragment: the notice's limit, or 40 without one.
            int limit = 40;
            NoticeResponse notice = NoticeBackend.loadCachedUpdate();
            if (notice != null && notice.video != null && notice.video.limit > 0) {
                limit = notice.video.limit;
            }
            SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);
            prefs.putInt("viedo_watched_left", limit);
            prefs.remove("video_set_reset_time");
        } else {
            // The notification opens the profile, whose "video" page starts PassiveVideoActivity.
            Intent launcher = new Intent(context, ProfileActivity.class);
            launcher.putExtra("page", "video");
            CustomNotification.showNotification(context, "video",
                    context.getString(R.string.video_notification_title),
                    context.getString(R.string.video_notification_content), launcher);
        }
    }
}
