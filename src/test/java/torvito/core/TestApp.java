package torvito.core;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Robolectric runs this in place of the manifest's App (its "Test" + class name rule). Android
 * creates the manifest's content providers (the chat library's init provider, WorkManager's
 * startup provider, the file providers) before Application.onCreate; Robolectric's runner does
 * not. They are created here first, in the manifest's order, then App starts as on a device.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // A device runs the app in its default process, named after the package (WorkManager
        // runs work only there); Robolectric's application info names none.
        ShadowApplication.setProcessName(getPackageName());
        getApplicationInfo().processName = getPackageName();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name)
                        .asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // This device has no Play services: the advertising-id lookups (App.onCreate, the lock
        // screen's Utils) fail at once instead of each holding a pool thread for its 10 s timeout.
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
