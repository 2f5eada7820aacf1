package torvito;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andexert.library.RippleView;
import com.facebook.GraphMe;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.moo.booster.thor.R;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import stubserver.RewardsServer;
import torvito.activity.ProfileActivity;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Config;

/**
 * The rewards-backend stand-in, one per Robolectric sandbox: Link reads Config.serverUrl once, at
 * its class init, so every test of the sandbox shares the server it was pointed at. The tests that
 * use it load the Application lazily, so that the setting is in place before App.onCreate.
 */
final class AppTestSupport {
    private static RewardsServer sServer;

    static synchronized RewardsServer server() throws IOException {
        if (sServer == null) {
            sServer = RewardsServer.start();
            Config.serverUrl = sServer.url();
        }
        return sServer;
    }

    /** The server's last request whose field has this value, or null */
    static Map<String, String> lastRequest(RewardsServer server, String field, String value) {
        int i = lastIndex(server, field, value);
        return i < 0 ? null : server.requests().get(i);
    }

    /** The index of the server's last request whose field has this value, or -1 */
    static int lastIndex(RewardsServer server, String field, String value) {
        List<Map<String, String>> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (value.equals(requests.get(i).get(field))) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper (and lets background requests answer) until done, for at most 10 s. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * A device's WebView returns null from restoreState(null), which every ExtendWebViewFragment
     * page calls on its first start; Robolectric's throws.
     */
    @Implements(WebView.class)
    public static class ShadowWebViewNoState extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** A device's getPackageGids does not find an app that is not on it; Robolectric's finds every name. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowPackageGids extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0).gids;
        }
    }

    /** A new member signed up through the app's LoginBackend with this Facebook id, signed in on the started app */
    static RewardsServer.Member signUp(RewardsServer server, String facebookId) {
        RuntimeEnvironment.getApplication();
        Bundle account = new Bundle();
        account.putString("from", "facebook");
        account.putString("id", facebookId);
        account.putString("name", "Dee " + facebookId);
        account.putString("email", facebookId + "@example.org");
        account.putString("access_token", "token-" + facebookId);
        // As LoginActivity registers: the notice is fetched first
        if (!new NoticeBackend().fetchUpdateNotice().isSuccess() || !new LoginBackend().register(account).isSuccess()) {
            throw new IllegalStateException("no sign-up for " + facebookId);
        }
        ProfileBackend.setLoggedIn(true);
        return server.members().get(server.members().size() - 1);
    }

    /** An app on the device, with a launcher activity */
    static void installApp(String packageName) throws PackageManager.NameNotFoundException {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /**
     * The hub (ProfileActivity) once its notice and profile have arrived: the coins show (a profile
     * that an earlier test left in ProfileBackend's cache hides the progress bar before that).
     */
    static ProfileActivity openHub() throws InterruptedException {
        ProfileActivity hub = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        runUntil(() -> hub.findViewById(R.id.profile_coin_progress_bar) != null
                && !hub.findViewById(R.id.profile_coin_progress_bar).isShown()
                && ((TextView) hub.findViewById(R.id.profile_point)).length() > 0);
        return hub;
    }

    /** The hub's tab of this type, once the pager has made it */
    static <T extends Fragment> T tab(ProfileActivity hub, Class<T> type) throws InterruptedException {
        Fragment profile = hub.getSupportFragmentManager().findFragmentByTag("profile_tag");
        runUntil(() -> profile.getChildFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return type.cast(profile.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * A device's GraphRequest asks graph.facebook.com; here the sign-in stand-in answers the Graph's
     * "me" lookup (GraphMe).
     */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws JSONException {
            GraphMe.answer(request);
            return null;
        }
    }

    /** A tap on a RippleView: its ripple is drawn frame by frame to its end, which calls its listener */
    static void tap(RippleView view) {
        view.animateRipple(0, 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame <= view.getRippleDuration() / view.getFrameRate() + 1; frame++) {
            view.draw(canvas);
        }
    }

    private AppTestSupport() {
    }
}
