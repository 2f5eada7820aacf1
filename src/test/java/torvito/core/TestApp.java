package torvito.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowApplication;

import torvito.backend.ProfileBackend;

/**
 * Robolectric runs this in place of the manifest's App (its "Test" + class name rule). Android
 * creates the manifest's content providers (the chat library's init provider, WorkManager's
 * startup provider, the file providers) before Application.onCreate; Robolectric's runner does
 * not. They are created here first, in the manifest's order, then App starts as on a device.
 */
public class TestApp extends App {

    /** The screens that the tests have opened and not destroyed */
    private static final List<Activity> screens = new ArrayList<>();

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { screens.remove(activity); }
        });
        // A device's app runs in the process that its package names (Robolectric's names none;
        // WorkManager runs work only there), and its connection is validated: WorkManager runs the
        // app's network work there at once.
        ShadowApplication.setProcessName(getPackageName());
        getApplicationInfo().processName = getPackageName();
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        try {
            // Earlier tests are earlier processes: the timers that their screens' fragments keep
            // (a java.util.Timer's thread outlives its test) end with them.
            for (Activity screen : screens) {
                if (screen instanceof FragmentActivity) {
                    cancelTimers(((FragmentActivity) screen).getSupportFragmentManager());
                }
            }
            screens.clear();
            // Each test has its own files directories (a device keeps one): the roots that
            // androidx's FileProvider keeps per authority for the process are found anew.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // Each test has its own CookieManager too: the app's HTTP client, whose cookie jar
            // keeps the CookieManager it was made with, is made anew with this test's.
            Field client = Http.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            client.set(null, null);
            // Earlier tests are earlier processes: their screens get none of this test's local
            // broadcasts, and the profile that the last of them parsed is not kept.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field profile = ProfileBackend.class.getDeclaredField("cachedProfile");
            profile.setAccessible(true);
            profile.set(null, null);
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name)
                        .asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This device has no Play services: the advertising-id lookups (App.onCreate, the lock
        // screen's Utils) fail at once instead of each holding a pool thread for its 10 s timeout.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    private static void cancelTimers(FragmentManager fragments) throws IllegalAccessException {
        for (Fragment fragment : fragments.getFragments()) {
            for (Field field : fragment.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    if (field.get(fragment) != null) {
                        ((Timer) field.get(fragment)).cancel();
                    }
                }
            }
            if (fragment.isAdded()) {
                cancelTimers(fragment.getChildFragmentManager());
            }
        }
    }
}
