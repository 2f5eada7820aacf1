/*
 * Hosts the signed-in profile screen. On create it sends users without a session to login,
 * registers a package receiver on API 26+, routes the launch extras through onNewIntent and adds
 * the ProfileFragment once. onNewIntent turns extras into launches of other screens or into the
 * static fields pendingPage, historyRequested, inviteRequested and redeemRequested. Back press
 * either pops fragments, opens a lockscreen permission dialog, opens an invite promotion page, or
 * finishes. updateLockscreen and the Locker permission callbacks keep the
 * "setting_enable_lockscreen" preference in step with the permission outcome.
 */
package torvito.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.AppUsageStateManager;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.database.SyncTable;
import torvito.fragment.ProfileFragment;
import torvito.receiver.InstalledReceiver;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import io.intercom.android.sdk.Intercom;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import moo.locker.Locker;

/**
 * Serves as the fragment's Listener and as Locker's PermissionListener, so both can finish the
 * activity or flip the lockscreen preference through the callbacks below.
 */
public class ProfileActivity extends AppCompatActivity implements ProfileFragment.Listener, Locker.PermissionListener {
  private CoordinatorLayout snackbarLayout;

  private BroadcastReceiver installReceiver;
  /**
   * Static, so it outlives this activity instance. onNewIntent sets it to "history", "offer",
   * "redeem" or the raw "page" extra.
   */
  public static String pendingPage = "";
  /**
   * Only ever set to true in this file. historyRequested is read in onCreate after onNewIntent has
   * run, so a history extra on the launch intent reaches the fragment's bundle.
   */
  public static boolean historyRequested = false, inviteRequested = false, redeemRequested = false;


  private SharedPreferencesUtil preferences;
  /**
   * True only between onResume and onPause. updateLockscreen opens its permission dialog only
   * while this is true.
   */
  private boolean resumed;
  /**
   * Read from "profile.first", which defaults to true. It is written back as false on the first
   * back press and on every pause.
   */
  private boolean firstLaunch;
  /**
   * Set once the back-press permission dialog opens. It stops the invite promotion from also
   * appearing on a later back press in this instance.
   */
  private boolean dialogShown = false;

  /**
   * Holds the activity weakly, so a pending delayed message does not keep a destroyed activity
   * reachable. If the activity has been collected, the message is dropped.
   */
  private static class DelayHandler extends Handler {
    private final WeakReference<ProfileActivity> activityRef;
    private final Bundle extras;

    DelayHandler(ProfileActivity activity, Bundle extras) {
      this.activityRef = new WeakReference<>(activity);
      this.extras = extras;
    }

    @Override
    public void handleMessage(Message msg) {
      ProfileActivity activity = this.activityRef.get();
      if (activity != null) {
        activity.openWebviewFromExtras(extras);
      }
    }
  }

  @Override
  @TargetApi(23)
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands every permission result to Locker, with this activity as its listener.
    Locker.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @TargetApi(23)
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to both Locker and Facebook, in that order.
    Locker.activityResult(requestCode, resultCode, data, this);
    Facebook.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public AssetManager getAssets() {
    // Asset lookups go through getResources(), so whatever Resources the activity exposes also
    // backs its assets.
    return getResources().getAssets();
  }

  @Override
  public void onBackPressed() {
    boolean shown = false;

    if (firstLaunch) {
      firstLaunch = false;
      preferences.putBoolean("profile.first", false);
    }

    if (!isFinishing()) {
      // POP_BACK_STACK_INCLUSIVE with a null name pops the whole back stack, and the activity
      // stays open.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        popFragmentBackStack();
        return;
      } else {
        boolean enabled = preferences.getBoolean("setting_enable_lockscreen", false);
        if (preferences == null) {
          preferences = new SharedPreferencesUtil(this);
        }
        // True when the lockscreen is available and either both Locker checks pass, or the setting
        // is off and the duration check passes. Example: available, disabled, duration check true
        // gives an alert whatever the overlay check returns.
        boolean showPermissionAlert = Utils.isLockscreenAvailable(getApplicationContext())
            && ((!isFinishing() && Locker.checkDrawOverlayPermission(this) && Locker.checkDialogDuration(this, false))
            || (!enabled && Locker.checkDialogDuration(this, false)));

        ProfileResponse response = ProfileBackend.loadProfile();
        final NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();

        // Needs a loaded profile. The lockscreen is disabled first. The dialog opens, and the
        // activity stays, only when permissionDialogOnStart is false; when it is true, shown stays
        // false and the activity finishes.
        if (showPermissionAlert && response != null) {
          onPermissionError();
          if (!Config.permissionDialogOnStart) {
            Locker.openPermissionDialog(this, false);
            dialogShown = true;
            shown = true;
          }
        } else if (isInviteExpired() && !dialogShown && noticeResponse != null && noticeResponse.referral.enable) {
          final Intent intent = new Intent(ProfileActivity.this, WebviewActivity.class);

          intent.putExtra("webview.type.page", "promotion_page");

          // Defaults to "invite", which is kept when there is no profile or the coin text fails to
          // parse. A running double bonus gives "double_coin".
          String type = "invite";
          if (response != null && response.profile != null) {
            if (ProfileBackend.shouldShowDoubleBonus()) {
              type = "double_coin";
            } else {
              try {
                // Parsed in US format, then truncated by intValue. "1,250" gives 1250, so "invite"
                // stays. "20.9" gives 20, so the type becomes "no_earn".
                if (NumberFormat.getNumberInstance(Locale.US).parse(response.profile.coin).intValue() <= 20) {
                  type = "no_earn";
                }
              } catch (ParseException e) {
                e.printStackTrace();
              }
            }
          }
          intent.putExtra("promotion_type", type);
          startActivity(intent);
          shown = true;
        }
      }
    }

    // Finishes unless a permission dialog or promotion page was just opened.
    if (!shown) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = this.getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ResourcesUtil.getColor(R.color.status_color));
    }

    setContentView(R.layout.activity_profile);
    // The instance must exist before onResume and onPause call getInstance for syncing.
    CookieSyncManager.createInstance(this);

    // Assigned before the login redirect, so the lifecycle methods that use preferences still find
    // it even when onCreate returns early.
    preferences = new SharedPreferencesUtil(this);
    firstLaunch = preferences.getBoolean("profile.first", true);

    snackbarLayout = findViewById(R.id.snackbar);

    // Without a session, login opens in a cleared task. Receiver registration, intent routing and
    // the fragment are all skipped.
    if (!ProfileBackend.isLoggedIn()) {
      Intent intent = new Intent(this, LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      return;
    }

    registerInstalledReceiver();

    // Handles the launch intent exactly like later ones. It must run before the fragment bundle is
    // built so historyRequested is already set.
    onNewIntent(getIntent());

    FragmentManager fm = getSupportFragmentManager();
    // Only on a fresh start. On recreation the FragmentManager restores the existing fragment, and
    // replacing it again would create a duplicate.
    if (savedInstanceState == null) {
      Bundle bundle = new Bundle();

      bundle.putBoolean("is_complete_page", historyRequested);

      FragmentTransaction ft = fm.beginTransaction();

      ProfileFragment fragment = ProfileFragment.newInstance(bundle);
      ft.replace(R.id.profile_fragment_placeholder, fragment, "profile_tag");

      ft.commit();
    }

    ProfileResponse response = ProfileBackend.loadProfile();
    if (response != null && response.profile != null && response.profile.intercom) {
        Intercom.client().handlePushMessage();
        Intercom.client().setLauncherVisibility(Intercom.GONE);

    }

    Intent intent = getIntent();
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.containsKey("package")) {
          String inputPackageName = extras.getString("package");
          InstalledBackend.queueAppById(this, inputPackageName, SyncTable.STATUS_OPENED);
        }
      }
    }

    // Sends the current lockscreen setting to analytics once, on the first creation that gets this
    // far, then clears the flag.
    if (preferences.getBoolean("profile.lockscreen.first", true)) {
        Analytics.sendGaEvent("lockscreen", "enable", String.valueOf(preferences.getBoolean("setting_enable_lockscreen", true)));
      preferences.putBoolean("profile.lockscreen.first", false);
    }

    showVersionText();
  }

  private void showVersionText() {
    TextView txtVersion = findViewById(R.id.version);
    txtVersion.setText(Utils.getVersionName());
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    Update.reset();
    // Undoes the API 26+ registration made in onCreate.
    unregisterInstalledReceiver();

    Intent intent = new Intent("screenshot_respond_receiver");
    intent.putExtra("screenshot_success_receiver", false);
    // Tells local listeners on "screenshot_respond_receiver" that no screenshot succeeded.
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // This chain covers only the help shortcut and lockscreen ads. The chain below is separate
      // and handles at most one routing key; the first matching key in its order wins.
      if (extras.containsKey("shortcut_help")) {
        if (extras.getBoolean("shortcut_help", false)) {
          Utils.openSupportChat(getApplicationContext());
        }
      } else if (extras.containsKey("lockscreen_ad")) {
        String packageName = extras.getString("lockscreen_ad");
        // The "lockscreen_ad" extra carries the Ad as JSON.
        Ad ad = App.getGson().fromJson(packageName, Ad.class);
        String deepLink = extras.getString("lockscreen_url");
        torvito.common.Ad.openAdLink(ProfileActivity.this, ad, deepLink, false);
        // Removed so the intent no longer carries the ad if it is processed again.
        intent.removeExtra("lockscreen_ad");
        intent.removeExtra("lockscreen_url");
      }

      // The first match wins here, so an intent carrying both "auto_video_page" and "tracking_url"
      // only opens the video screen.
      if (extras.containsKey("auto_video_page")) {
        Intent sIntent = new Intent(this, EmbedVideoActivity.class);
        sIntent.putExtra("is_featured", true);
        startActivity(sIntent);
        intent.removeExtra("auto_video_page");

      } else if (extras.containsKey("auto_redirect_page")) {
        Intent sIntent = new Intent(this, WebviewActivity.class);
        sIntent.putExtra("webview.type.page", "auto_redirect_page");
        sIntent.putExtra("is_featured",
            extras.containsKey("is_featured") && extras.getBoolean("is_featured"));
        startActivity(sIntent);
        intent.removeExtra("auto_redirect_page");

      } else if (extras.containsKey("profile.history")) {
        if (extras.getBoolean("profile.history", false)) {
          historyRequested = true;
        }

      } else if (extras.containsKey("profile.invite")) {
        if (extras.getBoolean("profile.invite", false)) {
          inviteRequested = true;
        }

      } else if (extras.containsKey("profile.redeem")) {
        if (extras.getBoolean("profile.redeem", false)) {
          redeemRequested = true;
        }

      } else if (extras.containsKey("package")) {
        String inputPackageName = extras.getString("package");
        if (inputPackageName != null) {
          PackageManager manager = getPackageManager();
          final Intent launchIntent = manager.getLaunchIntentForPackage(inputPackageName);
          try {
            startActivity(launchIntent);
            InstalledBackend.queueAppById(this, inputPackageName, SyncTable.STATUS_OPENED);
            intent.setAction("");
          } catch (NullPointerException exp) { //if package name is wrong
            if (getApplicationContext() != null) {
              String message = getApplicationContext().getString(R.string.package_not_found);
              Utils.showSnackbarInView(message, snackbarLayout);
            }
          }
        }

      } else if (extras.containsKey("app.usage.permission")) {
        if (extras.getBoolean("app.usage.permission")) {
          AppUsageStateManager.openUsageAccessSettings(getApplicationContext());
        }
        // Set whether or not the usage-access settings were opened.
        pendingPage = "history";

      } else if (extras.containsKey("tracking_url")) {
        // Uses the DelayHandler, which calls openWebviewFromExtras after 1000 ms. If the activity
        // is gone by then, nothing opens.
        ProfileActivity.DelayHandler handler = new ProfileActivity.DelayHandler(this, extras);
        Message message = handler.obtainMessage();
        message.what = 0;

        // open the page after a short delay
        handler.sendMessageDelayed(message, 1000);
      } else if (extras.containsKey("page") && extras.containsKey("other_url")) {
        String tab = extras.getString("page");
        if (tab != null && tab.equalsIgnoreCase("gigs")) {
          Intent sIntent = new Intent(this, GigsActivity.class);
          sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          String otherUrl = extras.getString("other_url");
          // A URL containing "tasks/" is passed on as filter_link alone. Any other URL is passed
          // as other_url, and the incoming filter_link is forwarded as well.
          if (otherUrl != null && otherUrl.contains("tasks/")) {
            String part = extras.getString("other_url");
            sIntent.putExtra("filter_link", part);
          } else {
            sIntent.putExtra("filter_link", extras.getString("filter_link"));
            sIntent.putExtra("other_url", extras.getString("other_url"));
          }
          // Removes the key from the activity's current intent, which can differ from the intent
          // passed in.
          getIntent().removeExtra("other_url");
          startActivity(sIntent);
          pendingPage = "offer";

        } else if (tab != null && tab.equalsIgnoreCase("luckyDraw")) {
          Intent sIntent = new Intent(this, LuckyDrawActivity.class);
          sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          sIntent.putExtra("other_url", extras.getString("other_url"));
          getIntent().removeExtra("other_url");
          startActivity(sIntent);
          pendingPage = "redeem";

        } else if (tab != null && tab.equalsIgnoreCase("redeem")) {
          Intent sIntent = new Intent(this, WebviewActivity.class);
          sIntent.putExtra("webview.type.page", "redeem.type.page");
          sIntent.putExtra("tracking_url", extras.getString("other_url"));

          startActivity(sIntent);
          pendingPage = "redeem";
        }
      } else if (extras.containsKey("other_url")) {
        // Reaching this branch means "tracking_url" is absent, so openWebviewFromExtras takes its
        // other_url path.
        openWebviewFromExtras(extras);
      } else if (extras.containsKey("page")) {
        pendingPage = extras.getString("page");
      }
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Any pause clears the first-launch flag, even without a back press.
    preferences.putBoolean("profile.first", false);

    // Pairs with startSync in onResume.
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override public void onDismissRequested() {
    finish();
  }

  @Override public void onResumeRequested() {
    invalidateOptionsMenu();
  }

  @Override public void onPermissionDestroy() {
    finish();
  }

  @Override protected void onResume() {
    super.onResume();

    resumed = true;
    CookieSyncManager.getInstance().startSync();

    // A non-empty "promotion" preference names the promotion type to show. Clearing it right after
    // the launch makes the page show once.
    if (!preferences.getString("promotion", "").isEmpty()) {
      Intent intent = new Intent(this, WebviewActivity.class);
      intent.putExtra("webview.type.page", "promotion_page");
      intent.putExtra("promotion_type", preferences.getString("promotion", ""));
      startActivity(intent);

      // use this preference to not show the page again
      preferences.putString("promotion", "");
    }
  }

  /**
   * Called from the back-press and updateLockscreen paths. It turns the setting off and stops the
   * lockscreen.
   */
  @Override public void onPermissionError() {
    if (preferences == null) {
      preferences = new SharedPreferencesUtil(this);
    }

    preferences.putBoolean("setting_enable_lockscreen", false);
    Locker.stopLockscreen(this);
  }

  @Override public void onPermissionSuccess() {
    if (preferences == null) {
      preferences = new SharedPreferencesUtil(this);
    }

    preferences.putBoolean("setting_enable_lockscreen", true);
  }

  private void registerInstalledReceiver() {
    // Registers only on API 26 and above. unregisterInstalledReceiver checks the same version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      installReceiver = new InstalledReceiver();
      final IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_PACKAGE_ADDED);
      filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
      filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
      filter.addDataScheme("package");
      registerReceiver(installReceiver, filter);
    }
  }

  private void unregisterInstalledReceiver() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (installReceiver != null) {
        unregisterReceiver(installReceiver);
      }
    }
  }

  /**
   * tracking_url takes precedence over other_url. For other_url, Config.spinEnabled chooses
   * between the spin page, which gets the URL as spin_url, and the generic page.
   */
  private void openWebviewFromExtras(final Bundle extras) {
    Intent sIntent = new Intent(this, WebviewActivity.class);
    if (extras.containsKey("tracking_url")) {
      String url = extras.getString("tracking_url");
      sIntent.putExtra("webview.type.page", "offer.page");
      sIntent.putExtra("tracking_url", url);
      getIntent().removeExtra("tracking_url");
    } else if (extras.containsKey("other_url")) {
      String url = extras.getString("other_url");
      if (Config.spinEnabled) {
        sIntent.putExtra("webview.type.page", "spin_page");
        sIntent.putExtra("spin_url", url);
      } else {
        sIntent.putExtra("webview.type.page", "other_page");
        sIntent.putExtra("other_url", url);
      }
    }
    startActivity(sIntent);
  }

  private boolean isInviteExpired() {
    if (preferences == null) {
      preferences = new SharedPreferencesUtil(getApplicationContext());
    }

    // five days after the last invite promotion
    Calendar calendar = Utils.toCalendar(preferences.getInt("pref_promotion_invite_timestamp", 0));
    // 432000 seconds is 5 × 24 × 3600, so the promotion counts as expired once now is past the
    // stored time plus five days.
    calendar.add(Calendar.SECOND, 432000);

    Calendar now = Calendar.getInstance();
    return now.after(calendar);
  }

  private void popFragmentBackStack() {
    // pop previous fragment
    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  /**
   * Configures the app-wide Locker from App on every call. When the lockscreen is available it
   * pushes the user, notice and config values and then settles the permission state; otherwise it
   * stops the lockscreen unless the activity is finishing.
   */
  public void updateLockscreen(int lockscreenMode, boolean isPriority, boolean isReward, boolean intercom, boolean syneVik) {
    Locker locker = App.getLocker();
    locker.enableLogger(false);
    locker.enableUploadHub(Config.isUploadHubEnabled());

    if (getApplicationContext() != null && Utils.isLockscreenAvailable(getApplicationContext())) {
      locker.allowPriority(isPriority);
      locker.setPriority(lockscreenMode);
      locker.setUserId(ProfileBackend.getUid());
      locker.setNotice(App.getGson().toJson(NoticeBackend.loadCachedUpdate()));
      locker.setUpgradeReward(isReward);
      locker.setUserAgent(Http.getUserAgent());
      locker.setGAId(Config.gaTrackingId);
      locker.setFanNativeId(Config.getFacebookPlacementId());
      locker.setEnableTorvito(true);
      locker.setDoubleCoinStarted(ProfileBackend.shouldShowDoubleBonus());
      locker.setIsIntercom(intercom);
      locker.setIsSynevik(syneVik);
      locker.setTestAutoRedirectPage(Config.testAutoRedirectPage);

      if (preferences == null) {
        preferences = new SharedPreferencesUtil(this);
      }
      boolean enabled = preferences.getBoolean("setting_enable_lockscreen", false);

      // The same test as in onBackPressed, minus the isFinishing check. Example: enabled, overlay
      // check false, so the first part is false and the second needs !enabled, which sends control
      // to the else branch.
      if ((Locker.checkDrawOverlayPermission(this) && Locker.checkDialogDuration(this, false)) ||
          (!enabled && Locker.checkDialogDuration(this, false))) {
        onPermissionError();
        // The dialog opens only when configured for start-up and while the activity is between
        // onResume and onPause.
        if (Config.permissionDialogOnStart && resumed) {
          Locker.openPermissionDialog(this, false);
        }
      } else {
        // With the setting on and the overlay check false, the setting is kept true and the
        // lockscreen is enabled.
        if (enabled && !Locker.checkDrawOverlayPermission(this)) {
          onPermissionSuccess();
          Locker.enableLockscreen(this);
        }
      }
    } else {
      if (!isFinishing()) {
        Locker.stopLockscreen(this);
      }
    }
  }
}
