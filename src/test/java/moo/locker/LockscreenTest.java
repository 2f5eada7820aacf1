package moo.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import common.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import moo.locker.activity.LockScreenActivity;
import moo.locker.service.LockscreenService;
import moo.locker.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubserver.LockscreenServer;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    /**
     * With the lock screen on, screen-off shows the lock page (today's date, the battery
     * level, the stub's offer by the notice's priority); a swipe to the unlock page closes it and
     * hands the offer to the sibling rewards app.
     */
    @Test
    public void screenOffShowsLockPageAndSwipeUnlocks() throws Exception {
        LockscreenServer server = LockerTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // the host's wiring: torvito.core.App.getLocker, then ProfileActivity's settings
        Locker locker = Locker.getInstance(app);
        locker.init(app);
        locker.setNotice(server.notice("com.moo.cash.hydra"));
        shadowOf(app).grantPermissions(Utils.sPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "com.moo.cash.athena";
        shadowOf(app.getPackageManager()).installPackage(sibling);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Locker.enableLockscreen(host);
        // LockscreenService, started by enableLockscreen, arms the screen-off receiver
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockscreenService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LockscreenService.class, service).create().startCommand(0, 1);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        LockerTestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        ViewPager pager = LockerTestSupport.findInWindows(activity, R.id.lockscreen_viewpager);
        View lockPage = pager.findViewWithTag("lockscreen1");
        TextView title = lockPage.findViewById(R.id.fragment_lockscreen_ad_title);
        LockerTestSupport.runUntil(() -> title.getVisibility() == View.VISIBLE);

        Date today = new Date();
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(today) + " ",
                ((TextView) lockPage.findViewById(R.id.fragment_lockscreen_week)).getText().toString());
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(today),
                ((TextView) lockPage.findViewById(R.id.fragment_lockscreen_day)).getText().toString());
        assertEquals("57%", ((TextView) lockPage.findViewById(R.id.fragment_lockscreen_battery)).getText().toString());
        assertEquals("Word Quiz", title.getText().toString());
        assertEquals("+120", ((TextView) lockPage.findViewById(R.id.fragment_lockscreen_credit)).getText().toString());

        // the user's swipe from the lock page to the unlock page
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        LockerTestSupport.runUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertNotNull(offer);
        assertEquals("com.moo.cash.athena", offer.getComponent().getPackageName());
        assertEquals("torvito.activity.ProfileActivity", offer.getComponent().getClassName());
        assertTrue(offer.getStringExtra("lockscreen_ad").contains("\"ad_id\":\"501\""));
        assertTrue(offer.getStringExtra("lockscreen_url").startsWith(server.url() + "/track/?sid=9001"));
    }

    /** Once the host turns the lock screen off, screen-off shows nothing. */
    @Test
    public void screenOffAfterStopShowsNothing() throws Exception {
        LockerTestSupport.wiredLocker();
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Locker.enableLockscreen(host);
        Robolectric.buildService(LockscreenService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        Locker.stopLockscreen(host);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
