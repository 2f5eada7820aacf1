package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.moo.booster.thor.R;
import com.orm.SugarRecord;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import stubserver.RewardsServer;
import torvito.activity.LoginActivity;
import torvito.backend.NoticeBackend;
import torvito.core.App;
import torvito.database.MemberTable;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    private static final String[] GATE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    /**
     * The manifest's Application starts whole; the launcher, LoginActivity, fetches the notice
     * from the backend and shows the tour pages and the login page that a regular notice asks for;
     * its permission gate asks for the three permissions and, once they are granted, runs the
     * location check.
     */
    @Test
    public void appStartsAndLauncherShowsTourAfterNoticeAndPermissionGate() throws Exception {
        RewardsServer server = AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertEquals(app, App.getInstance());
        // Sugar ORM found its tables
        assertEquals(0, SugarRecord.count(MemberTable.class));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, launcher.setClassName(app, found.get(0).activityInfo.name)).setup();
        LoginActivity login = controller.get();
        AppTestSupport.runUntil(() -> login.findViewById(R.id.onboarding_view_pager) != null);

        Map<String, String> notice = AppTestSupport.lastRequest(server, "path", "/rewards/notice/");
        assertEquals("com.moo.cash.dino", notice.get("app"));
        assertEquals(app.getPackageName(), notice.get("rpi"));
        assertEquals("dino-app-key", NoticeBackend.loadCachedUpdate().app_key);

        ViewPager pager = login.findViewById(R.id.onboarding_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof BoardingFragment);
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(2) instanceof WelcomeFragment);

        // the permission gate
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(gate);
        assertTrue(gate.isShowing());
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, shadowOf(login).getLastRequestedPermission().requestCode);
        int before = server.requests().size();

        shadowOf(app).grantPermissions(GATE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        login.onRequestPermissionsResult(1000, GATE, granted);
        AppTestSupport.runUntil(() -> server.requests().size() > before);
        assertEquals("the location check follows the gate", "cig", server.requests().get(before).get("op"));
    }

    /** A refused permission gets the deny dialog, whose OK brings the gate back. */
    @Test
    public void refusedPermissionShowsDenyDialogThenGateAgain() throws Exception {
        AppTestSupport.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int[] refused = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        login.onRequestPermissionsResult(1000, GATE, refused);
        AlertDialog deny = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(deny != gate && deny.isShowing());
        assertEquals(login.getString(R.string.permission_deny_content),
                ((TextView) deny.findViewById(android.R.id.message)).getText().toString());
        deny.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != deny && again.isShowing());
    }

    /** Offline at start: no notice, yet the launcher still shows the login page (alone). */
    @Test
    public void offlineStartStillShowsLoginPage() throws Exception {
        AppTestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppTestSupport.runUntil(() -> login.findViewById(R.id.onboarding_view_pager) != null);

        ViewPager pager = login.findViewById(R.id.onboarding_view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof WelcomeFragment);
        assertNull(NoticeBackend.loadCachedUpdate());
    }
}
