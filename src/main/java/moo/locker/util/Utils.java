package moo.locker.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import moo.locker.Locker;
import moo.locker.core.App;
import moo.locker.core.Config;
import torvito.core.MCrypt;
import moo.locker.service.LockscreenService;

public class Utils {

    /**
     * hasPermission reports true only when every entry here is granted.
     */
    public static String[] sPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static String sLocation;
    private static String sAdvertisingId;


    private Context mContext;

    @SuppressLint("HardwareIds")
    public Utils(Context context) {
        // Starts a background fetch of the advertising ID. Until it finishes, getAdvertisingId
        // returns null or the previous value, and a failed fetch leaves the old value in place.
        mContext = context;
        // load Advertising Id Asynchronously
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance());
                    sAdvertisingId = adInfo.getId();
                } catch (GooglePlayServicesNotAvailableException |
                        GooglePlayServicesRepairableException | IOException | NullPointerException ex) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static int calendarToTimestamp(Calendar calendar) {
        return millisToSecond(calendar.getTimeInMillis());
    }

    public static boolean checkLocationPermission() {
        // Below Android 6.0 permissions are granted at install, so this returns true.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (App.getInstance().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Returns null below Android 8.0 or when the app icon cannot be found, so callers must handle
     * null.
     */
    public static Notification createForegroundService(Context context, String notificationName,
                                                       String notificationDesc, String notificationTitle, String notificationContent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Side effect: ResourcesUtil is rebound to this context.
            ResourcesUtil.init(context);
            final Intent notificationIntent = new Intent();


            // The target activity is named only by a string, so renaming that class is not caught
            // at compile time.
            notificationIntent.setClassName(Utils.getAppId(context), "torvito.activity.ProfileActivity");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Notification channels are only available in OREO and higher.
            // So, add a check on SDK version.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id joins the name and the app label. The same name in two apps still
            // gives two distinct channels.
            String channelId = notificationName + Utils.getAppName(context);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    notificationName,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setDescription(notificationDesc);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0, 1000});

            // Adds NotificationChannel to system. Attempting to create an
            // existing notification channel with its original values performs
            // no operation, so it's safe to perform the below sequence.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            try {
                PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                return new Notification.Builder(context, channelId)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationContent)
                        .setSmallIcon(context.getResources().getIdentifier("ic_moo", "drawable", Utils.getAppId(context)))
                        .setLargeIcon(((BitmapDrawable) context.getPackageManager().getApplicationIcon(Utils.getAppId(context))).getBitmap())
                        .setContentIntent(notificationPendingIntent)
                        .setOngoing(true)

                        .build();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Decrypts data that was encrypted with MCrypt.
     *
     * @param pEncryptedData the encrypted data
     * @return the decrypted string, or an empty string if decryption fails
     */
    public static String decrypteHash(String pEncryptedData) {

        MCrypt mCrypt = new MCrypt();
        try {
            return new String(mCrypt.decrypt(pEncryptedData));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system density and truncates: 10 dp at density 2.625 gives 26.25, returned as
        // 26.
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }


    /**
     * Encode data to Base64
     *
     * @param input string to be encoded
     * @return encoded string. If encoding is failed, the default value, the input string, is returned.
     */
    public static String encrypt(String input) {
        byte[] data;
        try {
            // UTF-8 is always available in Java, so the fallback is not expected to run. A null
            // input throws NullPointerException.
            data = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // encoding is failed, return the input string as default value
            return input;
        }
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        return base64;
    }


    /**
     * This return the google advertising id.
     * The value is loaded and saved on another thread when Utils is constructed,
     * so it may still be null.
     *
     * @return the Advertising Id
     */
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }


    /**
     * Returns the application package name, or an empty string if the context is null.
     */
    public static String getAppId(Context context) {
        if (context == null) return "";
        return context.getPackageName();
    }


    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns the application type: "vpn", "rooted" or "none".
     */
    public static String getAppType() {
        String type = "none";
        if (RootUtil.isDeviceRooted()) {
            type = "rooted";
        }
        // VPN or proxy takes precedence over root, so a rooted device on a VPN reports "vpn".
        type = (isOpenVPN() || getProxyDetails() != null) ? "vpn" : type;

        return type;
    }

    /*
    * get application version
    * */
    public static String getAppVersion() {
        PackageManager manager = App.getInstance().getPackageManager();
        String appVersion = "";
        try {
            PackageInfo appInfo = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            appVersion = appInfo.versionName;
        } catch (Exception e) {
            appVersion = "0.0.0";
        }
        return appVersion;
    }


    /**
     * Tries the SIM country, then the network country, then a reverse-geocoded last known
     * location. Returns an uppercase two-letter code or null. It also sets sLocation with its
     * source, e.g. "Sim-FR" or "GPS-FR", which getPhoneInformation reads.
     */
    public static String getCurrentCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                String simCountryIso = telephonyManager.getSimCountryIso();
                // Only a two-letter value counts, so an empty ISO string falls through to the next
                // source.
                if (simCountryIso != null && simCountryIso.length() == 2) {
                    sLocation = "Sim-" + simCountryIso.toUpperCase();
                    return simCountryIso.toUpperCase();
                }
                // The network country is checked only when the SIM state is ready.
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // CDMA does not have a SIM card
                    simCountryIso = telephonyManager.getNetworkCountryIso();
                if (simCountryIso != null && simCountryIso.length() == 2) {
                    sLocation = "Sim-" + simCountryIso.toUpperCase();
                    return simCountryIso.toUpperCase();
                }
                break;
            default:
                //pass
        }
        // sLocation keeps its previous value if every source below fails.
        Location mLastLocation = null;
        if (checkLocationPermission()) {
            LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Providers are tried in the order GPS, passive, network, and the first non-null last
            // known location wins. No fresh fix is requested, so the location may be stale.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mLastLocation == null) {
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    mLastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (mLastLocation == null) {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
            if (mLastLocation != null) {
                try {
                    Geocoder g = new Geocoder(App.getInstance());
                    // Geocoder lookups are synchronous and may use the network, so this method
                    // should not run on the main thread.
                    List<Address> gg = g.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                    if (gg != null && gg.size() > 0) {
                        String countryCode = gg.get(0).getCountryCode();
                        if (countryCode != null) {
                            sLocation = "GPS-" + countryCode;
                            return countryCode;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static String getCurrentLang() {
        // Java reports Indonesian as "in", hence the mapping to "id". Any language not listed
        // gives "en".
        String lang = Locale.getDefault().getLanguage().split("[-_]+")[0];
        switch (lang) {
            case "in":
                return "id";
            case "es":
            case "fr":
            case "ru":
            case "vi":
            case "id":
            case "jp":
            case "cn":
            case "ms":
            case "ko":
                return lang;
            case "ja":
                return "jp";
            case "zh":
                return "cn";
        }
        return "en";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive: with MANUFACTURER "Acme", MODEL "Acme X1" stays "Acme X1", while MODEL
        // "X1" becomes "Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Encrypts the current time in seconds, as decimal text, and hex-encodes it. Returns null on
     * failure, while getEncryptedIdHash returns "".
     */
    public static String getEncryptedAppHash() {
        String encryptedData = null;

        MCrypt mCrypt = new MCrypt();
        try {
            encryptedData = MCrypt.toHex(mCrypt.encrypt(String.valueOf(nowTimestamp())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedData;
    }

    public static String getEncryptedIdHash(String pId) {
        String encryptedData = "";

        MCrypt mCrypt = new MCrypt();
        try {
            encryptedData = MCrypt.toHex(mCrypt.encrypt(pId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedData;
    }

    public static int getLockscreenWindowFlag() {
        int flag = 0;
        // API 19 and below use TYPE_SYSTEM_ALERT, and API 20 to 25 use TYPE_PHONE. From API 26 app
        // overlays must use TYPE_APPLICATION_OVERLAY.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) { // 4.4
            flag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { //8.0 and above
            flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else { // 5.0+ ~ 7.1
            flag = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return flag;
    }

    public static String getPhoneInformation() {
        StringBuilder userinfo = new StringBuilder();
        // The result is comma-joined: status, sLocation, OS release, then the fingerprint, e.g.
        // "Rooted,GPS-FR,10," followed by the fingerprint. sLocation appears as "null" until
        // getCurrentCountry sets it.
        String rootdc = "Normal";
        if (RootUtil.isDeviceRooted()) {
            rootdc = "Rooted";
        }
        // Unlike getAppType, only a tun0 VPN is checked here; a proxy does not change the status.
        rootdc = (isOpenVPN()) ? "Vpn" : rootdc;
        userinfo.append(rootdc + ",");
        userinfo.append(sLocation + ",");
        userinfo.append(Build.VERSION.RELEASE + ",");
        userinfo.append(EmulatorUtil.getFingerprint());
        return userinfo.toString();
    }

    private static String getProxyDetails() {
        String proxy = null;
        try {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            // When http.proxyHost is unset, the call on null throws and the method returns null.
            if (!host.equalsIgnoreCase("null") && !host.isEmpty()) {
                proxy = host;
            }
            if (!port.equalsIgnoreCase("null") && !port.equalsIgnoreCase("0")) {
                proxy = proxy + ":" + port;
            }
        } catch (Exception e) {
        }
        return proxy;
    }

    /**
     * This is intended to get the Unique ID for a device
     *
     * @return the Android ID, or null if it cannot be read
     */
    public static String getUDID() {
        String udid = null;
        try {
            udid = Settings.Secure.getString(App.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return udid;

    }

    /**
     * This is intended to check what permission all needs to be allowed.
     *
     * @param pContext
     * @return true if all permissions in sPermissions are granted
     */
    public static boolean hasPermission(Context pContext) {
        // With a null context or below Android 6.0, this returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pContext != null && sPermissions != null) {
            for (String permission : sPermissions) {
                if (ContextCompat.checkSelfPermission(pContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * pURL is treated as a package name.
     */
    public static boolean isAppInstalled(String pURL) {
        PackageManager packageManager = App.getInstance().getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(pURL, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isLockscreenServiceRunning(Context pContext) {
        return isServiceRunning(pContext, LockscreenService.class, Utils.getAppId(pContext));
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private static boolean isOpenVPN() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // An interface counts only if it is up, has addresses and is named tun0. Other
                // tunnel names are not detected.
                if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                    continue;
                }
                if (intf.getName().equalsIgnoreCase("tun0")) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }

    public static boolean isServiceRunning(Context pContext, Class<?> pServiceClass, String packageName) {
        if (pContext != null) {
            ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // From Android 8.0 this lists only the caller's own services, which is enough when
                // packageName is this app.
                List<ActivityManager.RunningServiceInfo> tmpServices = manager.getRunningServices(Integer.MAX_VALUE);
                if (tmpServices != null) {
                    for (ActivityManager.RunningServiceInfo service : tmpServices) {
                        if (pServiceClass.getName().equals(service.service.getClassName())
                                && packageName.equals(service.service.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    public static boolean isServiceRunningForeground(Context pContext, Class<?> pServiceClass, String packageName) {
        if (pContext != null) {
            ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> tmpServices = manager.getRunningServices(Integer.MAX_VALUE);
                if (tmpServices != null) {
                    for (ActivityManager.RunningServiceInfo service : tmpServices) {
                        if (pServiceClass.getName().equals(service.service.getClassName())
                                && packageName.equals(service.service.getPackageName())) {
                            // Gives the first match's flag, so a running background service
                            // returns false, the same as not running.
                            return service.foreground;
                        }
                    }
                }
            }
        }
        return false;
    }


    private static int millisToSecond(long milis) {
        // Truncates toward zero: 1,700,000,123,456 ms gives 1,700,000,123. Seconds above
        // Integer.MAX_VALUE clamp to Integer.MAX_VALUE.
        return (int) (milis / 1.0e3);
    }


    /**
     * Returns current time represented in seconds.
     *
     * @return current timestamp
     */
    public static int nowTimestamp() {
        return calendarToTimestamp(Calendar.getInstance());
    }


    public static Long nowTimestampMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }


    /**
     * Opens the given app if it is installed; does nothing otherwise.
     *
     * @param pAppId is application id of the app to open.
     */

    public static void openAppInstalled(String pAppId) {
        // This returns null when the package has no launchable activity.
        Intent intent = App
                .getInstance()
                .getPackageManager()
                .getLaunchIntentForPackage(pAppId);
        if (intent != null) {
            // Launch intents from the package manager carry FLAG_ACTIVITY_NEW_TASK, which starting
            // from the application context requires.
            App.getInstance().startActivity(intent);
        }

    }

    public static void openShutdownEmailIntent(Activity pActivity) {
        StringBuilder messageBuilder = new StringBuilder();


        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@helpdesk.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");

        // The body holds the member id, then the package name and the device name.
        messageBuilder.append("Info for us to assist you:").append("\n ")
                .append(Locker.getMemberId(pActivity.getApplicationContext())).append("\n");
        messageBuilder.append(Utils.getAppId(pActivity.getApplicationContext())).append(", ").append(Utils.getDeviceName());
        intent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
        pActivity.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    public static void redirectFacebookPage(Context pContext) {
        // Prefers the messaging app link, then the main app's page link, then the web page. Each
        // app link falls back to the web page if no activity handles it.
        if (Utils.isAppInstalled("com.facebook.orca")) {
            try {
                pContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://messaging/" + Config.getFacebookPageId())));
            } catch (ActivityNotFoundException e) {
                pContext.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/"
                                + Config.getFacebookPageId())));
            }
        } else if (Utils.isAppInstalled("com.facebook.katana")) {
            try {
                pContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/" + Config.getFacebookPageId())));
            } catch (ActivityNotFoundException e) {
                pContext.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/"
                                + Config.getFacebookPageId())));
            }
        } else {
            pContext.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/"
                            + Config.getFacebookPageId())));
        }
    }

    public static Calendar timestampToCalendar(int timestamp) {
        Calendar currentCal = Calendar.getInstance();
        // 1000L keeps the multiplication in long; in int it would overflow for any current
        // timestamp.
        currentCal.setTimeInMillis(timestamp * 1000L);
        return currentCal;
    }

    /**
     * Returns the application package name.
     */
    public static String getAppId() {
        // Unlike getAppId(Context), this never returns "" but needs App to be initialised.
        return App.getInstance().getPackageName();
    }

    public static boolean isAppInstalled(Context pContext, String pURL) {
        // Same check as isAppInstalled(String), but uses the given context instead of App.
        PackageManager packageManager = pContext.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(pURL, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
