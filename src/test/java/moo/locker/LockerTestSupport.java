package moo.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import moo.locker.core.App;
import moo.locker.util.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.LockscreenServer;

/**
 * The lock-screen backend stub, one per Robolectric sandbox: moo.locker's Link reads App.SERVER_URL
 * once, so every test of the sandbox shares the server it was pointed at.
 */
final class LockerTestSupport {
    private static LockscreenServer sServer;

    static synchronized LockscreenServer server() throws IOException {
        if (sServer == null) {
            sServer = LockscreenServer.start();
            App.SERVER_URL = sServer.url();
        }
        return sServer;
    }

    /**
     * The host's wiring, as torvito.core.App and ProfileActivity do it: Locker.getInstance, init and
     * the Facebook placement, with the permissions and the overlay access that enabling the lock
     * screen asks for granted.
     */
    static Locker wiredLocker() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Locker locker = Locker.getInstance(app);
        locker.init(app);
        locker.setFanNativeId(torvito.core.Config.getFacebookPlacementId());
        shadowOf(app).grantPermissions(Utils.sPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        return locker;
    }

    /** Runs the main looper (and lets background requests answer) until done, for at most 10 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The view with this id in the windows that the activity added (LockUtil's overlay), or null. */
    static <T extends View> T findInWindows(Activity activity, int id) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            T view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private LockerTestSupport() {
    }
}
