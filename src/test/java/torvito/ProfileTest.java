package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.moo.booster.thor.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RewardsServer;
import torvito.activity.LoginActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.LoginResponse;
import torvito.core.Result;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class ProfileTest {

    private RewardsServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A signed-in VIP member (Cai, 12,000 coins) opens the profile hub: it fetches the notice
     * and the profile from the backend, shows her coins with the VIP badge and the tabs the notice
     * asks for (Redeem, Offers, History, then Invite for referral.enable, Community for a community
     * blog), and asks once for this version's install reward.
     */
    @Test
    public void profileShowsCoinsAndNoticeTabs() throws Exception {
        // the Facebook sign-in as LoginActivity hands it on
        Bundle cai = new Bundle();
        cai.putString("from", "facebook");
        cai.putString("id", "100077003");
        cai.putString("access_token", "token-cai");
        Result login = new LoginBackend().loginOrRegister(cai);
        assertTrue(((LoginResponse) login.getPayload()).success);
        ProfileBackend.setLoggedIn(true);
        RewardsServer.Member member = server.member(7003);
        int coins = member.coin;
        // a device knows when the app was installed or last updated (Robolectric's says 0)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1700000000000L;

        ProfileActivity profile = AppTestSupport.openHub();

        assertEquals("12,000", ((TextView) profile.findViewById(R.id.profile_point)).getText().toString());
        assertEquals(7003, ProfileBackend.loadProfile().profile.uid);
        assertTrue(profile.findViewById(R.id.vip).isShown());
        assertFalse(profile.findViewById(R.id.coin).isShown());
        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        ViewPager pager = profile.findViewById(R.id.viewpager);
        int[] titles = {R.string.redeem_tab_title, R.string.offers, R.string.history, R.string.notification_invite, R.string.community};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(profile.getString(titles[i]), pager.getAdapter().getPageTitle(i));
        }
        assertEquals(titles.length, tabs.getTabCount());

        AppTestSupport.runUntil(() -> member.coin > coins);
        assertEquals(coins + 50, member.coin);
        int rewards = AppTestSupport.lastIndex(server, "op", "install");
        AppTestSupport.openHub();
        assertEquals(rewards, AppTestSupport.lastIndex(server, "op", "install"));
    }

    /**
     * A failed profile answer (the backend no longer knows the session) shows its message, then
     * logs out after 5 s and returns to the login screen.
     */
    @Test
    public void failedProfileAnswerLogsOut() throws Exception {
        // signed in on the device, but the backend has ended any session it had
        new LoginBackend().logoutSync();
        ProfileBackend.setLoggedIn(true);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppTestSupport.runUntil(() -> profile.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertTrue(ProfileBackend.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(ProfileBackend.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("Your session has ended. Please log in again.",
                ((TextView) profile.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    /**
     * From the hub's menu, Settings logs out after asking: the backend ends the session, the
     * app is logged out and the login screen comes back.
     */
    @Test
    public void settingsLogoutReturnsToLogin() throws Exception {
        AppTestSupport.signUp(server, "100088005");
        ProfileActivity hub = AppTestSupport.openHub();
        shadowOf(hub).clickMenuItem(R.id.menu_profile_settings);
        Intent settings = shadowOf(hub).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        activity.findViewById(R.id.settings_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int before = server.requests().size();
        // the backend's answer reaches the hub, which then logs out
        AppTestSupport.runUntil(() -> AppTestSupport.lastIndex(server, "op", "lo") >= before && !ProfileBackend.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(ProfileBackend.isLoggedIn());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
