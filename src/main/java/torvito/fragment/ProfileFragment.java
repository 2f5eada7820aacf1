/*
 * Drives the main profile screen: a tab pager of profile pages, a coin or gem counter in the
 * toolbar, and the chain of notice, profile and purchase checks that runs on startup. Work is
 * queued by name on a BackgroundWorker; executeTaskInBackground does the fetching and
 * onTaskCompleted applies each result to the views and to shared state such as profileResponse,
 * noticeResponse and the preferences. A notice fetch is queued on every resume and on a local
 * broadcast. A successful notice triggers the profile fetch unless a purchase check is pending,
 * and that check refetches the profile itself when it finishes. Logout is queued from a broadcast,
 * and a successful server logout clears local state and restarts at the login screen.
 */
package torvito.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import torvito.activity.EmbedVideoActivity;
import torvito.activity.GigsActivity;
import torvito.activity.LoginActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.SettingsActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.AdBackend;
import torvito.backend.Link;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DebugDialog;
import torvito.dialog.MooDialog;
import torvito.util.EmulatorUtil;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.torvito.TorvitoAdTrackingService;
import com.facebook.accountkit.AccountKit;
import com.fyber.Fyber;
import com.fyber.user.User;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.synevik.library.core.Callback;
import com.synevik.library.core.SyneVik;
import com.synevik.library.core.models.user.HCUser;
import com.moo.booster.thor.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.AdColonyRewardedVideo;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moo.locker.Locker;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as its own listener for the worker, update checks, ad tracking, tabs, dialogs, Facebook
 * token refresh and search, so all those callbacks arrive at this one instance and share its
 * fields.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks, Update.Listener, TorvitoAdTrackingService.Listener, TabLayout.OnTabSelectedListener, MooDialog.Listener, Facebook.AccessTokenListener, SearchView.OnQueryTextListener, View.OnFocusChangeListener {
    /**
     * Created in onAttach. Every fetch and server call below goes through it, and the backends are
     * looked up in its object store.
     */
    private BackgroundWorker backgroundWorker;
    private LoginBackend loginBackend;
    private ProfileBackend profileBackend;
    private AdBackend adBackend;
    private NoticeBackend noticeBackend;
    /**
     * Created in onCreate; several methods also create it on demand if it is still null when they
     * run.
     */
    private SharedPreferencesUtil prefs;
    private ImageView coinImageView;
    private ProgressBar coinProgressBar;
    private TextView profilePointView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout containerLayout;
    private TextView vipBadgeView;

    private ProfileAdapter profileAdapter;
    /**
     * Null until the first successful profile fetch. The background fetch assigns it before
     * onTaskCompleted assigns the same payload again.
     */
    private ProfileResponse profileResponse;
    /**
     * Starts from the cached notice loaded in onAttach, so ad SDK setup and logout can read its
     * values before the first network notice arrives.
     */
    private NoticeResponse noticeResponse;
    private String accessToken;
    /**
     * Last known coin count, mirrored in the stored_coin preference. A value of 0 means not yet
     * loaded, and it also skips the analytics diff.
     */
    private int storedCoin;

    private Handler uiHandler = new Handler();
    /**
     * Mirrors the INTERCOM_REGISTERED preference; it is set when the register task completes and
     * reset by logoutIntercom.
     */
    private boolean intercomRegistered = false;
    private boolean iapPending; // prevents iap being check multiple times
    /**
     * Guards the one-time tab and action bar setup that happens on the first successful notice.
     */
    private boolean noticeShown;
    /**
     * Set in onCreate and cleared once the first notice has picked the build's start tab, so later
     * notices keep the user's current tab.
     */
    private boolean firstResume;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private ProgressDialog logoutDialog, paymentDialog;
    /**
     * Push user id filled in asynchronously by setupOneSignal. It stays null until that callback
     * runs and is sent as it is to the support tools.
     */
    private String playerId;
    /**
     * Recreated on each resume and removed on pause, because removal needs the same instance that
     * was added.
     */
    private TabLayout.TabLayoutOnPageChangeListener tabPageListener;
    private Handler delayedHandler;
    private Runnable delayedTask;

    /**
     * True between onPause and onResume; while set, update prompts and the cashout dialog are held
     * back.
     */
    private boolean paused;
    private boolean sdksInitialized;

    /**
     * Hold a mandatory update prompt that onComplete deferred, so that onDismissed can show it
     * later with the same two flags.
     */
    private boolean updateMandatory, updateOptional, pendingUpdate;
    /**
     * Loaded from preferences by showCashoutDialog. While it is non-null, mandatory update prompts
     * are deferred, and a confirmed cashout shares this URL as the invite link.
     */
    private String cashbackUrl;
    /**
     * Set by the logout broadcast so that onResume skips all refresh work while the logout is in
     * flight.
     */
    private boolean loggedOut = false;

    /**
     * Registered in onAttach for the settings logout broadcast and unregistered in onDetach.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The signal is ignored once the fragment has lost its context.
            if (getContext() == null) {
                return;
            }

            // got logout signal, post task to logout
            loggedOut = true;
            backgroundWorker.replaceTask("login_backend.logout", null, ProfileFragment.this);
        }
    };

    /**
     * Refetches the notice on the force_refresh broadcast; the notice result in turn chains the
     * profile fetch.
     */
    BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            backgroundWorker.replaceTask("profile_backend.get_notice", null, ProfileFragment.this);
        }
    };

    /**
     * The worker's progress updates are not used by this screen.
     */
    @Override
    public void onProgress(int completed, int total, boolean includingPersistentTask) {
    }

    /**
     * Starts the rewarded-video SDKs that the current notice enables, at most once per fragment
     * instance. sdksInitialized is set even when neither SDK was enabled, so a later notice that
     * enables one has no effect here.
     */
    private void initAdSdks() {
        if (sdksInitialized || getActivity() == null) {
            return;
        }

        // MoPub starts only when the notice turns its video on, and once it is ready it is forced
        // to treat GDPR as applying.
        if (noticeResponse != null && noticeResponse.mopub_video != null && noticeResponse.mopub_video.enable) {
            List<String> mediatedNetworks = new ArrayList<>();
            mediatedNetworks.add(AdColonyRewardedVideo.class.getName());

            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(Config.oneSignalKey).build();
            MoPub.initializeSdk(getActivity(), sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    final PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                    if (manager != null) {
                        manager.forceGdprApplies();
                    }
                }
            });
        }

        // Fyber uses the profile uid as its user id, so it also waits for a loaded profile;
        // consent is set to true before the start call.
        if (profileResponse != null && noticeResponse != null && noticeResponse.fyber_video != null && noticeResponse.fyber_video.enable) {
            User.setGdprConsent(true, getContext());
            Fyber.with(Config.facebookSecret, getActivity())
                    .withUserId(String.valueOf(profileResponse.profile.uid))
                    .withSecurityToken(Config.apiKey)
                    .start();
        }

        sdksInitialized = true;
    }

    /**
     * Update check callback. If mandatory is set, no cashback dialog is loaded and the screen is
     * visible, the prompt appears at once. Otherwise pre and force are saved into updateMandatory
     * and updateOptional, and onDismissed replays them in the same argument order. Results that
     * are not mandatory are ignored here.
     */
    @Override
    public void onComplete(boolean mandatory, boolean pre, boolean force) {
        if (mandatory && cashbackUrl == null && !paused) {
            Update.showUpdatePrompt(getActivity(), noticeResponse, pre, force, this);
        } else if (mandatory){
            // postpone the update dialog until the dialog is dismissed
            updateMandatory = pre;
            updateOptional = force;
            pendingUpdate = true;
        }
    }

    /**
     * On dialog dismissal, clears the one-shot cashback URL preference and shows any update prompt
     * that onComplete deferred. pendingUpdate is cleared first so the prompt shows only once.
     */
    @Override
    public void onDismissed() {
        prefs.putString("cashback_url", null);
        if (pendingUpdate) {
            pendingUpdate = false;
            Update.showUpdatePrompt(getActivity(), noticeResponse, updateMandatory, updateOptional, this);
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach. onDismissRequested is forwarded
     * from onForceDismiss, and onResumeRequested is called at the end of a full onResume.
     */
    public interface Listener {
        void onDismissRequested();

        void onResumeRequested();
    }

    private Listener listener;

    /**
     * Claims the install reward once per install or update. The package's lastUpdateTime is
     * compared with the value saved in APP_INSTALLED_TIME, and any change queues the reward
     * request and saves the new time. For example, a stored 0 on first run or an older saved time
     * both trigger it, while a repeat call with the same time does nothing.
     */
    private void rewardInstallOnce() {
        if (getContext() == null) {
            return;
        }

        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }

        Long installedTime = prefs.getLong("APP_INSTALLED_TIME", 0L);
        PackageManager packageManager = getContext().getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(Utils.getPackageName(), PackageManager.GET_PERMISSIONS);
            // installedTime is a boxed Long and lastUpdateTime a primitive long, so the != unboxes
            // and compares the numbers, not references.
            if (installedTime == 0L || installedTime != packageInfo.lastUpdateTime) {
                backgroundWorker.replaceTask("task_isntalled_reward", null, this);
                prefs.putLong("APP_INSTALLED_TIME", packageInfo.lastUpdateTime);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field makes showPaymentDialog build a new dialog the next time it is needed.
     */
    private void dismissPaymentDialog() {
        if (paymentDialog != null) {
            paymentDialog.dismiss();
            paymentDialog = null;
        }
    }

    /**
     * Resets both the stored and the in-memory registration flags so that updateIntercomUser
     * registers again later. If the client throws, both flags stay unchanged.
     */
    private void logoutIntercom() {
        try {
            Intercom.client().logout();
            prefs.putBoolean("INTERCOM_REGISTERED", false);
            intercomRegistered = false;
        } catch (Exception e) {
        }

    }

    /**
     * Shows the one-shot cashout proof dialog from values saved in preferences. cashbackUrl is
     * read before the early return, so it reflects the preference even when no dialog appears. The
     * dialog needs an image URL and a visible, live activity. The name, coin and gem entries only
     * add text and are cleared once used, and the image entry is cleared after each show attempt
     * that gets past the early return.
     */
    private void showCashoutDialog() {
        String coin, gem, name;
        String imageUrl = prefs.getString("cashback_image", null);
        cashbackUrl = prefs.getString("cashback_url", null);
        name = prefs.getString("cashout_name", null);
        coin = prefs.getString("cashout_coins", null);
        gem = prefs.getString("cashout_gem", null);

        if (getActivity() == null || getActivity().isFinishing() || imageUrl == null || paused) {
            return;
        }

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("dialog_type", "dialog_cashout");
        dialogBundle.putString("cashout_image_url", imageUrl);
        // With a cashback URL present, the image is told to fill the dialog.
        dialogBundle.putBoolean("cashout_image_fill_parent", cashbackUrl != null);
        if (name != null) {
            String content = null;
            // Coins take priority over gems when both are saved; if neither is saved, the content
            // argument is null.
            if (coin != null) {
                content = coin + " " + ResourcesUtil.getString(R.string.coin);
            } else if (gem != null) {
                content = gem + " " + ResourcesUtil.getString(R.string.gem);
            }

            String formatted = ResourcesUtil.getString(R.string.cashout_dialog_content);
            // The third argument is the referral total: for example, referral_gem 5 times
            // referral_gem_steps 4 gives 20. lifetime_earned is the fourth argument.
            formatted = String.format(formatted, name, content, profileResponse.profile.referral_gem * profileResponse.profile.referral_gem_steps, profileResponse.profile.lifetime_earned);
            if (formatted != null) {
                dialogBundle.putString("dialog_content", formatted);
            }
            prefs.putString("cashout_name", null);
            prefs.putString("cashout_coins", null);
            prefs.putString("cashout_gem", null);
        }

        // Create and show the dialog.
        if (getFragmentManager() != null) {
            MooDialog newFragment = MooDialog.newInstance(this, dialogBundle);
            newFragment.show(getFragmentManager(), "cashout_proof_dialog");
        }
        prefs.putString("cashback_image", null);
    }

    /**
     * Reuses one non-cancelable spinner for purchase verification. It stays up until
     * dismissPaymentDialog runs when the IAP check completes.
     */
    private void showPaymentDialog() {
        if (paymentDialog == null) {
            paymentDialog = new ProgressDialog(getContext());
            paymentDialog.setIndeterminate(true);
            paymentDialog.setCancelable(false);
            paymentDialog.setMessage(ResourcesUtil.getString(R.string.payment_verify));
        }
        paymentDialog.show();
    }

    /**
     * Queues the support user update on the worker and, separately, asks for the unread message
     * count. A snackbar appears only for a positive count, and only while the activity still
     * exists.
     */
    private void registerSyneVik() {
        if (getActivity() == null) {
            return;
        }

        backgroundWorker.replaceTask("synevik.register", null, this);

        SyneVik.getUnreadMessagesCount(new Callback<Integer>() {
            @Override
            public void onSuccess(Integer unreadCount) {
                if (getActivity() != null && unreadCount > 0) {
                    Utils.showUnreadSnackbar(getActivity(), unreadCount);
                }
            }

            @Override
            public void onError(@NotNull String message) {
            }
        });
    }

    /**
     * Clears the local session in a fixed order: social logins, the cached profile, the push
     * subscription, the lockscreen and sync work, stored and web cookies, the support chat and the
     * preferences. It then starts the login screen as a fresh task.
     */
    private void performLogout() {
        Facebook.logOut();
        ProfileBackend.clearProfile();
        ProfileBackend.setLoggedIn(false);
        OneSignal.setSubscription(false);

        if (getActivity() != null) {
            Locker.stopLockscreen(getActivity());
            WorkManager.getInstance().cancelUniqueWork("sync_service");
        }

        Http.clearStoredCookies();
        logoutIntercom();

        // clear Facebook account kit instance;
        AccountKit.logOut();

        // clean preferences
        int watchedLeft = 40;

        // The remaining video allowance survives the preference wipe. It is 40 when no notice is
        // loaded; otherwise it is the stored count, falling back to the notice's video limit.
        if (noticeResponse != null) {
            watchedLeft = prefs.getInt("viedo_watched_left", noticeResponse.video.limit);
        }
        // clear wipes every key, so the saved allowance and login.first have to be written after
        // it.
        prefs.clear();
        prefs.putInt("viedo_watched_left", watchedLeft);
        prefs.putBoolean("login.first", false);

        Bundle bundle = new Bundle();
        // The login screen is started with fb_interstitial set to true.
        bundle.putBoolean("fb_interstitial", true);

        CookieManager cookieManager = CookieManager.getInstance();

        // removeAllCookies with a callback exists from API 21; older devices use the synchronous
        // removeAllCookie.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    // simply dismiss
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        Intent loginPage = new Intent(getContext(), LoginActivity.class);
        loginPage.putExtras(bundle);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, including this
        // fragment's host, before the login screen starts.
        loginPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginPage);
    }

    /**
     * Shows the formatted balance and reports coin changes to analytics. The text is set only once
     * the view pager exists. The analytics part always parses profile.coin with UK grouping, even
     * when it is called with the gem string, so "1,234" becomes 1234. A gain of 2500 over the
     * stored count logs a purchase of 2.5 USD, and a drop of 300 logs 300 spent credits. A stored
     * 0 skips both logs and just records the value, and a parse failure leaves everything
     * unchanged.
     */
    private void updateCoinDisplay(String formatCoin) {
        if (viewPager != null) {
            profilePointView.setText(formatCoin);
        }

        if (profileResponse == null || profileResponse.profile == null || profileResponse.profile.coin == null || getContext() == null) {
            return;
        }

        try {
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(getContext());
            }

            int coin = NumberFormat.getNumberInstance(Locale.UK).parse(profileResponse.profile.coin).intValue();
            // The persisted count is loaded only on first use within this instance.
            if (storedCoin == 0) {
                storedCoin = prefs.getInt("stored_coin", 0);
            }

            if (storedCoin != 0) {
                int diff = coin - storedCoin;
                if (diff > 0) {
                    Logger.logUrl("facebook analytics logPurchase");
                    Analytics.getAppEventsLogger().logPurchase(BigDecimal.valueOf((float) diff / 1000.0), Currency.getInstance("USD"));
                }

                diff = storedCoin - coin;
                if (diff > 0) {
                    Logger.logUrl("facebook analytics spent credit");
                    Analytics.getAppEventsLogger().logEvent("fb_mobile_spent_credits", diff);
                }
            }
            prefs.putInt("stored_coin", coin);
            storedCoin = coin;

        } catch (ParseException e) {

        }
    }

    /**
     * Reports the failed ad tracking with the member id (0 when there is no profile) and sets
     * RETRY_TRACKING, which onTorvitoComplete clears again.
     */
    @Override
    public void onTorvitoError(String message) {
        Analytics.sendErrorEvent("Referral", "tracking url", "member:" + (profileResponse != null ? profileResponse.profile.uid: 0) + ", error:" + message);
        prefs.putBoolean("RETRY_TRACKING", true);
    }

    @Override
    public void onTorvitoComplete(String memberId) {
        Logger.logUrl(memberId);
        prefs.putBoolean("RETRY_TRACKING", false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refreshed token arrives in onTokenRefreshed and is then sent with later profile
        // fetches.
        Facebook.refreshAccessToken(this);
    }

    /**
     * Sets up the worker and its backends before any task can be queued, loads the cached notice
     * and registers both local broadcast receivers, which onDetach unregisters.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }

        if (getActivity() != null) {
            backgroundWorker = new BackgroundWorker(getActivity());

            // Each backend is reused from the worker's object store when one is stored under its
            // key; otherwise a new one is created and stored there.
            if ((profileBackend = (ProfileBackend) backgroundWorker.getObject("profile_backend")) == null) {
                profileBackend = new ProfileBackend(getContext());
                backgroundWorker.putObject("profile_backend", profileBackend);
            }

            if ((adBackend = (AdBackend) backgroundWorker.getObject("profile_ad_backend")) == null) {
                adBackend = new AdBackend();
                backgroundWorker.putObject("profile_ad_backend", adBackend);
            }

            if ((noticeBackend = (NoticeBackend) backgroundWorker.getObject("profile_notice_backend")) == null) {
                noticeBackend = new NoticeBackend();
                backgroundWorker.putObject("profile_notice_backend", noticeBackend);
            }

            if ((loginBackend = (LoginBackend) backgroundWorker.getObject("profile_fragment_backend")) == null) {
                loginBackend = new LoginBackend();
                backgroundWorker.putObject("profile_fragment_backend", loginBackend);
            }
        }

        noticeResponse = NoticeBackend.loadCachedUpdate();

        if (getContext() != null){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(noticeReceiver, new IntentFilter("force_refresh"));
        }

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(logoutReceiver, new IntentFilter("setting_activit_logout"));
        }
    }

    /**
     * Tapping the coin image or the VIP badge opens the debug dialog; tapping the point count
     * opens the embedded video screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.coin || v.getId() == R.id.vip) {
            DebugDialog.newInstance(null).show(getChildFragmentManager(), "debug");
        } else if (v.getId() == R.id.profile_point) {
            startActivity(new Intent(getContext(), EmbedVideoActivity.class));
        }
    }

    /**
     * prefs is created here, so it is ready before onResume reads iap_pid. firstResume arms the
     * one-time choice of start tab.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu (true);
        Analytics.trackScreen(getActivity(), "ProfileFragment");

        if (getContext() != null) {
            prefs = new SharedPreferencesUtil(getContext());
        }

        firstResume = true;
        Logger.logUrl("getImei:" + Utils.getDeviceId());
    }

    /**
     * Called again on each invalidateOptionsMenu; clearing the menu first avoids duplicate items.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_profile, menu);

        final Drawable wrapDrawable = DrawableCompat.wrap(
                menu.findItem(R.id.menu_profile_settings).getIcon());

        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.text));
        menu.findItem(R.id.menu_profile_settings).setIcon(wrapDrawable);

        searchMenuItem = menu.findItem(R.id.search);
        // Search is visible only when Config.isShopBuild is set.
        searchMenuItem.setVisible(Config.isShopBuild);

        if (!Config.isShopBuild) {
            final Drawable wrapDrawable1 = DrawableCompat.wrap(
                    searchMenuItem.getIcon());
            DrawableCompat.setTint(wrapDrawable1, ContextCompat.getColor(getContext(), R.color.text));
            menu.findItem(R.id.search).setIcon(wrapDrawable);
        }
        if(searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView != null) {
                // The search text field is looked up by its appcompat id so its hint color can be
                // forced to opaque white.
                SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
                if(theTextArea!=null) {
                    theTextArea.setHintTextColor(0xffffffff);
                }
                searchView.setIconifiedByDefault(true);
                // This fragment handles query submission and focus changes; text changes return
                // false and are left to the default handling.
                searchView.setOnQueryTextListener(this);
                searchView.setOnQueryTextFocusChangeListener(this);
            }
        }
    }

    @Override
    public void onTokenRefreshed(String token) {
        accessToken = token;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_profile, viewGroup, false);

        containerLayout = root.findViewById(R.id.container);
        Toolbar profileToolbar = (Toolbar) root.findViewById(R.id.profile_toolbar);

        // The notice handler may later give this action bar a title and a help icon.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(profileToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(null);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        profilePointView = root.findViewById(R.id.profile_point);
        coinProgressBar = root.findViewById(R.id.profile_coin_progress_bar);
        // The spinner stays visible until a cached or fresh profile arrives.
        coinProgressBar.setVisibility(View.VISIBLE);

        coinImageView = root.findViewById(R.id.coin);
        vipBadgeView = root.findViewById(R.id.vip);
        coinImageView.setOnClickListener(this);
        vipBadgeView.setOnClickListener(this);
        profilePointView.setOnClickListener(this);

        ImageView profileBackground = (ImageView) root.findViewById(R.id.profile_bg);
        // When Config.isMoocashPartnerBuild is set, the background image is replaced by the
        // primary color.
        if (Config.isMoocashPartnerBuild) {
            profileBackground.setImageDrawable(null);
            profileBackground.setBackgroundColor(ResourcesUtil.getColor(R.color.primary));
        }

        return root;
    }

    /**
     * Removes the three backends from the worker store and clears pending runnables on both
     * handlers, including any delayed performLogout, so they don't fire after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        backgroundWorker.removeObject("profile_backend");
        backgroundWorker.removeObject("profile_ad_backend");
        backgroundWorker.removeObject("profile_notice_backend");

        listener = null;
        Update.reset();
        profileAdapter.clearFragments();

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (delayedHandler != null) {
            delayedHandler.removeCallbacks(delayedTask);
        }
    }

    /**
     * Unregisters the two receivers that onAttach registered, while a context is still available.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (noticeReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(noticeReceiver);
        }

        if (logoutReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(logoutReceiver);
        }
    }

    /**
     * On focus the search shows its hint; when focus is lost the action view collapses.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            searchView.setQueryHint(getString(R.string.search));
        } else {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    /**
     * Forwards a forced dismissal from a dialog to the host activity, if one is attached.
     */
    @Override
    public void onForceDismiss() {
        if (listener != null) {
            listener.onDismissRequested();
        }
    }

    /**
     * After the first notice, the home button shows a help icon, so home opens the FAQ page
     * instead of navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent contact = new Intent(getContext(), WebviewActivity.class);
                contact.putExtra("webview.type.page", "faq.page");
                startActivity(contact);

                return true;
            case R.id.menu_profile_settings:
                if (getContext() != null) {
                    startActivity(new Intent(getContext(), SettingsActivity.class));
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The listeners added in onResume are removed here so that each resume adds them only once.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (logoutDialog != null) {
            logoutDialog.cancel();
        }

        tabLayout.removeOnTabSelectedListener(this);
        viewPager.removeOnPageChangeListener(tabPageListener);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens the cashback web page with the query, collapses the search and moves the pager to page
     * 1.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        MenuItemCompat.collapseActionView(searchMenuItem);
        Intent cashbackPage = new Intent(getActivity(), WebviewActivity.class);
        cashbackPage.putExtra("webview.type.page", "cashback_page");
        cashbackPage.putExtra("query", query);
        startActivity(cashbackPage);

        if(viewPager!=null) {
            viewPager.setCurrentItem(1);
        }

        return true;
    }

    /**
     * Refreshes the screen on each resume unless a logout is running. It handles tab requests
     * flagged on ProfileActivity, queues the notice fetch, re-adds the tab listeners and, once the
     * host listener is known, starts a pending purchase check.
     */
    @Override
    public void onResume() {
        super.onResume();

        // prevent onResume be invoked when logout in progress
        if (loggedOut) {
            return;
        }

        paused = false;

        // Requests flagged on ProfileActivity each choose a fixed page: 0 for redeem, 2 for
        // history and 3 for invite. Only the first flag that is set is handled, and it is then
        // cleared.
        if (ProfileActivity.redeemRequested) {
            viewPager.setCurrentItem(0);
            ProfileActivity.redeemRequested = false;
        } else if (ProfileActivity.historyRequested) {
            viewPager.setCurrentItem(2);
            ProfileActivity.historyRequested = false;
        } else if (ProfileActivity.inviteRequested) {
            // The page at index 3 is cast to the invite tab and told to open its invite flow.
            viewPager.setCurrentItem(3);
            ((ProfileInviteTabFragment) profileAdapter.getItem(viewPager.getCurrentItem())).onInviteRequested();
            ProfileActivity.inviteRequested = false;
        }

        if(getActivity()!=null) {
            getActivity().invalidateOptionsMenu();
        }

        // Every resume refetches the notice, and the notice result chains the profile fetch.
        backgroundWorker.replaceTask("profile_backend.get_notice", null, this);
        tabLayout.addOnTabSelectedListener(this);
        // A new page listener is created each time because onPause removed the previous one.
        tabPageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tabPageListener);

        // the rest needs the activity listener
        if (listener == null) {
            return;
        }

        // check whether there is unverified sku, only do once at a time
        if (!prefs.getString("iap_pid", "").isEmpty() && !iapPending) {
            // iap_pid names a pending purchase. The flag is set before queueing so that another
            // resume doesn't queue a second check; the task_iap_verified result clears it.
            iapPending = true;
            backgroundWorker.replaceTask("task_iap_verified", null, this);
            showPaymentDialog();
        }

        listener.onResumeRequested();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Clears the chosen tab's badge and switches the toolbar counter. With Config.isMoojoyBuild,
     * the play and invite tabs show a gem image and the gem count. Other tabs show the VIP badge
     * for VIP users, or the profile's coin image otherwise, together with the coin count.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab != null) {
            int position = tab.getPosition();
            // Clearing the badge here may also record a hidden-until time through setTabBadge.
            setTabBadge(position, false, null);

            if (profileAdapter != null && (position == profileAdapter.getTabPosition("play") || position == profileAdapter.getTabPosition("invite")) && Config.isMoojoyBuild) {
                if (coinImageView == null || vipBadgeView == null) {
                    return;
                }

                coinImageView.setVisibility(View.VISIBLE);
                vipBadgeView.setVisibility(View.GONE);
                App.getPicasso().load(R.drawable.img_gem_display).into(coinImageView);

                if (profileResponse != null) {
                    updateCoinDisplay(profileResponse.profile.gems);
                }
            } else {
                if (coinImageView == null || vipBadgeView == null) {
                    return;
                }

                if (profileResponse != null && profileResponse.profile != null && profileResponse.profile.is_vip){
                    coinImageView.setVisibility(View.GONE);
                    vipBadgeView.setVisibility(View.VISIBLE);
                } else {
                    coinImageView.setVisibility(View.VISIBLE);
                    vipBadgeView.setVisibility(View.GONE);
                    if (profileResponse != null && profileResponse.profile != null) {
                        App.getPicasso().load(profileResponse.profile.coin_image).error(R.drawable.img_coin_completed).placeholder(R.drawable.img_coin_completed).into(coinImageView);
                    }
                }

                if (profileResponse != null && profileResponse.profile != null) {
                    updateCoinDisplay(profileResponse.profile.coin);
                }
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Performs the named task and returns its Result for onTaskCompleted. The two support-SDK
     * cases, an IAP check with no saved sku and any unknown name return null.
     */
    @Override
    public Result executeTaskInBackground(String taskName, Bundle extras) {
        switch (taskName) {
            case "profile_backend.get_item": {
                // When the cached profile is successful, a refresh is posted to the main thread:
                // tab selection runs again for a page other than the first, and the spinner hides
                // while the network fetch continues here.
                final ProfileResponse cacheProfileResponse = ProfileBackend.loadProfile();
                if (cacheProfileResponse != null && cacheProfileResponse.success) {
                    final Handler refreshCoinUIHandler = new Handler(Looper.getMainLooper());
                    refreshCoinUIHandler.post(() -> {
                        if (cacheProfileResponse.profile != null && viewPager != null) {
                            int i = viewPager.getCurrentItem();
                            if (i > 0) {
                                onTabSelected(tabLayout.getTabAt(i));
                            }

                            coinProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
                Result result = profileBackend.fetchProfile(extras);

                // update profile after getting new data
                if (result.isSuccess()) {
                    // Assigned here so that setupOneSignal and the tracking checks below can use
                    // the fresh profile before onTaskCompleted receives the same payload.
                    profileResponse = (ProfileResponse)result.getPayload();

                    if (profileResponse != null && profileResponse.success) {
                        setupOneSignal(profileResponse);

                        try {
                            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
                            int coins = numberFormat.parse(profileResponse.profile.coin).intValue();
                            int defaultCoins = numberFormat.parse(profileResponse.profile.default_referrer_coin).intValue();

                            // enable_referral is stored only the first time, while it reads -1;
                            // after that, the server value no longer changes it.
                            if (prefs.getInt("enable_referral", -1) < 0 && profileResponse.profile.enable_referral_sdk != null) {
                                prefs.putInt("enable_referral", profileResponse.profile.enable_referral_sdk);
                            }

                            // Tracking starts once the balance reaches the default referrer coin
                            // amount, for example 500 coins against a default of 500. The referral
                            // SDK is used only when the stored flag is 1.
                            if (coins >= defaultCoins && getContext() != null) {
                                Ad.startTrackingService(getContext(), prefs.getInt("enable_referral", -1) == 1);
                            }

                            // listen for ad tracking results
                            TorvitoAdTrackingService.setServiceListener(ProfileFragment.this);
                        } catch (ParseException e) {
                        }
                    }
                }
                return result;
            }
            // Registers the profile's name, email and uid with the support chat; onTaskCompleted
            // then records the registration in preferences.
            case "intercom.register": {
                UserAttributes attr = new UserAttributes.Builder()
                        .withName(profileResponse.profile.u_name)
                        .withEmail(profileResponse.profile.u_mail)
                        .build();
                Intercom.client().registerIdentifiedUser(new Registration().withUserId(String.valueOf(profileResponse.profile.uid)).withUserAttributes(attr));
                break;
            }
            // Sends the profile as custom data for the support user. A coin parse error only
            // leaves out the coins entry.
            case "synevik.register": {
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
                String profileLink = Config.useSecondaryHost ? "http://www.host-one.example/locker_admin/?ty=profile&mid=" : "http://www.host-two.example/locker_admin/?ty=profile&mid=";
                Profile profile = profileResponse.profile;
                Map<String, Object> customData = new HashMap<>();
                customData.put("package", Utils.getPackageName());

                try {
                    customData.put("coins", numberFormat.parse(profile.coin).intValue());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                customData.put("stats_clicks", profile.stats != null ? profile.stats.click : Integer.valueOf(0));
                customData.put("language", Utils.getLanguageCode());
                customData.put("gems", profile.gems);

                StringBuilder urlBuilder = new StringBuilder(profileLink);
                urlBuilder.append(profile.uid).append("&sid=").append(profile.sid);
                customData.put("profile", urlBuilder.toString());

                // An empty geo falls back to the device country code.
                customData.put("location", profile.geo.isEmpty() ? Utils.getCountryCode() : profile.geo);
                customData.put("impressions", profile.stats != null ? profile.stats.impression : "");
                customData.put("player_id", playerId);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // joined is in seconds, so it is multiplied by 1000 for Date; the 1000L literal
                // makes that multiplication a long one.
                Logger.logUrl(new Date(profile.joined * 1000L).toString());
                String time = sdf.format(new Date(profile.joined * 1000L));
                customData.put("register", time);

                StringBuilder nameBuilder = new StringBuilder();
                // Staff accounts get a [TEST] prefix on their support name.
                if (profile.is_staff) {
                    nameBuilder.append("[TEST]").append(" ");
                }
                nameBuilder.append(profileResponse.profile.u_name);

                SyneVik.updateUser(new HCUser.Builder()
                        .withUserId(String.valueOf(profileResponse.profile.uid))
                        .withName(nameBuilder.toString())
                        .withEmail(profileResponse.profile.u_mail)
                        .withCustomData(customData)
                        .build());
                break;
            }
            case "profile_backend.get_notice": {
                return noticeBackend.fetchUpdateNotice();
            }
            case "profile_backend.get_all_ads": {
                return adBackend.fetchAllAds();
            }
            case "login_backend.logout": {
                return loginBackend.logout();
            }
            case "task_iap_verified": {
                // iap_pid holds a preference key, and the value stored under that key is what gets
                // fetched. An empty value breaks out of the switch and returns null.
                String sku = prefs.getString(prefs.getString("iap_pid", ""), "");
                if (!sku.isEmpty()) {
                    return profileBackend.fetchFromUrl(sku);
                }
                break;
            }
            // The op uses upgrade when Config.isAltDomain is set and update otherwise.
            case "task_isntalled_reward":
                String flag = Config.isAltDomain ? "upgrade" : "update";
                return profileBackend.requestUrl(Link.baseUrl + "view=json&op=install&ty=" + flag);
        }

        return null;
    }

    /**
     * Confirming the cashout dialog shares the invite from the cached profile, using the loaded
     * cashback URL as the invite link when there is one. Sharing needs both an invite code and
     * charge credits.
     */
    @Override
    public void onConfirmed(String tag) {
        switch (tag) {
            case "dialog_cashout":
                ProfileResponse pres = ProfileBackend.loadProfile();
                if (pres != null && pres.profile.invite_code != null && pres.profile.charge_credits != null) {
                    if (cashbackUrl != null) {
                        pres.profile.invite_url = cashbackUrl;
                    }
                    Utils.shareInvite(getContext(), pres);
                }
                break;
        }
    }

    /**
     * Subscribes to push and tags the user with the package and the member id. The police flag is
     * tagged, and any lite tag removed, only when a notice is loaded. playerId is filled in later
     * by the ids callback, so it may still be null when support data is built.
     */
    private void setupOneSignal(ProfileResponse profileResponse) {
        OneSignal.setSubscription(true);

        if (noticeResponse != null) {
            OneSignal.sendTag("is_police", String.valueOf(noticeResponse.is_police));
            OneSignal.getTags(tags -> {
                if (tags.has("lite")){
                    OneSignal.deleteTag("lite");
                }
            });
        }
        
        OneSignal.sendTag("app_id", Utils.getPackageName());
        OneSignal.sendTag("member_id", profileResponse.profile.uid + "");

        OneSignal.idsAvailable((userId, registrationId) -> {
            Logger.logMessage("User:" + userId);
            playerId = userId;
        });
    }

    /**
     * Applies each finished task to the screen, and success paths chain further work. A notice
     * queues the profile fetch. A profile starts the SDKs, support identities, the install reward,
     * pending page routing and tab refreshes. A finished IAP check refetches the profile.
     */
    @Override
    public void onTaskCompleted(String taskName, Result result) {
        switch(taskName) {
            case "intercom.register": {
                if (prefs != null) {
                    prefs.putBoolean("INTERCOM_REGISTERED", true);
                    intercomRegistered = true;
                }
                break;
            }

            case "profile_backend.get_item": {
                if (result.isSuccess()) {
                    // The labeled block lets a null payload skip straight to hiding the spinner.
                    jsonProcess: {
                        profileResponse = (ProfileResponse) result.getPayload();
                        if (profileResponse == null) {
                            break jsonProcess;
                        }

                        if (profileResponse.success) {
                            initAdSdks();
                            final Profile profile = profileResponse.profile;

                            // overwrite Intercom identity
                            if (profile.intercom) {
                                updateIntercomUser(profile);
                            } else {
                                logoutIntercom();
                            }

                            if (profileResponse.profile.synevik) {
                                registerSyneVik();
                            }

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((ProfileActivity) getActivity()).updateLockscreen(noticeResponse.lockscreen_app_priority, noticeResponse.allow_lockscreen_app_priority, profile.upgrade_reward, profile.intercom, profile.synevik);
                            }

                            // request an install reward after an install or update
                            rewardInstallOnce();

                            // VIP users see the badge on the redeem, community or earn pages, or
                            // on every page when Config.isMoojoyBuild is off; everyone else sees
                            // the coin image.
                            if (profileAdapter != null  && profileResponse.profile.is_vip && (viewPager.getCurrentItem() == profileAdapter.getTabPosition("redeem") || viewPager.getCurrentItem() == profileAdapter.getTabPosition("community") || viewPager.getCurrentItem() == profileAdapter.getTabPosition("earn") || !Config.isMoojoyBuild)) {
                                vipBadgeView.setVisibility(View.VISIBLE);
                                coinImageView.setVisibility(View.GONE);
                            } else {
                                App.getPicasso().load(profileResponse.profile.coin_image).error(R.drawable.img_coin_completed).placeholder(R.drawable.img_coin_completed).into(coinImageView);
                                coinImageView.setVisibility(View.VISIBLE);
                                vipBadgeView.setVisibility(View.GONE);
                            }

                            showCashoutDialog();

                            // Child pages that are already instantiated reload now that the
                            // profile is known, each through its own refresh method.
                            if (profileAdapter != null) {
                                SparseArray<Fragment> array = profileAdapter.getInstantiatedFragments();
                                int count = array.size();
                                for (int i = 0; i < count; i++) {
                                    Object fragment = array.valueAt(i);
                                    if (fragment instanceof ExtendWebViewFragment) {
                                        ((ExtendWebViewFragment) fragment).loadPageIfNeeded();
                                    } else if (fragment instanceof ProfileOfferTabFragment) {
                                        ((ProfileOfferTabFragment) fragment).refreshContent(getActivity());
                                    } else if (fragment instanceof ProfileHistoryTabFragment) {
                                        ((ProfileHistoryTabFragment) fragment).loadHistory();
                                    }
                                }
                            }

                            // A page requested from outside is opened once and then cleared. Some
                            // targets switch tab before starting their own activity, and unknown
                            // names are simply cleared.
                            final String mid = String.valueOf(profileResponse.profile.uid);
                            if (ProfileActivity.pendingPage != null && !ProfileActivity.pendingPage.isEmpty()) {
                                switch (ProfileActivity.pendingPage) {
                                    case "redeem":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("redeem"));
                                        break;
                                    case "gigs": {
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("offer"));
                                        Intent gigPage = new Intent(getContext(), GigsActivity.class);
                                        gigPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(gigPage);
                                        break;
                                    }
                                    case "luckyDraw": {
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("redeem"));
                                        Intent drawPage = new Intent(getContext(), LuckyDrawActivity.class);
                                        drawPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(drawPage);
                                        break;
                                    }
                                    case "offer":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("offer"));
                                        break;
                                    case "history":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("history"));
                                        break;
                                    case "invite":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("invite"));
                                        break;
                                    case "community":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("community"));
                                        break;
                                    case "faq": {
                                        Intent contact = new Intent(getContext(), WebviewActivity.class);
                                        contact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        contact.putExtra("webview.type.page", "faq.page");
                                        startActivity(contact);
                                        break;
                                    }
                                    case "contact":
                                        Utils.openSupportChat(getContext());
                                        break;
                                    case "pollfish":
                                        Ad.showPollfish(getActivity(), mid);
                                        break;
                                    case "adscendmedia":
                                        Ad.openOffers(getActivity(), mid);
                                        break;
                                    case "peanutlabs":
                                        Ad.openPeanutLabs(getActivity(), mid);
                                        break;
                                    case "video":
                                        viewPager.setCurrentItem(profileAdapter.getTabPosition("offer"));
                                        startActivity(new Intent(getContext(), PassiveVideoActivity.class));
                                        break;
                                }

                                ProfileActivity.pendingPage = null;
                            }

                            //To load CoinIcon image on coinImage
                            onTabSelected(tabLayout.getTabAt(viewPager.getCurrentItem()));

                            // A shutdown notice shows the shutdown dialog only after all of the
                            // profile work above has run.
                            if (noticeResponse != null && noticeResponse.shutdown && getActivity() != null) {
                                Utils.showShutdownDialog(getActivity(), false);
                                return;
                            }
                        } else {
                            // A profile response with success false shows its message, and
                            // performLogout then runs after 5 seconds unless onDestroy clears the
                            // handler first.
                            Snackbar snackbar = Snackbar.make(containerLayout, profileResponse.getMessage(), Snackbar.LENGTH_INDEFINITE);
                            snackbar.show();

                            uiHandler.postDelayed(() -> performLogout(), 5000);
                        }
                    }
                } else {
                    // A failed fetch offers a retry action that queues the same task again.
                    if (getContext() != null) {
                        Snackbar.make(containerLayout, result.getMessage(), Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, view -> backgroundWorker.replaceTask("profile_backend.get_item", null, ProfileFragment.this))
                                .show();
                    }
                }
                // Except for the shutdown return above, the spinner is hidden whatever the outcome
                // of the profile task.
                coinProgressBar.setVisibility(View.GONE);
                break;
            }

            case "login_backend.logout": {
                // After a successful server logout, the local session is cleared 3 seconds later.
                if (result.isSuccess()) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performLogout();
                        }
                    }, 3000);
                } else {
                    // In this branch isSuccess is false, so the error text is shown and the
                    // logged-in flag is set back to true.
                    if (logoutDialog != null && logoutDialog.isShowing()) {
                        logoutDialog.dismiss();
                        logoutDialog = null;
                    }

                    Utils.showSnackbarInView(ResourcesUtil.getString(result.isSuccess() ? R.string.logout_success : R.string.logout_error), containerLayout);
                    ProfileBackend.setLoggedIn(!result.isSuccess());
                }
                break;
            }

            // Notice handling stops early on an emulator, or at the first listed package found
            // installed; in those cases no update check or profile fetch follows.
            case "profile_backend.get_notice": if (result.isSuccess()) {
                noticeResponse = (NoticeResponse) result.getPayload();

                if (noticeResponse != null) {
                    if (EmulatorUtil.isEmulator()) {
                        showEmulatorWarning(noticeResponse);
                        return;
                    }

                    if (noticeResponse.uninstall != null) {
                        for (String packageName : noticeResponse.uninstall) {
                            if (Utils.isPackageInstalled(packageName)) {
                                // show uninstall dialog
                                Update.showUninstallDialog(getContext(), packageName);
                                return;
                            }
                        }
                    }

                    Update.checkUpdate(getContext(), noticeResponse, this);

                    // While a purchase check is pending, the profile fetch is left to that task's
                    // completion.
                    if (ProfileBackend.isLoggedIn() && !iapPending) {
                        fetchProfileItem();
                    }

                    // Tabs and the action bar are set up only for the first notice of this
                    // instance.
                    if (!noticeShown) {
                        noticeShown = true;

                        // update title
                        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
                        // Unless the notice sets is_police, the home button becomes a tinted help
                        // icon, which onOptionsItemSelected maps to the FAQ page.
                        if (!noticeResponse.is_police && parentActivity != null && !parentActivity.isFinishing()) {
                            ActionBar actionBar = parentActivity.getSupportActionBar();
                            if (actionBar != null) {
                                actionBar.setTitle(null);
                                Drawable wrapDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_help, null));
                                DrawableCompat.setTint(wrapDrawable, ResourcesUtil.getColor(R.color.text));
                                actionBar.setHomeAsUpIndicator(wrapDrawable);

                                actionBar.setDisplayShowTitleEnabled(true);
                                actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                            parentActivity.invalidateOptionsMenu();
                        }

                        profileAdapter.addTabs(getContext());

                        // Tab views exist only after layout, so equal weights and custom tab views
                        // are applied in a posted runnable.
                        tabLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

                                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                    View tabView = slidingTabStrip.getChildAt(i);

                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                                    layoutParams.weight = 1;
                                    tabView.setLayoutParams(layoutParams);

                                    if (getContext() != null) {
                                        profileAdapter.setCustomTabView(tabLayout.getTabAt(i), getContext());
                                    }
                                }
                            }
                        });

                        // The start tab depends on the build flags, checked in the order Moojoy,
                        // shop, draws, offer; with none of them set, the pager keeps its current
                        // page.
                        if (firstResume) {
                            firstResume = false;

                            if (Config.isMoojoyBuild) {
                                viewPager.setCurrentItem(profileAdapter.getTabPosition("play"));
                                App.getPicasso().load(R.drawable.img_gem_display).into(coinImageView);
                            } else if (Config.isShopBuild) {
                                viewPager.setCurrentItem(profileAdapter.getTabPosition("shop"));
                            } else if(Config.isDrawsBuild) {
                                viewPager.setCurrentItem(profileAdapter.getTabPosition("draws"));
                            } else if (Config.isOfferBuild) {
                                viewPager.setCurrentItem(profileAdapter.getTabPosition("offer"));
                            }
                        }
                    }
                }
            } else if (getContext() != null) {
                // A failed notice fetch offers a retry that queues the notice task again.
                Snackbar.make(containerLayout, result.getMessage(), Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backgroundWorker.replaceTask("profile_backend.get_notice", null, ProfileFragment.this);
                    }
                }).show();
            }
                break;

            // Runs after the verify task even when it returned null. On success the sku entry and
            // its pointer are removed; in every case the profile is refetched if logged in,
            // iapPending is cleared and the payment dialog closes.
            case "task_iap_verified":

                if (result != null && result.isSuccess()) {
                    prefs.remove(prefs.getString("iap_pid", ""));
                    prefs.remove("iap_pid");

                    Response response = (Response) result.getPayload();
                    if (response != null && response.success) {
                        Utils.showSnackbar(ResourcesUtil.getString(R.string.payment_success), getActivity());
                    }
                }

                if (ProfileBackend.isLoggedIn()) {
                    fetchProfileItem();
                }

                iapPending = false;
                dismissPaymentDialog();
                break;
        }
    }

    /**
     * A null bundle becomes an empty one, so instances made here always have arguments.
     */
    public static ProfileFragment newInstance(Bundle extras) {
        ProfileFragment fragment = new ProfileFragment();

        if (extras == null) {
            extras = new Bundle();
        }

        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Shows a warning that cannot be cancelled; pressing OK closes the activity unless the notice
     * allows emulators.
     */
    private void showEmulatorWarning(final NoticeResponse notice) {
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(String.format(ResourcesUtil.getString(R.string.sorry), Utils.getAppName()))
                .setMessage(ResourcesUtil.getString(R.string.emulator_dialog_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!notice.allow_emulator && getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Pushes profile attributes to the support chat and queues the registration first if it has
     * not been recorded.
     */
    private void updateIntercomUser(Profile profile) {
        if (getContext() == null) {
            return;
        }

        if (prefs != null) {
            intercomRegistered = prefs.getBoolean("INTERCOM_REGISTERED", false);
        }

        // Registration is queued only when neither the preference nor this instance has recorded
        // it.
        if (!intercomRegistered) {
            backgroundWorker.replaceTask("intercom.register", null, this);
        }

        // A coin parse error skips the whole attribute update.
        try {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
            String profileLink = Config.useSecondaryHost ? "http://www.host-one.example/locker_admin/?ty=profile&mid=" : "http://www.host-two.example/locker_admin/?ty=profile&mid=";

            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withCustomAttribute("package", Utils.getPackageName())
                    .withCustomAttribute("coins", numberFormat.parse(profile.coin).intValue())
                    .withCustomAttribute("language", Utils.getLanguageCode())
                    .withCustomAttribute("gems", profile.gems)
                    .withCustomAttribute("profile", profileLink + profile.uid + "&sid=" + profile.sid)
                    .withCustomAttribute("location", profile.geo.isEmpty() ? Utils.getCountryCode() : profile.geo)
                    .withCustomAttribute("impressions", profile.stats != null ? profile.stats.impression : "")
                    .withCustomAttribute("clicks", profile.stats != null ? profile.stats.click : "")
                    .withCustomAttribute("register_at", profile.joined)
                    .withCustomAttribute("player_id", playerId)
                    .withEmail(profile.u_mail)
                    .build();

            Intercom.client().updateUser(userAttributes);
        } catch (ParseException e) {

        }
    }

    /**
     * Binds the pager and the tabs; the adapter stays empty until the first notice calls addTabs.
     * Up to three offscreen pages on each side stay instantiated for the refresh loop in
     * onTaskCompleted.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.viewpager);
        profileAdapter = new ProfileAdapter(getChildFragmentManager());
        viewPager.setAdapter(profileAdapter);

        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Queues the profile fetch, adding the Facebook token when one has been refreshed. It does
     * nothing before onAttach has created the worker.
     */
    public void fetchProfileItem() {
        if (backgroundWorker != null) {
            Bundle extras = new Bundle();
            if (accessToken != null && !accessToken.isEmpty()) {
                extras.putString("fb_access_token", accessToken);
            }

            backgroundWorker.replaceTask("profile_backend.get_item", extras, this);
        }
    }

    /**
     * Only sets or clears the badge on the tab with this name; the pager page stays where it is.
     */
    public void selectTabByName(String name, boolean showBadge, String tag) {
        setTabBadge(profileAdapter.getTabPosition(name), showBadge, tag);
    }

    /**
     * Shows a tab's badge and stores the tag, or hides a visible tagged badge and records when it
     * may show again. Tabs without a custom view or a badge view are ignored.
     */
    private void setTabBadge(int position, boolean showBadge, String tag) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && tab.getCustomView() != null) {
            View view = tab.getCustomView().findViewById(R.id.badgeCotainer);
            if (view != null) {
                if (showBadge) {
                    view.setVisibility(View.VISIBLE);
                    view.setTag(tag);
                } else {
                    if (view.getVisibility() == View.VISIBLE && view.getTag() != null) {
                        view.setVisibility(View.GONE);

                        // hide the badge until the next Tuesday 10:00
                        Calendar nextWeek = Utils.toCalendar(Utils.getCurrentTimeSeconds());
                        // Walks forward one day at a time until Tuesday; for example, from Monday
                        // 15:00 it lands on Tuesday 15:00, which is then set to 10:00.
                        while (nextWeek.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                            nextWeek.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        nextWeek.set(Calendar.HOUR_OF_DAY, 10);
                        nextWeek.set(Calendar.MINUTE, 0);
                        nextWeek.set(Calendar.SECOND, 0);

                        // Only when today is already Tuesday after 10:00, for example Tuesday
                        // 11:00, is the target pushed a week ahead.
                        if (nextWeek.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && Utils.toCalendar(Utils.getCurrentTimeSeconds()).after(nextWeek)) {
                            nextWeek.add(Calendar.DAY_OF_MONTH, 7);
                        }

                        Long timestamp = nextWeek.getTimeInMillis();

                        if (prefs == null && getContext() != null) {
                            prefs = new SharedPreferencesUtil(getContext());
                        }
                        // The tag stored when the badge was shown is the preference key, and the
                        // value is the hide-until time in milliseconds.
                        prefs.putLong((String) view.getTag(), timestamp);
                    }
                }
            }
        }
    }
}
