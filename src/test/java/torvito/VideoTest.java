package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fyber.requesters.RewardedVideoRequester;
import com.google.gson.JsonObject;
import com.moo.booster.thor.R;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.video.player.PlayerConstants;
import com.video.player.VideoControllerHost;
import com.video.player.VideoPlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import moo.locker.Locker;
import stubserver.RewardsServer;
import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.receiver.ResetVideoReceiver;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class VideoTest {

    private static final String APP = "com.moo.cash.dino";

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private JsonObject seeded;
    private boolean framesPaused;

    /** Frames are drawn as the test's clock moves (a running animation would otherwise move it on by itself) */
    @Before
    public void pauseFrames() throws Exception {
        seeded = AppTestSupport.server().notice(APP);
        framesPaused = ShadowChoreographer.isPaused();
        ShadowChoreographer.setPaused(true);
    }

    /** The screens are left as the member leaves them (EmbedVideoActivity keeps whether one is on screen) */
    @After
    public void close() throws Exception {
        AppTestSupport.server().setNotice(APP, seeded);
        ShadowChoreographer.setPaused(framesPaused);
        for (ActivityController<?> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The clock moves on by this many seconds, frame by frame */
    private static void pass(int seconds) {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The screen that this one started, of this type, started in turn */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The hub's watch tile: the rewarded-ad screen, which falls back to the backend's videos when no ad fills */
    private PassiveVideoActivity watch() throws Exception {
        ProfileActivity hub = AppTestSupport.openHub();
        ProfileOfferTabFragment tab = AppTestSupport.tab(hub, ProfileOfferTabFragment.class);
        AppTestSupport.runUntil(() -> tab.getView().findViewById(R.id.watch) != null);
        AppTestSupport.tap(tab.getView().findViewById(R.id.watch));
        return started(hub, PassiveVideoActivity.class);
    }

    /** The video screen that the rewarded-ad screen falls back to when no ad is left to show */
    private <T extends Activity> T fallback(PassiveVideoActivity passive, Class<T> type) throws InterruptedException {
        AppTestSupport.runUntil(() -> shadowOf(passive).peekNextStartedActivity() != null);
        return started(passive, type);
    }

    /**
     * The watch tile, no rewarded ad filling, opens the single video player (the device has no
     * Google WebView): the backend's first video, a long one, is skipped after asking; the next
     * plays, its countdown ends and its watch is verified (tid signed with ts) and credited, and the
     * one after waits behind the skip button.
     */
    @Test
    public void singleVideoIsSkippedThenWatchedAndCredited() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088012");
        PassiveVideoActivity passive = watch();
        EmbedVideoActivity video = fallback(passive, EmbedVideoActivity.class);
        VideoPlayerView player = video.findViewById(R.id.player);
        Button open = video.findViewById(R.id.open_button);
        AppTestSupport.runUntil(() -> open.isShown() && open.getText().equals(video.getString(R.string.skip_video_now)));
        assertEquals("https://videos.example/embed/kq801", player.getUrl());

        AppTestSupport.tap(video.findViewById(R.id.open_container));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.runUntil(() -> "https://videos.example/embed/kq802".equals(player.getUrl()));
        int coins = member.coin;
        pass(13);
        AppTestSupport.runUntil(() -> member.tasksDone.containsKey("v802"));
        assertEquals(Map.of("v801", "skipped", "v802", "watched"), member.tasksDone);
        assertEquals(coins + 4, member.coin);
        assertEquals("v802", AppTestSupport.lastRequest(server, "op", "watched").get("tid"));

        Button skip = video.findViewById(R.id.skip_button);
        AppTestSupport.runUntil(() -> skip.isShown() && skip.getText().equals(video.getString(R.string.yt_skip_video)));
        AppTestSupport.tap(video.findViewById(R.id.skip_container));
        AppTestSupport.runUntil(() -> "https://videos.example/embed/kq803".equals(player.getUrl()));
        assertTrue(member.tasksServed.containsKey("v803"));
    }

    /**
     * With the notice's double video and a Google WebView on the device, the watch tile opens
     * two players: the second asks for a video other than the first's (exclude_gid); the first's
     * video can't be played and is reported with the player's error code, and that player gets the
     * next video; both videos are watched and credited, and then none is left.
     */
    @Test
    public void doubleVideoReportsABrokenOneAndCreditsBoth() throws Exception {
        RewardsServer server = AppTestSupport.server();
        JsonObject notice = server.notice(APP);
        notice.getAsJsonObject("video").addProperty("double_video", true);
        server.setNotice(APP, notice);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        VideoControllerHost.failNextLoad("kq801", PlayerConstants.PlayerError.VIDEO_NOT_FOUND);
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088013");
        PassiveVideoActivity passive = watch();
        EmbedDoubleVideoActivity video = fallback(passive, EmbedDoubleVideoActivity.class);
        int coins = member.coin;

        AppTestSupport.runUntil(() -> member.tasksDone.size() == 3);
        assertEquals(Map.of("v801", "broken 100", "v802", "watched", "v803", "watched"), member.tasksDone);
        assertEquals(coins + 4 + 6, member.coin);
        assertEquals("v801", AppTestSupport.lastRequest(server, "op", "get_video").get("exclude_gid[0]"));
        VideoPlayerView first = video.getSupportFragmentManager().findFragmentByTag("embed_video_1").getView().findViewById(R.id.player);
        assertEquals("https://videos.example/embed/kq803", first.getUrl());
    }

    /**
     * The watch tile's rewarded ads under a daily quota of two: MoPub fills one, which plays
     * and counts the quota down; the next MoPub load has no fill, so Fyber's video plays, to its
     * end; the quota used up, the backend's videos show instead, and the reset alarm
     * (ResetVideoReceiver) gives the quota back.
     */
    @Test
    public void rewardedAdsCountTheDailyQuotaDownUntilTheResetAlarm() throws Exception {
        RewardsServer server = AppTestSupport.server();
        JsonObject notice = server.notice(APP);
        notice.getAsJsonObject("video").addProperty("limit", 2);
        server.setNotice(APP, notice);
        AppTestSupport.signUp(server, "100088014");
        MoPubRewardedVideos.fillNextLoad();
        RewardedVideoRequester.fillNextRequest();
        PassiveVideoActivity passive = watch();
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(passive);
        AppTestSupport.runUntil(() -> shadowOf(passive).peekNextStartedActivity() != null);
        Intent fyber = shadowOf(passive).getNextStartedActivity();
        assertEquals(RewardedVideoRequester.PLAY_VIDEO, fyber.getAction());
        assertEquals(0, prefs.getInt("viedo_watched_left", -1));

        shadowOf(passive).receiveResult(fyber, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        fallback(passive, EmbedVideoActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) passive.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reset = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ResetVideoReceiver.class.getName())).findFirst().get();
        alarms.fireAlarm(reset);
        AppTestSupport.runUntil(() -> prefs.getInt("viedo_watched_left", -1) == 2);
        assertEquals(2, prefs.getInt("viedo_watched_left", -1));
    }

    /** The lock screen's gig card opens the hub on the featured auto-redirect pages: their screen, its first page loaded */
    private WebviewActivity openAutoRedirectPages() throws Exception {
        Locker.setGigRedirectTask(RuntimeEnvironment.getApplication(), true);
        ActivityController<ProfileActivity> hub = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        opened.add(hub);
        WebviewActivity pages = started(hub.get(), WebviewActivity.class);
        WebView web = pages.findViewById(R.id.web);
        AppTestSupport.runUntil(() -> "https://news.example/sleep-tips".equals(shadowOf(web).getLastLoadedUrl()));
        return pages;
    }

    /**
     * The lock screen's gig card opens the hub on the featured auto-redirect pages: each page
     * loads, counts its min_watch_time down and is verified, and the next featured one follows (the
     * other is left out); a touch on the page holds the next one until the button is tapped; with
     * none left the screen says so.
     */
    @Test
    public void autoRedirectPagesFollowOneAnotherUntilNoneIsLeft() throws Exception {
        RewardsServer server = AppTestSupport.server();
        RewardsServer.Member member = AppTestSupport.signUp(server, "100088015");
        WebviewActivity pages = openAutoRedirectPages();
        WebView web = pages.findViewById(R.id.web);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View next = pages.findViewById(R.id.fab);
        AppTestSupport.runUntil(next::isClickable);
        assertEquals(Map.of("p901", "watched"), member.tasksDone);
        assertEquals("https://news.example/sleep-tips", shadowOf(web).getLastLoadedUrl());

        next.performClick();
        AppTestSupport.runUntil(() -> "https://news.example/weekend-recipes".equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(Map.of("p901", "watched", "p903", "watched"), member.tasksDone);
        assertEquals("1", AppTestSupport.lastRequest(server, "op", "get_page").get("ft"));
        assertEquals(pages.getString(R.string.no_page_retry),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Offline by the end of a page's countdown, its watch can't be verified: the screen says the page isn't available */
    @Test
    public void autoRedirectPageThatCantBeVerifiedSaysSo() throws Exception {
        AppTestSupport.signUp(AppTestSupport.server(), "100088161");
        WebviewActivity pages = openAutoRedirectPages();
        WebView web = pages.findViewById(R.id.web);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(pages.getString(R.string.no_page_retry),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The hub opened on the auto-redirect pages opens them once: turned (recreated), it does not
     * open them again.
     */
    @Test
    public void autoRedirectPagesOpenOnceWhenTheHubIsRecreated() throws Exception {
        AppTestSupport.signUp(AppTestSupport.server(), "100088151");
        Locker.setGigRedirectTask(RuntimeEnvironment.getApplication(), true);
        ActivityController<ProfileActivity> hub = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        opened.add(hub);
        assertEquals(WebviewActivity.class.getName(), shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());

        // as a turn recreates it: the state saved, then a new hub on the same intent
        Bundle state = new Bundle();
        hub.saveInstanceState(state).pause().stop().destroy();
        ActivityController<ProfileActivity> turned = Robolectric.buildActivity(ProfileActivity.class, hub.get().getIntent()).setup(state);
        opened.add(turned);
        for (Intent next; (next = shadowOf(turned.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
