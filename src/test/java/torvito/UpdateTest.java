package torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.moo.booster.thor.R;

import org.junit.After;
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

import moo.locker.dialog.MigrateDialog;
import stubserver.RewardsServer;
import torvito.activity.ProfileActivity;
import torvito.common.Update;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestSupport.ShadowWebViewNoState.class)
public class UpdateTest {
    private static final String APP = "com.moo.cash.dino";

    private RewardsServer server;
    private JsonObject seeded;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        seeded = server.notice(APP);
        // the prompts of an earlier hub are gone, as when it is destroyed
        Update.reset();
    }

    @After
    public void restoreNotice() {
        server.setNotice(APP, seeded);
    }

    /** The backend's notice, changed by the given fields */
    private void changeNotice(JsonObject changes) {
        JsonObject notice = server.notice(APP);
        changes.entrySet().forEach(e -> notice.add(e.getKey(), e.getValue()));
        server.setNotice(APP, notice);
    }

    /**
     * A notice with a newer version and its APK: the hub downloads it and asks to update
     * (forced: no cancel), then hands the download to the installer; a later notice that moves the
     * members to another app (forced) has that app downloaded and the migrate dialog shown, whose
     * upgrade reports the click and installs it.
     */
    @Test
    public void newerVersionAndMigrateArePromptedAndInstalled() throws Exception {
        JsonObject changes = new JsonObject();
        changes.addProperty("version", "1.1.0");
        changes.addProperty("upgrade", "/rewards/update/com.moo.booster.thor.apk");
        changes.addProperty("force_upgrade", true);
        changeNotice(changes);
        AppTestSupport.signUp(server, "100088181");

        ProfileActivity hub = AppTestSupport.openHub();
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(hub.getString(R.string.new_version_available, "1.1.0"),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getDataString().endsWith("/update/com.moo.cash.dino_1.1.0.apk"));

        changes = new JsonObject();
        changes.addProperty("migrate", "/rewards/update/com.moo.cash.hydra.apk");
        changes.addProperty("force_migrate", true);
        changeNotice(changes);
        LocalBroadcastManager.getInstance(hub).sendBroadcast(new Intent("force_refresh"));
        AppTestSupport.runUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("migrate") != null);
        shadowOf(Looper.getMainLooper()).idle();
        MigrateDialog migrate = (MigrateDialog) hub.getSupportFragmentManager().findFragmentByTag("migrate");
        assertTrue(migrate.getDialog().isShowing());
        migrate.getDialog().findViewById(common.R.id.upgrade).performClick();
        install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getDataString().endsWith("/update/com.moo.cash.hydra_1.1.0_upgrade.apk"));
        AppTestSupport.runUntil(() -> AppTestSupport.lastRequest(server, "op", "click") != null);
        assertEquals("update", AppTestSupport.lastRequest(server, "op", "click").get("ty"));
    }

    /** An app that the notice lists for removal is still on the device: the hub asks to uninstall it. */
    @Test
    public void listedOldAppIsOfferedForUninstall() throws Exception {
        JsonObject changes = new JsonObject();
        JsonArray uninstall = new JsonArray();
        uninstall.add("com.example.oldcash");
        changes.add("uninstall", uninstall);
        changeNotice(changes);
        AppTestSupport.signUp(server, "100088183");
        AppTestSupport.installApp("com.example.oldcash");

        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(hub.getString(R.string.upgrade_uninstalled_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.oldcash", delete.getDataString());
    }
}
