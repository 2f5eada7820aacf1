package com.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import common.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * S1: the screenshot proof of a gig, from the page's startScreenshot to the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenProjection.ShadowProjectionManager.class, ScreenProjection.ShadowProjection.class,
        ScreenProjection.ShadowMirroredImage.class})
public class ScreenshotTest {
    private static final String GIG_APP = "com.example.gigapp";
    private static final String GIG_LINK = "https://gigs.example/gig/42";

    /** The page that hosts the flow, as ExtendWebViewFragment does: results go to the controller. */
    public static class PageFragment extends Fragment {
        ScreenshotController controller;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            controller.handleActivityResult(requestCode, resultCode, data, getActivity());
        }
    }

    private Application app;
    private FragmentActivity activity;
    private PageFragment page;
    private ScreenshotController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScreenProjection.screen = null;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new PageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        controller = ScreenshotController.newInstance();
        page.controller = controller;
        controller.registerReceivers(activity);

        PackageInfo gigApp = new PackageInfo();
        gigApp.packageName = GIG_APP;
        shadowOf(app.getPackageManager()).installPackage(gigApp);
        ComponentName main = new ComponentName(GIG_APP, GIG_APP + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The bundle that ExtendWebViewFragment.openScreenshotService(name, GIG_APP) passes. */
    private static Bundle gig(String name) {
        Bundle args = new Bundle();
        args.putString("file_name", name);
        args.putString("gig_filter_link", "https://gigs.example/list?f=new");
        args.putString("gig_link", GIG_LINK);
        args.putString("opened_app", GIG_APP);
        args.putString("top_most_app", GIG_APP);
        return args;
    }

    private void grantOverlayUsageAndStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        inForeground(app.getPackageName(), 5000);
    }

    /** Usage access reports pkg as used agoMs ago. */
    private void inForeground(String pkg, long agoMs) {
        long at = System.currentTimeMillis() - agoMs;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(at - 1000)
                        .setLastTimeStamp(at).setLastTimeUsed(at).build());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String nextServiceStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The page starts the flow; returns the capture service that it starts (its notification posted). */
    private ScreenshotShotterService start(Bundle gig) {
        controller.startScreenshot(activity, page, gig);
        idle(0);
        Intent shotter = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotShotterService.class.getName(), shotter.getComponent().getClassName());
        return Robolectric.buildService(ScreenshotShotterService.class, shotter).create().startCommand(0, 1).get();
    }

    /** The user answers the system's capture prompt. */
    private void answerCapturePrompt(int resultCode) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(prompt);
        shadowOf(app).getNextStartedActivity();
        shadowOf(activity).receiveResult(prompt.intent, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
    }

    /** The screenshot service as started for the gig (the gig app opened before it). */
    private ScreenshotService screenshotService() {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GIG_APP, opened.getComponent().getPackageName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), service.getComponent().getClassName());
        return Robolectric.buildService(ScreenshotService.class, service).create().startCommand(0, 2).get();
    }

    private void tapFloatingButton() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View button = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (window.findViewById(R.id.btn_remove_floating_view) == null) {
                button = window;
            }
        }
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 1600, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 902, 1601, 0));
    }

    private static Bitmap screen(int color) {
        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        screen.eraseColor(color);
        return screen;
    }

    @Test
    public void tapOverTheGigAppSavesItsScreenAndOpensTheGigsPage() {
        grantOverlayUsageAndStorage();
        // an earlier page, closed since, let its controller go (ExtendWebViewFragment.onDestroy)
        ScreenshotController closedPage = ScreenshotController.newInstance();
        closedPage.registerReceivers(activity);
        closedPage.unregisterReceivers(activity);
        ScreenshotShotterService shotter = start(gig("gig42"));
        assertNotNull(shadowOf(shotter).getLastForegroundNotification());

        answerCapturePrompt(Activity.RESULT_OK);
        screenshotService();
        // the user is in the gig app, which the screen shows
        inForeground(GIG_APP, 0);
        ScreenProjection.screen = screen(0xFF2E7D32);
        tapFloatingButton();
        idle(2000);

        String path = controller.findScreenshotPath("gig42");
        assertNotNull(path);
        // the screen at the tap, at the display's size (JPEG: colours within a few steps)
        Bitmap saved = BitmapFactory.decodeFile(path);
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(display);
        assertEquals(display.widthPixels, saved.getWidth());
        assertEquals(display.heightPixels, saved.getHeight());
        int pixel = saved.getPixel(10, 10);
        assertTrue(Math.abs(Color.green(pixel) - 0x7D) < 4 && Math.abs(Color.blue(pixel) - 0x32) < 4);
        assertEquals(app.getString(R.string.screenshot_success), ShadowToast.getTextOfLatestToast());
        Intent gigs = shadowOf(app).getNextStartedActivity();
        assertEquals("torvito.activity.ProfileActivity", gigs.getComponent().getClassName());
        assertEquals("gigs", gigs.getStringExtra("page"));
        assertEquals(GIG_LINK, gigs.getStringExtra("other_url"));
        assertNull("one gigs page", shadowOf(app).getNextStartedActivity());
        // the exchange ends both services
        assertEquals(ScreenshotShotterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** A tap while another app is in front: the error dialog, no screenshot, no gigs page. */
    @Test
    public void tapOverAnotherAppShowsTheErrorAndSavesNothing() {
        grantOverlayUsageAndStorage();
        start(gig("gig44"));
        answerCapturePrompt(Activity.RESULT_OK);
        screenshotService();
        inForeground("com.example.other", 0);
        tapFloatingButton();
        idle(2000);

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.screenshot_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(controller.findScreenshotPath("gig44"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The page's call without a browser type leaves the top-most app unset: the gig app still opens. */
    @Test
    public void withoutATopMostAppTheGigAppStillOpens() {
        grantOverlayUsageAndStorage();
        Bundle gig = gig("gig46");
        gig.putString("top_most_app", null);
        start(gig);
        answerCapturePrompt(Activity.RESULT_OK);
        assertNotNull(screenshotService());
    }

    /** Refused permissions: without overlay access the page asks for it; a refused capture prompt ends the flow. */
    @Test
    public void refusedPermissionsEndTheFlow() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        controller.startScreenshot(activity, page, gig("gig43"));
        idle(0);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.screenshot_permission),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextServiceStarted());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // back from the settings screen still without overlay access: nothing more happens
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertNull(nextServiceStarted());

        grantOverlayUsageAndStorage();
        start(gig("gig43"));
        answerCapturePrompt(Activity.RESULT_CANCELED);
        idle(0);
        assertEquals(ScreenshotShotterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.screenshot_denied_permission), ShadowToast.getTextOfLatestToast());
        assertNull(nextServiceStarted());
        assertNull(controller.findScreenshotPath("gig43"));
    }

    /**
     * Notification capture (forced for the maker): the tutorial once, then a tap on the notification
     * while the gig app is in front takes the screenshot.
     */
    @Test
    public void notificationCaptureShowsTheTutorialThenTakesTheScreenshot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bundle forced = gig("gig45");
        forced.putBoolean("force_notification_screenshot", true);
        ScreenshotShotterService shotter = start(forced);
        answerCapturePrompt(Activity.RESULT_OK);

        Intent tutorial = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScreenshotTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        ScreenshotTutorialActivity shown = Robolectric.buildActivity(ScreenshotTutorialActivity.class, tutorial).setup().get();
        shown.findViewById(R.id.screenshot_tutorial_ok).performClick();
        assertTrue(shown.isFinishing());
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, null);
        screenshotService();

        ScreenProjection.screen = screen(0xFF1565C0);
        Notification notification = shadowOf(shotter).getLastForegroundNotification();
        // Android 12+ refuses a PendingIntent without FLAG_IMMUTABLE/MUTABLE when targetSdk >= 31
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        notification.contentIntent.send();
        idle(3000);

        assertNotNull(controller.findScreenshotPath("gig45"));
        assertEquals("gigs", shadowOf(app).getNextStartedActivity().getStringExtra("page"));
    }
}
