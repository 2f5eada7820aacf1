package torvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.moo.booster.thor.R;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.RewardsServer;
import torvito.activity.LoginActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.ProfileActivity;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.receiver.DailyGemReceiver;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class ReceiverTest {

    /**
     * A tapped push opens the page its data names: signed out, the login screen; signed in,
     * the hub, which goes on to that page once the profile is in (here "video": the rewarded-video
     * screen).
     */
    @Test
    public void openedPushReachesItsPage() throws Exception {
        RewardsServer server = AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        OSNotificationPayload push = new OSNotificationPayload();
        push.additionalData = new JSONObject().put("page", "video");
        OneSignal.handleNotificationOpen(push);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AppTestSupport.signUp(server, "100088019");
        OneSignal.handleNotificationOpen(push);
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppTestSupport.runUntil(() -> shadowOf(hub).peekNextStartedActivity() != null);
        assertEquals(PassiveVideoActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The hub's daily-gem tile claims the gem, which the backend credits, and arms the
     * DailyGemReceiver alarm for when the next one is due; a second tap during the countdown claims
     * nothing; the alarm tells the member, and its notification opens the hub's offers.
     */
    @Test
    public void dailyGemClaimArmsTheAlarmForTheNext() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088023");
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> tab.getView().findViewById(R.id.spin) != null);
        AppTestSupport.tap(tab.getView().findViewById(R.id.spin));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE));
        AppTestSupport.runUntil(() -> alarms.getScheduledAlarms().stream()
                .anyMatch(a -> a.triggerAtTime > System.currentTimeMillis() + 86000 * 1000L));
        assertEquals(1, member.gems);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().get(0);
        assertEquals(DailyGemReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        AppTestSupport.runUntil(() -> !((TextView) tab.getView().findViewById(R.id.spin_text)).getText().toString().equals(hub.getString(R.string.claim_daily_gem)));
        AppTestSupport.tap(tab.getView().findViewById(R.id.spin));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, member.gems);
        assertEquals(1, server.requests().stream().filter(r -> "claim_gem".equals(r.get("op"))).count());

        alarms.fireAlarm(next);
        NotificationManager notifications = (NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification told = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(hub.getString(R.string.daily_gem_notification_title), told.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(told.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("offer", open.getStringExtra("page"));
    }
}
