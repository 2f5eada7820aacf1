/*
 * Application class that sets up the process-wide services and holds shared singletons for the
 * rest of the app. onCreate first stores this instance and the application context in static
 * fields. It then initializes, in order, resources, the advertising ID, Facebook, login state,
 * OneSignal push, Firebase, screen size, Intercom, ads and the security provider. The static
 * getters for Gson, Picasso and the locker build their object lazily on first call from those
 * stored fields, so they work only once onCreate has run. initSyneVik configures SyneVik's theme
 * and file options, and onCreate runs it with no user.
 */
package torvito.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.DialogResponse;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.InstallStepResponse;
import torvito.common.Ad;
import torvito.common.CookieImageDownloader;
import torvito.common.Facebook;
import torvito.receiver.PushNotificationOpenedHandler;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import torvito.util.Utils;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.synevik.library.core.SyneVik;
import com.synevik.library.core.models.user.HCUser;
import com.synevik.library.core.options.HCOptions;
import com.synevik.library.core.options.design.HCAvatarTheme;
import com.synevik.library.core.options.design.HCNotificationsTheme;
import com.synevik.library.core.options.design.HCTheme;
import com.synevik.library.core.options.files.FileExtension;
import com.moo.booster.thor.R;
import com.onesignal.OneSignal;
import com.orm.SugarApp;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import io.intercom.android.sdk.Intercom;

import moo.locker.Locker;

public class App extends SugarApp {
    private static App instance;
    private static Gson gson;
    private static Picasso picasso;
    private static Picasso cookiePicasso;
    private static Locker locker;
    private static Context context;

    public static App getInstance() {
        return instance;
    }

    public static Locker getLocker() {
        // Built once from the stored context and then initialized with the application context. It
        // relies on onCreate having stored both context and instance.
        if (locker == null) {
            locker = Locker.getInstance(context);
            locker.init(getInstance().getApplicationContext());
        }
        return locker;
    }

    public static Gson getGson() {
        // One Gson is shared by all callers. A custom deserializer is registered for each of the
        // five backend response types, so fromJson on those classes goes through their
        // Deserializer.
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(HistoryResponse.class, new HistoryResponse.Deserializer());
            gsonBuilder.registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer());
            gsonBuilder.registerTypeAdapter(DialogResponse.class, new DialogResponse.Deserializer());
            gsonBuilder.registerTypeAdapter(InstallStepResponse.class, new InstallStepResponse.Deserializer());
            gsonBuilder.registerTypeAdapter(AffiliatesResponse.class, new AffiliatesResponse.Deserializer());
            gson = gsonBuilder.create();
        }
        return gson;
    }

    public static Picasso getPicasso() {
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            // Uses a plain URL-connection downloader. getCookiePicasso differs only in its
            // downloader, a CookieImageDownloader built from the App instance.
            builder.downloader(new UrlConnectionDownloader(context));
            picasso = builder.build();
        }
        return picasso;
    }

    public static Picasso getCookiePicasso() {
        if (cookiePicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(context);
            builder.downloader(new CookieImageDownloader(getInstance()));
            cookiePicasso = builder.build();
        }
        return cookiePicasso;
    }

    /**
     * Asks Google Play services to update the platform security provider. Both failure types are
     * swallowed, so startup continues with the provider already on the device.
     */
    private void installSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able to install an up-to-date Provider.
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can be loaded on older runtimes.
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other call so the static getters can see this instance.
        // Config.readUploadHubDomain also depends on it, since it returns false while
        // getInstance() is null.
        instance = this;
        context = getApplicationContext();

        // This comes before the Facebook calls because Config.getFacebookAppId can fall back to
        // ResourcesUtil.getString. initSyneVik also uses ResourcesUtil.getColor.
        ResourcesUtil.init(this);
        Utils.initAdvertisingId(this);
        Facebook.initSdk(this);
        AppEventsLogger.activateApp(this, Config.getFacebookAppId());
        ProfileBackend.refreshLoginState();

        // Sends verbose output to logcat and shows no visual log alerts. The builder also displays
        // notifications while the app is in the foreground and routes taps to
        // PushNotificationOpenedHandler.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.setNotificationOpenedHandler(new PushNotificationOpenedHandler(this));
        builder.init();

        // Must come before any Analytics send method, because each one uses the Firebase instance
        // stored here.
        Analytics.initFirebase(this);
        ScreenSizeUtil.init(this);

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        Ad.initAds(this);
        installSecurityProvider();

        // Remote WebView debugging is turned on only for debuggable builds. The API level check is
        // needed because setWebContentsDebuggingEnabled exists only from KitKat.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Starts SyneVik with no user; initSyneVik can be called again later with an HCUser.
        initSyneVik(null);
    }

    /**
     * Each call builds a fresh theme and options, then initializes again with the given user,
     * which may be null. setColor receives a resolved color from ResourcesUtil, so
     * ResourcesUtil.init must have run; the other color setters take resource IDs.
     */
    public static void initSyneVik(HCUser hcUser) {
        HCAvatarTheme avatarTheme = new HCAvatarTheme.Builder()
                .setPlaceholderBackgroundColor(R.color.primary)
                .setPlaceholderTextColor(android.R.color.white)
                .build();

        HCNotificationsTheme notificationsTheme = new HCNotificationsTheme.Builder()
                .setChannelTitle("Support")
                .setMessagesCounterEnabled(false)
                .setSmallIconRes(R.drawable.ic_moo)
                .setAvatarTheme(avatarTheme)
                .setColor(ResourcesUtil.getColor(R.color.primary))
                .build();

        HCTheme theme = new HCTheme.Builder(R.color.primary, true)
                .setNotificationsTheme(notificationsTheme)
                .build();

        HCOptions hcOptions = new HCOptions.Builder()
                .setFileExtensions(new FileExtension[]{
                        new FileExtension("Docs", new String[]{"pdf", "docx", "txt"}),
                        new FileExtension("Images", new String[]{"jpg", "jpeg", "gif", "png"})
                })
                .setTheme(theme)
                .build();
        SyneVik.initialize("YOUR_SYNEVIK_ORGANIZATION", 2, "YOUR_SYNEVIK_SECRET", hcUser, hcOptions);
    }
}
