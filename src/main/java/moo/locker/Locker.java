/*
 * Sets up a lockscreen for a host app. Setters save IDs and flags to shared preferences or to the
 * static App configuration, and a permission flow runs the user through runtime permissions and
 * the draw-over-other-apps setting before starting the lockscreen. All state is held in static
 * fields, so every instance from getInstance shares it. Permission steps re-enter through
 * onRequestPermissionsResult and activityResult until startLockscreen registers the service and
 * two repeating alarms. validateSecurity and the PinDialog callbacks choose between no security
 * and a PIN, and the remaining methods launch a profile activity with extras or copy cookies into
 * the WebView store.
 */
package moo.locker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import common.R;

import java.util.Calendar;
import java.util.List;

import moo.locker.backend.LockscreenBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.Ad;
import moo.locker.core.App;
import moo.locker.core.Http;
import moo.locker.core.Logger;
import moo.locker.dialog.PinDialog;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.receiver.SearchDBReceiver;
import moo.locker.util.LockUtil;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@SuppressWarnings("ALL")
public class Locker implements PinDialog.PinListener {

    /**
     * Set only by init; read by the setters that build the preferences helper lazily.
     */
    private static Context mContext;
    /**
     * Set by validateSecurity and reused by onValidateSuccess, which reopens the security-type
     * dialog after a PIN check.
     */
    private static Activity mActivity;
    private static FragmentManager mFm;

    private static final String FAN_ID = "fan_id";
    private static final String GA_ID = "ga_id";
    public static final String IS_SYNEVIK = "is_synevik";
    public static final String IS_INTERCOM = "is_intercom";

    public static final String ALLOW_PRIORITY = "allow_permission";
    private static final String USER_ID = "user_id";
    /**
     * Holds the ID in memory only; getMemberId reads the persisted USER_ID value instead.
     */
    private static String sMemberId = "";

    private static final String PREF_PROMPT_PERMISSION_TIMESTAMP = "permission_timestamp";
    /**
     * The request code and receiver class together identify the alarm's PendingIntent.
     * startInstalledAppAlarm and cancelAlarm must use the same pair, or the FLAG_NO_CREATE lookups
     * will not find the existing intent.
     */
    private static final int REQUEST_CODE = 111111;  //alarm for app install/uninstall
    private static final int SEARCH_REQUEST_CODE = 222222;

    private static AlarmManager mAlarmMgr;
    private static PendingIntent mAlarmPendingIntent;

    private static PendingIntent mSearchDBAlarmIntent;
    /**
     * Assigned in the constructor and handed to each PinDialog, so the PIN results reach
     * onValidateSuccess and onPinSuccessEnabled below.
     */
    private static PinDialog.PinListener mPinListener;
    /**
     * Host callback supplied to validateSecurity; it is told when "none" is chosen and when a PIN
     * is enabled.
     */
    private static OnPinListener mListener;
    private static LockscreenBackend mLockscreenBackend;
    private static SearchBackend mSearchBackend;
    private static SharedBackend mSharedBackend;
    private static AlertDialog mPermissionDialog;

    /**
     * Display labels indexed by security type: 0 is none and 1 is PIN. getSecurityType fills the
     * array, and openSecurityTypeDialog uses it as its choice list.
     */
    private static String[] mSecurity;
    private static SharedPreferencesUtil mPref;

    /**
     * Matched in onRequestPermissionsResult and activityResult to tell the two permission steps
     * apart.
     */
    private static final int RC_PERMISSION_ALL = 1000;
    private static final int RC_OVERLAY = 1001;

    private static CookieManager mWebviewCookieManager = CookieManager.getInstance();

    public static boolean sIsTorvitoEnabled;
    public static boolean sIsVideoCached;

    /**
     * Recomputed on every checkDialogDuration call: 60 while the logger is on, otherwise
     * 60*60*24*5 = 432000 seconds, which is five days.
     */
    private static int EXPIRY;   /** Seconds before the permission dialog may be shown again **/
    /**
     * Passed to registerLockscreen in startLockscreen, so setPriority has to be called before the
     * lockscreen starts for it to take effect.
     */
    private static int mPriority;
    private static SharedPreferencesUtil mSharedPreferencesUtil;

    private static boolean mFirstTime = true;

    /**
     * Initialises App first, then makes this instance the PIN listener. Each new instance replaces
     * both the listener and the shared preferences helper.
     */
    Locker(Context context) {
        App.init(context);

        mPinListener = this;
        mSharedPreferencesUtil = new SharedPreferencesUtil(context);
    }

    public interface PermissionListener {
        void onPermissionSuccess();
        void onPermissionDestroy();
        void onPermissionError();
    }

    /**
     * Returns a new object on every call, but since the state is static, all instances read and
     * write the same values.
     */
    public static Locker getInstance(Context context) {
        return new Locker(context);
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Persists the ID under USER_ID so that getMemberId can read it back in a later process.
     */
    public void setUserId(String memberId) {
        sMemberId = memberId;
        mSharedPreferencesUtil.putStringValue(USER_ID, memberId);
    }

    /**
     * A null agent leaves the current Http user agent unchanged.
     */
    public void setUserAgent(String agent) {
        if (agent != null) {
            Http.sUserAgent = agent;
        }
    }

    /**
     * Uses the separate mPref helper, built lazily on the App instance, and stores the text under
     * "update_response".
     */
    public void setNotice(String notice) {
        if (mPref == null) {
            mPref = new SharedPreferencesUtil(App.getInstance());
        }
        mPref.putStringValue("update_response", notice);
    }

    /**
     * Writes the ID both to preferences, for getGAId, and to the live App configuration.
     */
    public void setGAId(String id) {
        mSharedPreferencesUtil.putStringValue(GA_ID, id);
        App.config().setAnalyticsId(id);
    }

    /**
     * A null or empty ID is ignored, so the previously stored and configured value stays in place.
     */
    public void setFanNativeId(String id) {
        if (id != null && !id.isEmpty()) {
            App.config().setFanNativeId(id);
            mSharedPreferencesUtil.putStringValue(FAN_ID, id);
        }
    }

    /**
     * Only updates the live configuration. Unlike the FAN ID, this value is not persisted.
     */
    public void setMoPubId(String id) {
        if (id != null && !id.isEmpty()) {
            App.config().setMopubAdUnit(id);
        }
    }

    /**
     * Read back by isSyneVik; the helper is built from the context given to init if none exists
     * yet.
     */
    public void setIsSynevik(boolean isSynevik) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(mContext);
        }
        mSharedPreferencesUtil.putBooleanValue(IS_SYNEVIK, isSynevik);
    }

    /**
     * Read back by isIntercom.
     */
    public void setIsIntercom(boolean isIntercom) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(mContext);
        }
        mSharedPreferencesUtil.putBooleanValue(IS_INTERCOM, isIntercom);
    }

    public void setDoubleCoinStarted(boolean isStarted) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(mContext);
        }
        mSharedPreferencesUtil.putBooleanValue("is_double_coin_started", isStarted);
    }

    public void setUpgradeReward(final boolean hasReward) {
        if (mPref == null) {
            mPref = new SharedPreferencesUtil(App.getInstance());
        }
        mPref.putBooleanValue("upgrade_reward", hasReward);
    }

    /**
     * If no preferences helper exists yet, the flag is silently dropped.
     */
    public void setTestAutoRedirectPage(final boolean testAutoRedirectPage) {
        if (mSharedPreferencesUtil != null) {
            mSharedPreferencesUtil.putBooleanValue("test_auto_redirect_page", testAutoRedirectPage);
        }
    }

    /**
     * Held only in the public static field for the lifetime of the process; it is not persisted.
     */
    public void setEnableTorvito(final boolean enableTorvito) {
        sIsTorvitoEnabled = enableTorvito;
    }

    /**
     * Stored under the "allow_permission" key named by ALLOW_PRIORITY.
     */
    public void allowPriority(boolean permission) {
        mSharedPreferencesUtil.putBooleanValue(ALLOW_PRIORITY, permission);
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void enableLogger(final boolean isEnable) {
        App.ENABLE_LOGGER = isEnable;
    }

    public void enableUploadHub(final boolean isEnable) {
        App.IS_UPLOADHUB = isEnable;
    }

    /**
     * Returns the label of the current security type. When the permissions are missing it always
     * returns the "none" label, whatever is stored. Otherwise the stored type indexes the
     * two-element array, so it must be 0 or 1; for example, type 1 gives the PIN label.
     */
    public String getSecurityType(Context context) {
        if (mSecurity == null) {
            mSecurity = new String[]{
                    ResourcesUtil.getString(R.string.settings_screenlock_option_none_2),
                    ResourcesUtil.getString(R.string.settings_screenlock_option_pin_2)
            };
        }

        if (!isEnabledPermissions(context)) {
            return mSecurity[0];
        }

        if (mSharedBackend == null) {
            mSharedBackend = new SharedBackend(context);
        }

        return mSecurity[mSharedBackend.getSecurityType()];
    }

    /**
     * Handles the answer to the runtime-permission request made in openPermissions. A single
     * denied entry, for example [GRANTED, DENIED], reports an error and stops the flow. When
     * everything is granted, openPermissions moves on to the overlay check.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, Activity activity) {
        final int reqCode = requestCode;
        switch (reqCode) {
            case RC_PERMISSION_ALL:
                boolean getPermissions = true;

                // An empty result array means the request was interrupted. It skips the denial
                // check and falls through to openPermissions, which asks again if the permissions
                // are still missing.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            getPermissions = false;
                        }
                    }

                    if (!getPermissions) {
                        if (activity instanceof PermissionListener) {
                            ((PermissionListener) activity).onPermissionError();
                        }
                        return;
                    }
                }

                openPermissions(activity);
                break;
            default:
        }
    }

    /**
     * Runs after the user returns from the overlay settings screen. If the overlay permission is
     * now held, it reports success and continues the flow through openPermissions; otherwise it
     * reports an error.
     */
    public static void activityResult(int request, int result, Intent data, Activity activity) {
        switch (request) {
            case RC_OVERLAY:
                Logger.e("Build.VERSION.SDK_INT:" +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canDrawOverlays(activity)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canDrawOverlays(activity)) {
                    if (activity instanceof PermissionListener) {
                        ((PermissionListener) activity).onPermissionSuccess();
                    }
                    openPermissions(activity);
                } else {
                    if (activity instanceof PermissionListener) {
                        ((PermissionListener) activity).onPermissionError();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Tries three checks in turn. The Settings API is used only above M. On M and later, the
     * app-ops mode decides the result whenever it can be read. The window probe runs only below M,
     * when AppOpsManager is unavailable, or when checkOp throws.
     */
    private static boolean canDrawOverlays(Context context) {
        // The comparison is strictly greater than M, so API 23 itself skips this check and relies
        // on the app-ops result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    // Only MODE_ALLOWED counts as granted. Any exception falls through to the
                    // window probe below.
                    int mode = manager.checkOp("android:system_alert_window", Binder.getCallingUid(), context.getPackageName());
                    return mode == AppOpsManager.MODE_ALLOWED;
                } catch (Exception ignore) {}
            }
        }

        // Fall back to probing whether an overlay window can actually be added
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager == null) return false;

            View view = new View(context);
            int overlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // Zero size, untouchable, unfocusable and transparent, so the probe view is invisible
            // and cannot take input even for the brief moment it is attached.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0, 0, overlay,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);
            view.setLayoutParams(lp);

            // addView throws when overlays are not allowed, and the catch turns that into false. A
            // successful add is undone at once.
            manager.addView(view, lp);
            manager.removeView(view);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only one permission dialog exists at a time, because any dialog still showing is dismissed
     * first. Close reports an error. The positive button starts openPermissions and reports
     * success at once, before the permission outcome is known.
     */
    public static void openPermissionDialog(Activity activity, boolean isLockScreenService) {
        if (activity.isFinishing()) return;

        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }

        View mView = activity.getLayoutInflater().inflate(R.layout.dialog_permission, null);
        ImageView first = mView.findViewById(R.id.close);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPermissionDialog != null) {
                    mPermissionDialog.dismiss();
                    mPermissionDialog = null;
                    if (activity instanceof PermissionListener) {
                        ((PermissionListener) activity).onPermissionError();
                    }
                }
            }
        });

        Button second = mView.findViewById(R.id.positive_button);
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPermissions(activity);
                if (activity instanceof PermissionListener) {
                    ((PermissionListener) activity).onPermissionSuccess();
                }
                if (mPermissionDialog != null) {
                    mPermissionDialog.dismiss();
                    mPermissionDialog = null;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog));
        // The dialog is made non-cancelable below, so the back button does not trigger this
        // listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (activity instanceof PermissionListener) {
                    ((PermissionListener) activity).onPermissionDestroy();
                }
            }
        });
        builder.setView(mView);

        mPermissionDialog = builder.create();
        mPermissionDialog.setCancelable(false);
        mPermissionDialog.show();

        Window view = mPermissionDialog.getWindow();
        if (view != null) {
            ScreenSizeUtil.init(activity);
            view.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = view.getAttributes();
            // The dialog takes 80% of the screen width; for example, on a 1080-pixel screen it is
            // 1080 - 216 = 864 pixels wide.
            params.width = ScreenSizeUtil.width() - (int) (ScreenSizeUtil.width() * 0.2);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            view.setAttributes(params);
        }

        // Records when the dialog was shown, so that checkDialogDuration can hold off the next
        // prompt until EXPIRY seconds have passed.
        mPref.putIntValue(PREF_PROMPT_PERMISSION_TIMESTAMP, Utils.nowTimestamp());
    }

    /**
     * Returns true when, on M or later, either the overlay permission or the runtime permissions
     * are missing, and reports an error to the listener. Below M it always returns false.
     */
    public static boolean checkDrawOverlayPermission(Activity activity) {
        boolean isEnable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canDrawOverlays(activity)) {
                isEnable = true;
                if (activity instanceof PermissionListener) {
                    ((PermissionListener) activity).onPermissionError();
                }
            } else if (!Utils.hasPermission(activity.getApplicationContext())) {
                isEnable = true;
                if (activity instanceof PermissionListener) {
                    ((PermissionListener) activity).onPermissionError();
                }
            }
        }
        return isEnable;

    }

    /**
     * Relies on mSecurity and mSharedBackend having been prepared by getSecurityType and
     * validateSecurity. The single choice starts at the stored type.
     */
    public static void openSecurityTypeDialog(final Activity activity, final FragmentManager fm) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog));
        builder
                .setTitle(R.string.settings_screenlock_title)
                .setSingleChoiceItems(mSecurity, mSharedBackend.getSecurityType(), null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView v = ((AlertDialog) dialog).getListView();
                        // The type and PIN are reset before branching. Choosing PIN therefore
                        // leaves type 0 until onPinSuccessEnabled sets it to 1.
                        mSharedBackend.setSecurityType(0);
                        mSharedBackend.setLockscreenPin("");
                        switch (v.getCheckedItemPosition()) {
                            case 0:
                                mListener.onValidateSuccess();
                                break;
                            case 1:
                                openPinDialog(fm);
                                break;
                            default:
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Probes for an existing alarm without creating one. A weekly alarm is scheduled only when
     * none exists and the search database has entries. In every other case the receiver is
     * broadcast once immediately.
     */
    private static void setSearchRepeatingAlarm(Context context) {
        boolean alarmUp = (PendingIntent.getBroadcast(context, SEARCH_REQUEST_CODE, new Intent(context, SearchDBReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (mSearchBackend == null) {
            mSearchBackend = new SearchBackend(context);
        }

        if (!alarmUp && mSearchBackend.getSearchDbCount() != 0) {
            if (mAlarmMgr == null) {
                mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            mSearchDBAlarmIntent = PendingIntent.getBroadcast(context, SEARCH_REQUEST_CODE,
                    new Intent(context, SearchDBReceiver.class), 0);

            Calendar cal = Calendar.getInstance();
            // The first run is 60000 ms, one minute, from now.
            cal.setTimeInMillis(System.currentTimeMillis() + 60000);

            // Inexact repeating every INTERVAL_DAY * 7, which is weekly, and it wakes the device.
            mAlarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, mSearchDBAlarmIntent);
        } else {
            Intent intent = new Intent(context, SearchDBReceiver.class);
            context.sendBroadcast(intent);
        }
    }

    /**
     * The PendingIntent field is refreshed on every call, so cancelAlarm can cancel it later. The
     * daily alarm is scheduled only when the probe found none.
     */
    private static void startInstalledAppAlarm(Context context) {
        boolean alarmUp = (PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, InstalledDeviceReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        mAlarmPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(context, InstalledDeviceReceiver.class), 0);

        if (!alarmUp) {
            if (mAlarmMgr == null) {
                mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            // The first run is at the current time, so the receiver fires almost immediately and
            // then every day.
            mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmPendingIntent);
        }
    }

    /**
     * Gets the AlarmManager on demand, because this may run in a process where neither setup
     * method has run.
     */
    private static void cancelAlarm(Context context) {
        if (mAlarmMgr == null) {
            mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // This cancels the intents held in the static fields, which the two alarm setup methods
        // fill in, or looks up existing ones when the fields are empty. The PendingIntents go too,
        // so that their FLAG_NO_CREATE probes set the alarms again on the next start.
        if (mSearchDBAlarmIntent == null) {
            mSearchDBAlarmIntent = PendingIntent.getBroadcast(context, SEARCH_REQUEST_CODE,
                    new Intent(context, SearchDBReceiver.class), PendingIntent.FLAG_NO_CREATE);
        }
        if (mAlarmPendingIntent == null) {
            mAlarmPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE,
                    new Intent(context, InstalledDeviceReceiver.class), PendingIntent.FLAG_NO_CREATE);
        }
        if (mSearchDBAlarmIntent != null) {
            mAlarmMgr.cancel(mSearchDBAlarmIntent);
            mSearchDBAlarmIntent.cancel();
        }
        if (mAlarmPendingIntent != null) {
            mAlarmMgr.cancel(mAlarmPendingIntent);
            mAlarmPendingIntent.cancel();
        }
    }

    /**
     * Counts requested manifest permissions whose names contain either substring. It returns true
     * only when the count is exactly 2; for example, declaring both gives 2 and true, while
     * declaring only one gives 1 and false. An unknown package yields false.
     */
    public static boolean isLockscreenPermissionAvailable(Context context) {
        int cameraPer = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    Utils.getAppId(context), PackageManager.GET_PERMISSIONS);
            for (String str : packageInfo.requestedPermissions) {
                if (str.contains("SYSTEM_ALERT_WINDOW") || str.contains("WRITE_EXTERNAL_STORAGE")) {
                    ++cameraPer;
                }
            }
            if (cameraPer == 2) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the caller is starting the lockscreen, or when the current time is past
     * the saved prompt time plus EXPIRY. For example, with the logger off and the prompt saved at
     * T, it returns false at T+4 days and true at T+6 days.
     */
    public static boolean checkDialogDuration(Activity activity, boolean isStartLockScreen) {
        Calendar calendarCheckTimeStamp;
        if (mPref == null) {
            mPref = new SharedPreferencesUtil(activity.getApplicationContext());
        }

        calendarCheckTimeStamp = Utils.timestampToCalendar(mPref.getIntValue(PREF_PROMPT_PERMISSION_TIMESTAMP, 0));
        EXPIRY = (App.ENABLE_LOGGER) ? (60) : (60 * 60 * 24 * 5);
        calendarCheckTimeStamp.add(Calendar.SECOND, EXPIRY); // plus EXPIRY seconds

        Calendar date = Calendar.getInstance();
        if (!date.after(calendarCheckTimeStamp) && !isStartLockScreen) {
            return false;
        }

        return true;
    }

    /**
     * Shows the PIN dialog under the tag "pin_dialog", with results going to the stored listener
     * instance.
     */
    private static void openPinDialog(FragmentManager fm) {
        PinDialog.newInstance(null, mPinListener).show(fm, "pin_dialog");
    }

    /**
     * Entry point for the security settings. It stores the activity, the fragment manager and the
     * listener for the later callbacks, then reloads SharedBackend. An existing PIN with type 1
     * must be verified first, through onValidateSuccess; any other state goes straight to the type
     * chooser.
     */
    public static void validateSecurity(Activity activity, FragmentManager fm, OnPinListener listener) {
        mActivity = activity;
        mFm = fm;
        mListener = listener;

        mSharedBackend = new SharedBackend(activity.getApplicationContext());

        if (!mSharedBackend.getLockscreenPin().isEmpty() &&
                mSharedBackend.getSecurityType() == 1) {
            openPinDialog(fm);
        } else {
            openSecurityTypeDialog(mActivity, mFm);
        }
    }

    /**
     * Advances the permission flow one step per call. Each step returns after starting a request,
     * and the result callbacks call back into this method. Runtime permissions come first, then
     * the overlay setting; below M the lockscreen starts at once.
     */
    private static void openPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.hasPermission(activity.getApplicationContext())) {
                ActivityCompat.requestPermissions(activity, Utils.sPermissions, RC_PERMISSION_ALL);
                return;
            }

            if (!canDrawOverlays(activity)) {
                Intent myIntent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + Utils.getAppId(activity.getApplicationContext())));
                activity.startActivityForResult(myIntent, RC_OVERLAY);
                return;
            }
        }

        startLockscreen(activity);
    }

    /**
     * Starts the lockscreen without any permission checks, then reports success.
     */
    public static void enableLockscreen(Activity activity) {
        startLockscreen(activity);

        if (activity instanceof PermissionListener) {
            ((PermissionListener) activity).onPermissionSuccess();
        }
    }

    /**
     * Starts the service, registers with the priority given to setPriority, marks the lockscreen
     * as running, schedules both alarms, seeds SharedBackend if it is absent, and finally
     * activates the lockscreen for this app ID.
     */
    public static void startLockscreen(Activity activity) {
        LockUtil.openLockScreenService(activity.getApplicationContext(), false);

        mLockscreenBackend = new LockscreenBackend(activity);
        mLockscreenBackend.registerLockscreen(mPriority, activity.getApplicationContext());

        mSharedPreferencesUtil = new SharedPreferencesUtil(activity);
        // The key keeps this exact spelling, and stopLockscreen writes the same key.
        mSharedPreferencesUtil.putBooleanValue("is_lockscren_running", true);

        if (mLockscreenBackend == null){
            mLockscreenBackend = new LockscreenBackend(activity.getApplicationContext());
        }

        startInstalledAppAlarm(activity.getApplicationContext());
        setSearchRepeatingAlarm(activity.getApplicationContext());

        if (mSharedPreferencesUtil != null) {
            mSharedBackend = new SharedBackend(activity.getApplicationContext());

            if (!mSharedBackend.isExist()) {
                // On the first start, the backend is seeded from the "settings_security_type" and
                // "settings_security_pin_pass" preferences, which default to 0 and the empty
                // string.
                mSharedBackend.init(
                        false,
                        true,
                        true,
                        mSharedPreferencesUtil.getIntValue("settings_security_type", 0),
                        mSharedPreferencesUtil.getStringValue("settings_security_pin_pass", ""));
            }
        }

        mLockscreenBackend.activateLockscreen(Utils.getAppId(activity.getApplicationContext()), true);
    }

    /**
     * Stops the service, cancels both alarms and their PendingIntents, clears the running flag and
     * deactivates the lockscreen for this app ID.
     */
    public static void stopLockscreen(Activity activity) {
        LockUtil.stopLockScreenService(activity.getApplicationContext());
        cancelAlarm(activity);

        if (mLockscreenBackend == null){
            mLockscreenBackend = new LockscreenBackend(activity.getApplicationContext());
        }

        mSharedPreferencesUtil = new SharedPreferencesUtil(activity);
        mSharedPreferencesUtil.putBooleanValue("is_lockscren_running", false);

        mLockscreenBackend.activateLockscreen(Utils.getAppId(activity.getApplicationContext()), false);
    }

    /**
     * Below M this always returns true. From M on, both the runtime permissions and the overlay
     * permission are required.
     */
    private boolean isEnabledPermissions(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Utils.hasPermission(context.getApplicationContext()) && canDrawOverlays(context));
    }

    /**
     * A null context returns the empty string; otherwise this returns the value saved by
     * setUserId, or the empty string if none was saved.
     */
    public static String getMemberId(Context context) {
        if (context == null) {
            return "";
        }
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil.getStringValue(USER_ID, "");
    }

    public static String getGAId(Context context) {
        if (context == null) {
            return "";
        }
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil.getStringValue(GA_ID, "");
    }

    public static String getFANId(Context context) {
        if (context == null) {
            return "";
        }
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil.getStringValue(FAN_ID, "");
    }

    public static boolean isSyneVik(Context context) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil.getBooleanValue(IS_SYNEVIK, false);
    }

    public static boolean isIntercom(Context context) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil.getBooleanValue(IS_INTERCOM, false);
    }

    /**
     * Called by PinDialog after an existing PIN has been verified, so the user can then change the
     * security type.
     */
    @Override
    public void onValidateSuccess() {
        openSecurityTypeDialog(mActivity, mFm);
    }

    /**
     * Stores PIN security as type 1 before telling the host listener, if one was registered
     * through validateSecurity.
     */
    @Override
    public void onPinSuccessEnabled() {
        mSharedBackend.setSecurityType(1);
        if (mListener != null) {
            mListener.onPinSuccessEnabled();
        }
    }

    /**
     * Opens the profile activity in the package named by id, with the ad serialized to JSON and
     * the URL as extras. NEW_TASK lets a non-activity context start it, and CLEAR_TASK replaces
     * any task the activity already has.
     */
    public static void setTorvitoAdTracking(Context context, Ad ad, String str, String id) {

        Intent intent = new Intent();
        intent.setClassName(id, "torvito.activity.ProfileActivity");
        intent.putExtra("lockscreen_ad", App.gson().toJson(ad));
        intent.putExtra("lockscreen_url", str);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }

    /**
     * Copies each OkHttp cookie into the WebView cookie store under the request URL, so WebView
     * pages send the same session cookies.
     */
    public static void setAppCookie(HttpUrl httpUrl, List<Cookie> list) {
        for (Cookie cookie : list) {
            mWebviewCookieManager.setCookie(String.valueOf(httpUrl), cookie.toString());
        }
    }

    /**
     * Opens this app's profile activity on the "gigs" page, passing the given URL.
     */
    public static void setGigsFeaturedTasks(Context context, String otherUrl) {
        Intent intent = new Intent();
        intent.setClassName(Utils.getAppId(context), "torvito.activity.ProfileActivity");
        intent.putExtra("page", "gigs");
        intent.putExtra("other_url", otherUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * "auto_redirect_page" is added only for featured tasks, while "is_featured" is always sent.
     */
    public static void setGigRedirectTask(Context context, boolean isFeatured) {
        Intent intent = new Intent();
        intent.setClassName(Utils.getAppId(context), "torvito.activity.ProfileActivity");
        if (isFeatured) { intent.putExtra("auto_redirect_page", true); }
        intent.putExtra("is_featured", isFeatured);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the profile activity with the video page flag set and the task marked as featured.
     */
    public static void setGigVideoTask(Context context) {
        Intent intent = new Intent();
        intent.setClassName(Utils.getAppId(context), "torvito.activity.ProfileActivity");
        intent.putExtra("auto_video_page", true);
        intent.putExtra("is_featured", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Implemented by the host; both methods are called from the security flow started by
     * validateSecurity.
     */
    public interface OnPinListener {
        void onValidateSuccess();
        void onPinSuccessEnabled();
    }
}
