package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.ProfileActivity;
import torvito.common.CustomNotification;

import com.moo.booster.thor.R;

/**
 * Alarm target of ProfileOfferTabFragment, due when the daily gem can be claimed again: tells the
 * member, and opens the earn tab when tapped.
 */
public class DailyGemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launcher = new Intent(context, ProfileActivity.class);
        launcher.putExtra("page", "offer");
        CustomNotification.showNotification(context, "daily_gem",
                context.getString(R.string.daily_gem_notification_title),
                context.getString(R.string.daily_gem_notification_content), launcher);
    }
}
