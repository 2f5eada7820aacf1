/*
 * Gathers device, network, locale and identity facts for backend requests, and holds shared
 * helpers for snackbars, dialogs, intents, query strings and time conversion. Nearly every method
 * reads the static context, and only initAdvertisingId assigns it, so that call has to come first;
 * it also starts a background fetch that fills advertisingId later. getCountryCode records where
 * it found the country in locationSource, which getDeviceInfo then reports. isPackageAvailable can
 * fill installedApps as a side effect, and launchApp later searches that list by label. The unread
 * and progress snackbars and the shutdown dialog live in static fields so later calls can check or
 * dismiss them.
 */
package torvito.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.GigsBackend;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Application;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.MCrypt;
import moo.locker.util.RootUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;
import com.synevik.library.core.SyneVik;
import com.moo.booster.thor.R;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import moo.locker.Locker;
import moo.locker.util.ResourcesUtil;

public class Utils {
    /**
     * Application-wide context used by most methods; assigned only in initAdvertisingId, and only
     * hasPermissions and openUrl guard against it still being null.
     */
    private static Context context;
    /**
     * Kept so showShutdownDialog can skip building a second dialog while one is still showing.
     */
    private static AlertDialog shutdownDialog;
    /**
     * Non-system apps from the last scanInstalledApps run; null until isPackageAvailable has
     * fallen back to a scan, and launchApp searches it by label.
     */
    private static ArrayList<Application> installedApps;
    /**
     * Holds the latest unread-messages snackbar so showUnreadSnackbar avoids stacking them and
     * openSupportChat can dismiss it.
     */
    private static Snackbar unreadSnackbar;
    /**
     * Only showProgressSnackbar assigns it; a new call overwrites the reference, so
     * dismissSnackbar reaches only the most recent one.
     */
    private static Snackbar progressSnackbar;
    /**
     * True until the first checkUsageStatsPermission call flips it, so the manifest scan runs once
     * and the cached flag below is reused afterwards.
     */
    private static boolean permissionChecked = true;
    /**
     * Monitor used only by isPackageInstalled.
     */
    private static final Object lock = new Object();
    private static boolean hasUsageStatsPermission;

    /**
     * Before Android 6 permissions are granted at install, so true is returned without a check;
     * from then on only fine location counts, and coarse alone gives false.
     */
    public static boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Written by getCountryCode as source prefix plus code, such as "Sim-US" or "GPS-DE"; a failed
     * lookup leaves the previous value in place.
     */
    private static String locationSource = "-";

    /**
     * Package-private setter that returns the stored value; the background task in
     * initAdvertisingId calls it.
     */
    static String setAdvertisingId(String id) {
        return advertisingId = id;
    }

    /**
     * Null until the background lookup finishes, and stays null if Play services are missing or
     * the lookup throws.
     */
    private static String advertisingId;

    /**
     * Stores the context synchronously, then fetches the advertising ID on a background thread
     * because that lookup blocks; getAdvertisingId called right after this may still return null.
     */
    public static void initAdvertisingId(final Context ctx) {
        context = ctx;

        // executeOnExecutor with the thread pool keeps this lookup from queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null Info makes getId throw NullPointerException, which the catch
                    // swallows, leaving the ID unset.
                    setAdvertisingId(advertisingIdInfo.getId());
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException | NullPointerException e) {
                    // silent exception
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }


    public static String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Encodes the UTF-8 bytes as Base64 with no line breaks, e.g. "hi" gives "aGk="; the input
     * comes back unchanged only if UTF-8 were unsupported, and a null input throws.
     */
    public static String base64Encode(String input) {
        byte[] data = new byte[0];
        try {
            data = input.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return input;
        }
    }

    /**
     * Returns "none", "rooted" or "vpn"; the VPN and proxy check runs after the root check, so a
     * rooted device on a VPN or behind a proxy reports "vpn".
     */
    public static String getSecurityStatus() {
        String status = "none";

        if (RootUtil.isDeviceRooted()) {
            status = "rooted";
        }

        if (isVpnActive() || getProxyAddress() != null) {
            status = "vpn";
        }

        return status;
    }

    /**
     * Falls back to "0.0.0" if the package lookup throws.
     */
    public static String getVersionName() {
        String version = "0.0.0";
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            // silent exception
        }

        return version;
    }

    /**
     * Same lookup as getVersionName, joined as name(code), e.g. "2.4.1(57)".
     */
    public static String getVersionNameAndCode() {
        String version = "0.0.0";
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + "(" + info.versionCode + ")";
        } catch (Exception e) {
            // silent exception
        }

        return version;
    }

    /**
     * Uses the network operator name, and when that equals "unknown" in any case, the SIM operator
     * code instead; an empty name is returned as is.
     */
    public static String getCarrierName() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tel.getNetworkOperatorName();
        if (carrierName.equalsIgnoreCase("unknown")) {
            carrierName = tel.getSimOperator();
        }
        return carrierName;
    }

    /**
     * Tries the SIM country, then the network country, then the last known location resolved
     * through Geocoder, returning the first code found and recording its source in locationSource;
     * null when nothing yields a code or location permission is missing.
     */
    public static String getCountryCode() {

        TelephonyManager tcm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String locationCodeSim = null;
        String locationCodeGps = null;
        // SIM and network codes are used only when the SIM is ready and the value has exactly two
        // characters; they are upper-cased, so "us" becomes "US".
        if (tcm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            locationCodeSim = tcm.getSimCountryIso();
            if (locationCodeSim != null && locationCodeSim.length() == 2) {
                locationSource = "Sim" + "-" + locationCodeSim.toUpperCase();
                return locationCodeSim.toUpperCase();
            } else {
                if (tcm.getPhoneType() != 2) {// skipped on CDMA phones
                    locationCodeSim = tcm.getNetworkCountryIso();
                    if (locationCodeSim != null && locationCodeSim.length() == 2) {
                        locationSource = "Sim" + "-" + locationCodeSim.toUpperCase();
                        return locationCodeSim.toUpperCase();
                    }
                }
            }
        }

        // Without fine location permission the whole location fallback is skipped.
        if (!hasLocationPermission()) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;

        // Provider order is GPS, then passive, then network; each is read only if enabled and only
        // if the previous one gave no fix.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (location == null) {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (location == null) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        }
        if (location != null) {
            // getFromLocation is synchronous and may block; only one address is requested, its
            // code is returned without upper-casing, and an IOException ends in null.
            Geocoder geocoder = new Geocoder(context);
            try {
                List<android.location.Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (address != null && address.size() > 0) {
                    locationCodeGps = address.get(0).getCountryCode();
                    if (locationCodeGps != null) {
                        locationSource = "GPS" + "-" + locationCodeGps;
                        return locationCodeGps;
                    }
                }

            } catch (IOException e) {
                //silent exception
            }
        }
        return null;
    }

    /**
     * Maps the default language to the codes the app uses: "ja" gives "jp", "zh" gives "cn", the
     * legacy "in" gives "id", the listed codes pass through, and anything else, e.g. "de", gives
     * "en".
     */
    public static String getLanguageCode() {
        String lang = "en";
        String code = Locale.getDefault().getLanguage().split("[-_]+")[0];
        // unsupported languages fall back to en
        switch (code) {
            case "en":
            case "fr":
            case "ru":
            case "vi":
            case "id":
            case "ko":
            case "th":
            case "es":
                lang = code;
                break;
            case "jp":
            case "ja":
                lang = "jp";
                break;
            case "cn":
            case "zh":
                lang = "cn";
                break;
            case "ms":
                lang = "ms";
                break;
            case "in":
                lang = "id";
                break;
        }
        return lang;
    }

    /**
     * Returns query parameters in their original order; a malformed URL or one without a query
     * gives an empty map. Example: "?a=1&b&c=" yields a→"1", b→null, c→null. A repeated key keeps
     * its first position but takes the last value.
     */
    public static Map<String, String> parseUrlParams(String url) {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            // silent exception
        }

        Map<String, String> params = new LinkedHashMap<>();
        String query = u != null ? u.getQuery() : null;
        if (query != null) {
            for (String param : query.split("&")) {
                int separator = param.indexOf("=");
                String key;
                // Only a "=" after the first character splits key from value; a bare "b" or a
                // leading "=x" becomes a key as written, undecoded, with a null value.
                if (separator > 0) {
                    key = null;
                    try {
                        key = URLDecoder.decode(param.substring(0, separator), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // silent exception
                    }
                } else {
                    key = param;
                }

                String value = null;
                // An empty value after "=" stays null rather than "".
                if (separator > 0 && param.length() > separator + 1) {
                    try {
                        value = URLDecoder.decode(param.substring(separator + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // silent exception
                    }
                }

                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * Avoids a doubled brand: "Google" with "Pixel 7" gives "Google Pixel 7", while a model
     * already starting with the manufacturer (case-sensitive) is returned alone.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Turns the current epoch seconds into a decimal string and passes it through MCrypt.encrypt
     * and MCrypt.toHex; any failure is printed and null is returned.
     */
    public static String getEncryptedTime() {

        MCrypt mcrypt = new MCrypt();

        String encrypted = null;
        try {
            encrypted = MCrypt.toHex(mcrypt.encrypt(String.valueOf(getCurrentTimeSeconds())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * On Android 10 and later uses ANDROID_ID; on 8 and 9 getImei, below that getDeviceId; a
     * SecurityException from those calls also falls back to ANDROID_ID.
     */
    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            try {
                deviceId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? tm.getImei() : tm.getDeviceId();
            } catch (SecurityException e) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    /**
     * Format is "status,locationSource,release,emulatorInfo", e.g. "Normal,Sim-US,10,…".
     * locationSource stays "-" until getCountryCode has found a source. Unlike getSecurityStatus,
     * a proxy alone does not set "Vpn" here.
     */
    public static String getDeviceInfo() {
        StringBuilder deviceInfoBuilder = new StringBuilder();
        String status = RootUtil.isDeviceRooted() ? "Rooted" : "Normal";
        if (Utils.isVpnActive()) {
            status = "Vpn";
        }
        deviceInfoBuilder.append(status + ",");
        deviceInfoBuilder.append(locationSource + ",");
        deviceInfoBuilder.append(Build.VERSION.RELEASE + ",");
        deviceInfoBuilder.append(EmulatorUtil.getEmulatorInfo());

        return deviceInfoBuilder.toString();
    }

    public static String getProxyAddress() {
        String proxyAddress = null;
        try {
            // Initial proxy info - check invalid
            String proxyHost = System.getProperty("http.proxyHost"); // "proxy.example.com"
            String proxyPort = System.getProperty("http.proxyPort"); // "8080", "8888"

            // Check available
            if (!proxyHost.equalsIgnoreCase("null") && !proxyHost.isEmpty()) {
                proxyAddress = proxyHost;
            }
            // A port of "0" or the text "null" is left off, leaving just the host.
            if (!proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("0")) {
                proxyAddress += ":" + proxyPort;
            }
            return proxyAddress;
        } catch (Exception e) {
            //silent exception
        }
        return proxyAddress;
    }

    /**
     * Long display name of the default time zone in the default locale, not its ID.
     */
    public static String getTimeZoneName() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        return tz.getDisplayName();
    }

    /**
     * Config.androidIdOverride takes precedence; otherwise the Settings.Secure ANDROID_ID is used,
     * or null if reading it throws.
     */
    public static String getAndroidId() {
        if (Config.androidIdOverride != null)
            return Config.androidIdOverride;

        String android_id = null;
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // silent exception
        }
        return android_id;
    }

    /**
     * False when there is no active network or it is not connected yet.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Counts a VPN only when an up interface with at least one address is named "tun0" (any case);
     * other tunnel names are not matched, and a SocketException reports false.
     */
    public static boolean isVpnActive() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {

                if (networkInterface.isUp()) {

                    if (networkInterface.getInterfaceAddresses().size() == 0) {
                        continue;
                    }

                    String interfaceName = networkInterface.getName();
                    if (interfaceName.equalsIgnoreCase("tun0")) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // silent exception
        }
        return false;
    }

    /**
     * Epoch seconds, truncated, via toSeconds and millisToSeconds.
     */
    public static int getCurrentTimeSeconds() {
        return toSeconds(Calendar.getInstance());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the static context may not be an Activity.
     */
    public static void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy-2/"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, ResourcesUtil.getString(R.string.profile_share)));
    }

    /**
     * Form-encodes, then moves the result toward percent-encoding: "+" for spaces becomes %20, and
     * ! ' ( ) ~ are restored. "a b(c)" gives "a%20b(c)"; a literal "+" is already %2B and stays
     * untouched.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // silent exception
        }
        return s;
    }

    /**
     * True when every listed permission is granted. Before Android 6, with no context yet, or with
     * a null array it returns true without checking, and an empty list is also true.
     */
    public static boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The cast to long before multiplying avoids int overflow: 2,000,000,000 seconds times 1000
     * would wrap as an int.
     */
    public static Calendar toCalendar(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long) seconds * DateUtils.SECOND_IN_MILLIS);
        return calendar;
    }

    /**
     * Uses the messenger deep link if that app is installed, else the Facebook app page link, else
     * the web page, each built from the configured placement ID. If no activity handles the chosen
     * link, the web URL is launched instead.
     */
    public static void openFacebook(Context context) {
        String placementFacebook = Config.getFacebookPlacementId();
        Intent fbIntent;
        if (isPackageInstalled("com.facebook.orca")) {
            try {
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/" + placementFacebook));
            } catch (ActivityNotFoundException e) {
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + placementFacebook)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (isPackageInstalled("com.facebook.katana")) {
            try {
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + placementFacebook)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (ActivityNotFoundException e) {
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + placementFacebook)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + placementFacebook)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // The messenger branch never sets NEW_TASK, so it is added here for every branch,
            // since the context may be a non-Activity.
            fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fbIntent);
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + placementFacebook)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        }
    }

    /**
     * Splits on "&" and "=" without decoding into an unordered map. "a=1&b=&c=2=3" gives a→"1" and
     * c→"2", and b is skipped because "b=" splits into one part. Later duplicates overwrite
     * earlier ones, and a null string throws.
     */
    public static Map<String, String> parseQuery(String queryString) {
        String[] params = queryString.split("&");
        Map<String, String> map = new HashMap<>();

        for (String param : params) {
            if (param.split("=").length > 1) {
                String name = param.split("=")[0];
                String value = param.split("=")[1];
                map.put(name, value);
            }
        }

        return map;
    }

    public static void dismissSnackbar() {
        if (progressSnackbar != null) {
            progressSnackbar.dismiss();
        }
    }

    /**
     * Uses getPackageInfo as a presence test: a result means installed, and NameNotFoundException
     * means not installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        synchronized (lock) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Rebuilds installedApps from non-system packages and returns whether any label is contained
     * in facebookName, e.g. label "Facebook" inside "Facebook Lite". An app with an empty label
     * matches any name, since contains("") is true.
     */
    private static boolean scanInstalledApps(String facebookName) {
        installedApps = new ArrayList<>();
        boolean scanFacebook = false;
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            final ApplicationInfo appInfo = p.applicationInfo;
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                Application item = new Application();
                item.labelName = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
                if (facebookName.contains(item.labelName)) {
                    scanFacebook = true;
                }
                item.packageName = p.packageName;
                installedApps.add(item);
            }
        }
        return scanFacebook;
    }

    /**
     * Does nothing until the context is set; NEW_TASK is added because the context may be
     * non-Activity.
     */
    public static void openUrl(String url) {
        if (context != null) {
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openUrlIntent);
        }
    }

    /**
     * Default background, white text and long duration via createSnackbar; null text or a null
     * activity is ignored.
     */
    public static void showSnackbar(String text, Activity activity) {
        if (text != null && activity != null) {
            Snackbar snackbar = createSnackbar(activity, text, 0);
            snackbar.show();
        }
    }

    /**
     * True only when the installer is the Play Store package; a null installer, as for sideloaded
     * apps, or any throwable yields false.
     */
    public static boolean isInstalledFromPlayStore(String packageName) {
        boolean isPlayStore = false;
        try {
            String installer = App.getInstance().getPackageManager().getInstallerPackageName(packageName);
            if (installer.equalsIgnoreCase("com.android.vending")) {
                isPlayStore = true;
            }
        } catch (Throwable t) {
            // silent exception
        }
        return isPlayStore;
    }

    public static int toSeconds(Calendar calendar) {
        return millisToSeconds(calendar.getTimeInMillis());
    }

    // prefixes the message with the calling class, method and line number
    public static String withCallerInfo(String message) {
        // Output is the simple class name after the last dot, the method name with "()", a colon
        // and the line number, then a newline and the message, e.g. "MainActivity.onCreate():42"
        // followed by the message.
        String className = Thread.currentThread().getStackTrace()[2].getClassName();
        return className.substring(className.lastIndexOf(".") + 1) + "."
                + Thread.currentThread().getStackTrace()[2].getMethodName() + "():"
                + Thread.currentThread().getStackTrace()[2].getLineNumber() + "\n" + message;
    }

    /**
     * Divides as a double, then the int cast truncates toward zero, so 1,700,000,000,999 ms gives
     * 1,700,000,000. Under Java's narrowing rules, results above 2,147,483,647 seconds clamp to
     * Integer.MAX_VALUE.
     */
    public static int millisToSeconds(long millis) {
        return (int) ((double) millis / DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * False when the package is not installed; otherwise the ApplicationInfo enabled flag.
     */
    public static boolean isAppEnabled(String packageName) {
        boolean appStatus = false;
        PackageManager pm = App.getInstance().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                appStatus = ai.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // silent exception
        }
        return appStatus;
    }

    /**
     * Returns "" when MCrypt.decrypt throws, whereas encryptString and getEncryptedTime return
     * null on failure; the bytes become a String in the platform default charset.
     */
    public static String decrypt(String text) {

        MCrypt mcrypt = new MCrypt();
        String out = "";
        try {
            /* Decrypt */
            out = new String(mcrypt.decrypt(text));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Like createSnackbar with the default background, but anchored to the given view; the white
     * color is resolved through the static context, not the view's.
     */
    public static void showSnackbarInView(String text, View view) {
        if (text != null && view != null && view.getContext() != null) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            spannableStringBuilder.setSpan(foregroundColorSpan, 0, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Snackbar snackbar = Snackbar.make(view, spannableStringBuilder, Snackbar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(3);
            snackbar.show();
        }
    }

    /**
     * Requires the Locker lockscreen permission and rejects the listed manufacturer when its model
     * matches the exact name or starts with "KF".
     */
    public static boolean isLockscreenAvailable(Context ctx) {
        return Locker.isLockscreenPermissionAvailable(ctx) && !(Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire")
                || Build.MODEL.startsWith("KF")));
    }

    /**
     * First tries the package's launch intent. If there is none or it fails, it looks for the
     * first scanned app whose label appears in fbTitle and retries with that package; the retry
     * passes null as the title, so at most one extra attempt is made.
     */
    public static boolean launchApp(String packageName, String fbTitle) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                context.startActivity(launchIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                // silent exception
                e.printStackTrace();
            }
        }
        // installedApps is filled only after isPackageAvailable has fallen back to a scan; until
        // then this search is skipped.
        if (installedApps != null && fbTitle != null) {
            for (Application item : installedApps) {
                if (fbTitle.contains(item.labelName)) {
                    return launchApp(item.packageName, null);
                }
            }
        }
        return false;
    }

    /**
     * Reports whether this app's manifest requests a permission containing PACKAGE_USAGE_STATS,
     * not whether the user granted it. Only the first call scans, and the flag is cleared before
     * scanning, so a first scan that hits NameNotFoundException leaves false cached.
     */
    public static boolean checkUsageStatsPermission(Context context) {
        if (permissionChecked) {
            permissionChecked = false;
            PackageManager pm = context.getPackageManager();
            try {
                String pkg = getPackageName();
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                String[] permissions = info.requestedPermissions;
                for (String p : permissions) {
                    if (p.contains("PACKAGE_USAGE_STATS")) {
                        hasUsageStatsPermission = true;
                        break;
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return hasUsageStatsPermission;
    }

    /**
     * True only when the active WebView provider is one of the two listed packages; below Android
     * 5 it returns true without checking. Android 8 and later use the public
     * getCurrentWebViewPackage, 5 to 7 read the hidden WebViewFactory by reflection, and a
     * reflection failure leaves a null package and false.
     */
    @SuppressLint("PrivateApi")
    public static boolean isGoogleWebView() {
        boolean enable = true;
        PackageInfo pInfo = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pInfo = WebView.getCurrentWebViewPackage();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod = webViewFactoryClass.getMethod("getLoadedPackageInfo");
                pInfo = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return enable;
        }

        Logger.logMessage("pInfo.packageName:" + (pInfo != null ? pInfo.packageName : null));
        if (pInfo != null && (pInfo.packageName.equalsIgnoreCase("com.google.android.webview") || pInfo.packageName.equalsIgnoreCase("com.android.chrome"))) {
            enable = true;
        } else {
            enable = false;
        }
        return enable;
    }


    /**
     * Tries the market: scheme first and falls back to the Play Store web page if no store app
     * handles it; NO_HISTORY with NEW_DOCUMENT and MULTIPLE_TASK opens the store in its own task,
     * which is not kept in history.
     */
    public static void openMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The app's display label from the package manager.
     */
    public static String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Anchors to the activity's content view so the snackbar sits over the current screen. A white
     * span covers the whole text, the duration is long and up to 3 lines show; only a positive
     * bgResId replaces the background color.
     */
    private static Snackbar createSnackbar(Activity activity, String text, int bgResId) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, spannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Snackbar snackbar = Snackbar.make(
                activity.getWindow().getDecorView().findViewById(android.R.id.content),
                spannableStringBuilder, Snackbar.LENGTH_LONG);

        View snackbarview = snackbar.getView();
        if (bgResId > 0) {
            snackbarview.setBackgroundColor(ResourcesUtil.getColor(bgResId));
        }
        TextView textView = snackbarview.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(3);
        return snackbar;
    }

    /**
     * Shows one non-cancelable dialog at a time, and a call does nothing while the activity is
     * finishing or a dialog is still showing. Either button opens its contact channel and then
     * finishes the activity.
     */
    public static void showShutdownDialog(final Activity activity, boolean displayForLockScreen) {
        if (!activity.isFinishing() && (shutdownDialog == null || !shutdownDialog.isShowing())) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.AlertDialog);
            shutdownDialog = new AlertDialog.Builder(ctw)
                    .setCancelable(false)
                    .setTitle(R.string.sorry)
                    .setMessage(R.string.dialog_shutdown_message)
                    .setPositiveButton(R.string.facebook, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openFacebook(activity);
                            activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendSupportEmail(activity);
                            activity.finish();
                        }
                    })
                    .create();

            // For the lockscreen the window becomes an overlay, TYPE_APPLICATION_OVERLAY from
            // Android 8 and TYPE_SYSTEM_ALERT earlier, which Android allows only with the
            // draw-over-other-apps permission; the fullscreen and layout-in-screen flags cover the
            // whole display.
            if (displayForLockScreen && shutdownDialog.getWindow() != null) {
                shutdownDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                shutdownDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            shutdownDialog.show();
        }
    }

    /**
     * MCrypt.toHex of MCrypt.encrypt applied to the text, or null with a printed stack trace when
     * either throws.
     */
    public static String encryptString(String text) {

        MCrypt mcrypt = new MCrypt();

        String encrypted = null;
        try {
            encrypted = MCrypt.toHex(mcrypt.encrypt(text));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * A count above 1 picks the plural word; 1, 0 and negatives pick the singular. While one is
     * shown, further calls do nothing. It stays until its action is used or openSupportChat
     * dismisses it on the SyneVik path.
     */
    public static void showUnreadSnackbar(final Activity activity, int unreadCount) {

        if (unreadSnackbar == null || !unreadSnackbar.isShown()) {
            int resId = unreadCount > 1 ? R.string.message_plural : R.string.message_singular;
            // The unread_message format receives the count first and the chosen singular or plural
            // word second.
            String msg = String.format(ResourcesUtil.getString(R.string.unread_message), unreadCount, ResourcesUtil.getString(resId));
            unreadSnackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
            unreadSnackbar.setAction(R.string.profile_launch, (view) -> openSupportChat(activity));
            unreadSnackbar.show();
        }
    }

    /**
     * When the Facebook app is enabled, wraps the URL in its facewebmodal deep link; otherwise, or
     * if no activity handles that link, opens the plain URL. Unlike openFacebook, no NEW_TASK flag
     * is added, so the context passed should be an Activity.
     */
    public static void openFacebookUrl(Context context, String url) {
        Intent intent;
        Uri defaultLink = Uri.parse(url);
        Logger.logMessage("openFacebook:" + url);
        if (Utils.isAppEnabled("com.facebook.katana")) {
            Uri fbLink = Uri.parse("fb://facewebmodal/f?href=" + url);
            intent = new Intent(Intent.ACTION_VIEW, fbLink);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, defaultLink);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }

    /**
     * Builds an indefinite snackbar with a spinner in front of the text; it stays until
     * dismissSnackbar is called, and a null text or activity is ignored.
     */
    public static void showProgressSnackbar(String text, Activity activity) {
        if (text != null && activity != null) {
            progressSnackbar = Snackbar.make(
                    activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    text, Snackbar.LENGTH_INDEFINITE);

            // The text view's parent row holds the text and action; inserting at index 0 puts the
            // ProgressBar to the left of the text.
            ViewGroup v = (ViewGroup) progressSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text).getParent();
            ProgressBar view = new ProgressBar(activity);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8dp margin around the spinner and 4dp padding on the row; at density 2.625 these
            // become 21px and 10px.
            int padding = dpToPx(8);
            params.setMargins(padding, padding, padding, padding);
            view.setLayoutParams(params);
            v.addView(view, 0);
            padding = dpToPx(4);
            v.setPadding(padding, padding, padding, padding);
            progressSnackbar.show();
        }
    }

    /**
     * Priority is Intercom, then SyneVik, then the Facebook page; a null profile goes straight
     * to Facebook.
     */
    public static void openSupportChat(Context context) {
        // ProfileBackend.loadProfile supplies the intercom and synevik flags, and when both are
        // set intercom wins.
        ProfileResponse profileResponse = ProfileBackend.loadProfile();

        if (profileResponse != null && profileResponse.profile.intercom) {
            Intercom.client().displayMessenger();
        } else if (profileResponse != null && profileResponse.profile.synevik) {
            SyneVik.showChatScreen(context);
            if (unreadSnackbar != null && unreadSnackbar.isShown()) {
                unreadSnackbar.dismiss();
            }
        } else {
            openFacebook(context);
        }
    }

    /**
     * Same as showSnackbar but uses bgResId as the background color; 0 or less keeps the default.
     */
    public static void showSnackbarWithColor(String text, Activity activity, int bgResId) {
        if (text != null && activity != null) {
            Snackbar snackbar = createSnackbar(activity, text, bgResId);
            snackbar.show();
        }
    }

    /**
     * Joins entries with "&" in the map's iteration order, encoding keys and values with
     * urlEncode, so {"a b": "x&y"} gives "a%20b=x%26y". A null key or value throws from toString,
     * and an empty map gives "".
     */
    public static String buildQueryString(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", urlEncode(entry.getKey().toString()), urlEncode(entry.getValue().toString())));
        }
        return sb.toString();
    }

    /**
     * Uses the credit message when last_cashout parses to 3.0 or more, joining the currency prefix
     * with the raw last_cashout text, e.g. "$" and "5.00" give "$5.00". A null or empty value
     * counts as 0 and the plain invite text is used, while a non-numeric value throws
     * NumberFormatException.
     */
    public static void shareInvite(Context context, ProfileResponse profile) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        // The subject string is read through the static context, not the context parameter.
        intent.putExtra(Intent.EXTRA_SUBJECT, Utils.context.getResources().getString(R.string.share_subject));
        double currencyValue = 0;
        if (profile.profile.last_cashout != null && !profile.profile.last_cashout.isEmpty()) {
            currencyValue = Double.parseDouble(profile.profile.last_cashout);
        }

        String currency = String.format("%s%s", profile.profile.u_currency, profile.profile.last_cashout);

        if (currencyValue >= 3.0) {
            intent.putExtra(Intent.EXTRA_TEXT, String.format(ResourcesUtil.getString(R.string.share_message_credit), currency, getAppName(),
                    profile.profile.invite_code, profile.profile.invite_url, getAppName()));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, String.format(ResourcesUtil.getString(R.string.share_message), getAppName(), profile.profile.invite_code, profile.profile.invite_url));
        }

        Intent chooserIntent = Intent.createChooser(intent, ResourcesUtil.getString(R.string.profile_share));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * False for null or empty input; otherwise the whole text must match the platform email
     * pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Uses the system display density and truncates, so 4dp at density 2.625 is 10.5 and becomes
     * 10px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The tag, history and child views are cleared before destroy; a null WebView is ignored.
     */
    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.setTag(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * If getPackageGids succeeds the package is installed and true is returned without scanning;
     * otherwise it falls back to scanInstalledApps with name, which also refills installedApps for
     * launchApp.
     */
    public static boolean isPackageAvailable(String packageName, String name) {
        PackageManager pm = context.getPackageManager();
        boolean scanFacebook;
        try {
            pm.getPackageGids(packageName);
            scanFacebook = true;
        } catch (PackageManager.NameNotFoundException e) {
            scanFacebook = scanInstalledApps(name);
        }
        return scanFacebook;
    }

    /**
     * The body carries the user ID, package name and device model; the message/rfc822 type narrows
     * the chooser to apps that handle email.
     */
    public static void sendSupportEmail(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");
        i.putExtra(Intent.EXTRA_TEXT,
                "Info for us to assist you:\n " + ProfileBackend.getUid() + "\n" + getPackageName() + "\n" + Utils.getDeviceModel());

        i.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(i, "Send email..."));

    }

    /**
     * From Android 5.1 cookies are removed asynchronously with a null callback and then flushed to
     * storage; older versions use CookieSyncManager, clearing all and session cookies between
     * startSync and a final sync.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            android.webkit.CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * NEW_TASK lets this start from any context, not only an Activity.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Chooses one of three screens: the web view page when the notice enables web view control,
     * otherwise the double-video activity when allowed, otherwise the single-video activity with
     * videoId as other_url; a null notice always takes the last path. Every path gets the
     * is_featured and video_category extras, and the calling activity is finished.
     */
    public static void openVideo(final Activity activity, NoticeResponse notice, boolean isFeaturedGigs, int videoCategory, String videoId) {
        Intent intent;

        if (notice != null && notice.video.video_webview_control) {
            intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("webview.type.page", "custom_embed_video_page");

            Bundle args = new Bundle();
            args.putBoolean("is_featured", isFeaturedGigs);
            args.putInt("video_category", videoCategory);
            args.putBoolean("video_webview_control", true);
            // The web view page gets a tracking URL made of Link.taskUrl and the
            // GigsBackend.getYoutube request params encoded by buildQueryString, plus "&vc=2" when
            // double video is allowed.
            GigsBackend gigsBackend = new GigsBackend(activity);
            Map<String, String> params = gigsBackend.buildRequestParams("GigsBackend.getYoutube", args);

            String queryString = Utils.buildQueryString(params);
            String trackingUrl = Link.taskUrl + queryString;
            if (isDoubleVideoAllowed(activity, notice.video.double_video)) {
                trackingUrl += "&vc=2";
            }
            intent.putExtra("tracking_url", trackingUrl);
        } else if (notice != null && isDoubleVideoAllowed(activity, notice.video.double_video)) {
            intent = new Intent(activity, EmbedDoubleVideoActivity.class);
        } else {
            intent = new Intent(activity, EmbedVideoActivity.class);
            if (videoId != null) {
                intent.putExtra("other_url", videoId);
            }
        }

        intent.putExtra("is_featured", isFeaturedGigs);
        intent.putExtra("video_category", videoCategory);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
        // overridePendingTransition(0, 0) after both startActivity and finish suppresses the open
        // and close animations.
        activity.overridePendingTransition(0, 0);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Short-circuits, so the WebView provider check and the network check run only when the notice
     * asks for double video; both must pass.
     */
    private static boolean isDoubleVideoAllowed(Activity activity, boolean doubleVideo) {
        return doubleVideo && isGoogleWebView() && NetworkUtil.isNetworkConnected(activity);
    }

    /**
     * Like buildQueryString but writes keys and values verbatim without urlEncode, so {"a": "x y"}
     * gives "a=x y".
     */
    public static String buildRawQueryString(HashMap<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", entry.getKey().toString(), entry.getValue().toString()));
        }
        return sb.toString();
    }
}
