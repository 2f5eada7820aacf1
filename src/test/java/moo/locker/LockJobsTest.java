package moo.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.NativeAdsManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import common.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import moo.locker.activity.LockScreenActivity;
import moo.locker.activity.PermissionActivity;
import moo.locker.backend.SearchBackend;
import moo.locker.core.App;
import moo.locker.database.AppTable;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.receiver.LockscreenReceiver;
import moo.locker.receiver.SearchDBReceiver;
import moo.locker.service.HeadRequestService;
import moo.locker.service.LockscreenService;
import moo.locker.service.RequestService;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;
import moo.locker.view.LockscreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LockscreenServer;

/** The lock screen's jobs, from the host's Locker wiring. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private static final String APP = "com.moo.cash.hydra";

    private LockscreenServer server;
    private Application app;
    private Activity host;
    private String seedNotice;

    @Before
    public void enable() throws Exception {
        // as in a new process: Locker keeps the AlarmManager and search tables that it got first, which
        // a test's application outlives
        for (String cached : new String[]{"mAlarmMgr", "mSearchBackend"}) {
            Field field = Locker.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
        LockerTestSupport.wiredLocker();
        server = LockerTestSupport.server();
        seedNotice = server.notice(APP);
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Locker.enableLockscreen(host);
    }

    @After
    public void restoreNotice() {
        server.setNotice(APP, seedNotice);
    }

    /** Stopping ends the service and the daily alarm; enabling again arms the alarm again. */
    @Test
    public void stopAndEnableAgainArmsTheAlarmAgain() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        serviceRuns();

        Locker.stopLockscreen(host);
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of(), alarmed(alarms));

        Locker.enableLockscreen(host);
        assertEquals(InstalledDeviceReceiver.class.getName(), alarmed(alarms).get(0));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);
    }

    /**
     * The first start downloads the catalogue (the weekly alarm comes once it has rows); the daily
     * alarm and the system's package broadcasts rebuild the app table, a removal also drops its history.
     */
    @Test
    public void catalogueAndAppTableFollowTheDevice() throws Exception {
        LockerTestSupport.runUntil(() -> App.getDaoSession(app).getSearchTableDao().count() == 2);
        assertEquals(2, App.getDaoSession(app).getSearchTableDao().count());
        Locker.stopLockscreen(host);
        Locker.enableLockscreen(host);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(List.of(InstalledDeviceReceiver.class.getName(), SearchDBReceiver.class.getName()), alarmed(alarms));

        installLauncher("com.example.notes");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(appTable().contains("com.example.notes"));

        installLauncher("com.example.maps");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName());
        assertFalse(appTable().contains("com.example.maps"));
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        assertTrue(appTable().contains("com.example.maps"));

        long history = App.getDaoSession(app).getHistoryTableDao().count();
        new SearchBackend(app).insertHistory("Notes", "web", "{\"app_id\":\"com.example.notes\"}");
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.notes", "com.example.notes.Main"));
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        assertFalse(appTable().contains("com.example.notes"));
        assertEquals(history, App.getDaoSession(app).getHistoryTableDao().count());
    }

    /** Enabled again once the catalogue has rows, with no stop between, the weekly alarm comes too. */
    @Test
    public void enablingAgainOnceTheCatalogueHasRowsArmsTheWeeklyAlarm() throws Exception {
        LockerTestSupport.runUntil(() -> App.getDaoSession(app).getSearchTableDao().count() == 2);
        Locker.enableLockscreen(host);
        assertTrue(alarmed(shadowOf(app.getSystemService(AlarmManager.class))).contains(SearchDBReceiver.class.getName()));
    }

    /** An empty search does nothing; a query opens the web search with its type once the lock screen is gone. */
    @Test
    public void searchOpensTheWebSearchAfterUnlock() throws Exception {
        ActivityController<LockScreenActivity> lock = lockPage();
        EditText query = LockerTestSupport.findInWindows(lock.get(), R.id.search_bar_text);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(lock.get().isFinishing());

        query.setText("weather today");
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(lock.get().isFinishing());
        lock.destroy();
        Uri page = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getData();
        assertTrue(page.toString().startsWith(server.url() + "/reward-service/lockscreen_search/?"));
        assertEquals("weather today", page.getQueryParameter("q"));
        assertEquals("web", page.getQueryParameter("ty"));
    }

    /** A ringing call takes the lock view down, and the call's end starts the lock screen again. */
    @Test
    public void callHidesTheLockScreenAndItsEndShowsItAgain() throws Exception {
        serviceRuns();
        ActivityController<LockScreenActivity> lock = lockPage();
        TelephonyManager phone = lock.get().getSystemService(TelephonyManager.class);
        assertNotNull(LockerTestSupport.findInWindows(lock.get(), R.id.lockscreen_viewpager));

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LockerTestSupport.findInWindows(lock.get(), R.id.lockscreen_viewpager));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreenActivity.class.getName(), startedClass());
    }

    /** The clock's alarm takes the lock view down, and its dismissal starts the lock screen again. */
    @Test
    public void clockAlarmHidesTheLockScreenAndItsEndShowsItAgain() throws Exception {
        serviceRuns();
        ActivityController<LockScreenActivity> lock = lockPage();

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LockerTestSupport.findInWindows(lock.get(), R.id.lockscreen_viewpager));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DISMISS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreenActivity.class.getName(), startedClass());
    }

    /** With the lock screen turned off, an alarm's end leaves it off. */
    @Test
    public void clockAlarmLeavesALockScreenTurnedOffOff() throws Exception {
        Locker.stopLockscreen(host);

        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DISMISS"));
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        LockscreenReceiver.startLockscreen(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A forced upgrade in the backend's notice hides the ad card and prompts; Update opens the page after unlock. */
    @Test
    public void forcedUpgradePromptsOnTheLockPage() throws Exception {
        JsonObject notice = JsonParser.parseString(seedNotice).getAsJsonObject();
        notice.addProperty("version", "99.0");
        notice.addProperty("in_store", false);
        notice.addProperty("force_upgrade", true);
        notice.addProperty("upgrade", "https://rewards.example/new-app");
        server.setNotice(APP, notice.toString());

        ActivityController<LockScreenActivity> lock = lockPage();
        AlertDialog prompt = prompt();
        assertEquals("A new version (99.0) is available. Update now?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, LockerTestSupport.findInWindows(lock.get(), R.id.lockscreen_ad_frame).getVisibility());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.get().isFinishing());
        lock.destroy();
        assertEquals("https://rewards.example/new-app",
                nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // a forced migration prompts with the migrate dialog, whose Upgrade reports its click to the backend
        notice = JsonParser.parseString(seedNotice).getAsJsonObject();
        notice.addProperty("force_migrate", true);
        notice.addProperty("migrate", "https://rewards.example/next-app");
        server.setNotice(APP, notice.toString());
        LockScreenActivity migrating = lockPage().get();
        LockerTestSupport.runUntil(() -> migrating.getSupportFragmentManager().findFragmentByTag("migrate") != null);
        shadowOf(Looper.getMainLooper()).idle();
        migrating.getSupportFragmentManager().findFragmentByTag("migrate").requireView().findViewById(R.id.upgrade).performClick();
        LockerTestSupport.runUntil(() -> !server.updateClicks().isEmpty());
        assertEquals("upgrade", server.updateClicks().get(0).get("ty"));
    }

    /** A shutdown in the notice prompts to contact the team; with the police flag a newer version prompts nothing. */
    @Test
    public void shutdownPromptsAndPoliceNoticeDoesNot() throws Exception {
        JsonObject notice = JsonParser.parseString(seedNotice).getAsJsonObject();
        notice.addProperty("shutdown", true);
        server.setNotice(APP, notice.toString());
        ActivityController<LockScreenActivity> lock = lockPage();
        assertEquals(app.getString(R.string.dialog_shutdown_message),
                ((TextView) prompt().findViewById(android.R.id.message)).getText().toString());
        lock.destroy();

        notice = JsonParser.parseString(seedNotice).getAsJsonObject();
        notice.addProperty("version", "99.0");
        notice.addProperty("force_upgrade", true);
        notice.addProperty("upgrade", "https://rewards.example/new-app");
        notice.addProperty("is_police", true);
        server.setNotice(APP, notice.toString());
        ShadowDialog.reset();
        lock = lockPage();
        TextView title = LockerTestSupport.findInWindows(lock.get(), R.id.fragment_lockscreen_ad_title);
        LockerTestSupport.runUntil(() -> title.getVisibility() == View.VISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The MIUI helper, opened as LockscreenReceiver opens it, sends each step to its screen; Done shows the lock screen. */
    @Test
    public void permissionHelperStepsAndDone() throws Exception {
        Intent open = new Intent(app, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PermissionActivity helper = Robolectric.buildActivity(PermissionActivity.class, open).setup().get();

        helper.findViewById(R.id.step1_button).performClick();
        assertEquals(app.getPackageName(), shadowOf(app).peekNextStartedActivity().getStringExtra("extra_pkgname"));
        assertEquals("com.miui.permcenter.SettingsAcitivty", startedClass());
        helper.findViewById(R.id.step2_button).performClick();
        assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", startedClass());
        helper.findViewById(R.id.step3_button).performClick();
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(app).getNextStartedActivity().getAction());

        // a screen that covers it briefly pauses it without stopping it
        helper = Robolectric.buildActivity(PermissionActivity.class, open).setup().pause().resume().get();
        helper.findViewById(R.id.step3_button).performClick();
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(helper).clickMenuItem(R.id.menu_permission_done);
        assertTrue(helper.isFinishing());
        assertEquals(LockScreenActivity.class.getName(), startedClass());
    }

    /**
     * Skipping the offer follows its tracking link; the Facebook card that the priority brings next
     * credits its coins when swiped; with its click limit reached the next card promises none and pays none, until
     * fb.interval has passed since the last paid click.
     */
    @Test
    public void skipTracksTheOfferAndFacebookCardCreditsCoins() throws Exception {
        JsonObject notice = JsonParser.parseString(seedNotice).getAsJsonObject();
        JsonArray priority = new JsonArray();
        for (String source : new String[]{"torvito", "fb", "gig_featured", "gig_category"}) {
            priority.add(source);
        }
        notice.add("lockscreen_ad_priority", priority);
        notice.getAsJsonObject("fb").addProperty("enable", true);
        notice.getAsJsonObject("fb").addProperty("limit", 1);
        server.setNotice(APP, notice.toString());
        LockerTestSupport.wiredLocker().setNotice(notice.toString());
        installLauncher("com.example.wordquiz");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        NativeAdsManager.fillNextLoad("Pizza Corner");

        ActivityController<LockScreenActivity> lock = lockPage();
        TextView title = LockerTestSupport.findInWindows(lock.get(), R.id.fragment_lockscreen_ad_title);
        LockerTestSupport.runUntil(() -> "Bubble Pop".contentEquals(title.getText()));
        LockerTestSupport.findInWindows(lock.get(), R.id.lockscreen_skip_ad_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int tracked = server.tracked().size();
        runService(HeadRequestService.class);
        LockerTestSupport.runUntil(() -> server.tracked().size() > tracked);
        assertEquals("502", server.tracked().get(tracked).get("aid"));

        LockerTestSupport.runUntil(() -> "Pizza Corner".contentEquals(title.getText()));
        assertEquals("Pizza Corner", title.getText().toString());
        TextView credit = LockerTestSupport.findInWindows(lock.get(), R.id.fragment_lockscreen_credit);
        assertEquals("+5", credit.getText().toString());
        swipeCard(lock.get());
        LockerTestSupport.runUntil(lock.get()::isFinishing);
        int before = server.credits().size();
        runService(RequestService.class);
        LockerTestSupport.runUntil(() -> server.credits().size() > before);
        Map<String, String> coins = server.credits().get(before);
        assertEquals("5", coins.get("ulc"));
        assertEquals("Fb Ad- Pizza Corner", coins.get("fnt"));

        ShadowDialog.reset();
        lock = facebookPage();
        assertEquals(View.GONE, LockerTestSupport.findInWindows(lock.get(), R.id.fragment_lockscreen_credit).getVisibility());
        swipeCard(lock.get());
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            assertNotEquals(RequestService.class.getName(), i.getComponent().getClassName());
        }

        int interval = notice.getAsJsonObject("fb").get("interval").getAsInt();
        new SharedPreferencesUtil(app).putIntValue(LockscreenView.PREF_UPDATE_FB_COIN_TIMESTAMP, Utils.nowTimestamp() - interval - 1);
        lock = facebookPage();
        assertEquals("+5", LockerTestSupport.<TextView>findInWindows(lock.get(), R.id.fragment_lockscreen_credit).getText().toString());
        swipeCard(lock.get());
        LockerTestSupport.runUntil(lock.get()::isFinishing);
        runService(RequestService.class);
        LockerTestSupport.runUntil(() -> server.credits().size() > before + 1);
    }

    private ActivityController<LockScreenActivity> facebookPage() throws InterruptedException {
        NativeAdsManager.fillNextLoad("Pizza Corner");
        ActivityController<LockScreenActivity> lock = lockPage();
        TextView title = LockerTestSupport.findInWindows(lock.get(), R.id.fragment_lockscreen_ad_title);
        LockerTestSupport.runUntil(() -> "Pizza Corner".contentEquals(title.getText()));
        return lock;
    }

    private static void swipeCard(LockScreenActivity lock) {
        ViewPager pager = LockerTestSupport.findInWindows(lock, R.id.lockscreen_viewpager);
        assertTrue(pager.beginFakeDrag());
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
    }

    private ActivityController<LockScreenActivity> lockPage() throws InterruptedException {
        ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class)).setup();
        // the call-state listener's first report (idle) starts the lock screen once more
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return lock;
    }

    /** The device lists the lock screen's service as running (Robolectric lists none of the started ones) */
    private void serviceRuns() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LockscreenService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    private void installLauncher(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * As the system sends it, with the package as its data, to the receivers that the manifest's filters
     * resolve (Robolectric registers manifest receivers by their actions only, so it would drop the data)
     */
    private void packageBroadcast(String action, String pkg) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Class<?> type = Class.forName(receiver.activityInfo.name);
            ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedClass() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private List<String> appTable() {
        List<String> ids = new ArrayList<>();
        for (AppTable row : App.getDaoSession(app).getAppTableDao().loadAll()) {
            ids.add(row.getPackageId());
        }
        return ids;
    }

    private static List<String> alarmed(ShadowAlarmManager alarms) {
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }

    private static AlertDialog prompt() throws InterruptedException {
        LockerTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent nextStarted(Predicate<Intent> match) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (match.test(i)) {
                return i;
            }
        }
        return null;
    }

    /** Runs the service that the app started last of this class */
    private void runService(Class<? extends android.app.Service> type) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(type, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }
}
