package torvito;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubserver.RewardsServer;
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

    private AppTestSupport() {
    }
}
