/*
 * Runs the onboarding slides, the startup permission flow and the login and registration screens,
 * and sends every backend call through a BackgroundWorker under string task keys.
 * executeTaskInBackground maps each key to a backend call, and onTaskCompleted branches on the
 * same key to update the screen, chain follow-up tasks or move to ProfileActivity. When no profile
 * is logged in, onCreate first fetches a notice with pendingNotice set, which makes onStart and
 * onResume do nothing. setupViews then runs when that fetch completes, clears the flag and calls
 * onStart and onResume by hand. Login state is carried between steps in the shared userInfo bundle
 * and invitationCode field, which the Facebook callback, the phone verification result, the
 * referral receiver and the dialogs all write.
 */
package torvito.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import torvito.adapter.BoardingAdapter;
import torvito.animation.LoginPageTransformer;
import torvito.backend.Link;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Response;
import torvito.common.Facebook;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.fragment.WelcomeFragment;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;
import torvito.view.CirclePageIndicator;

import com.facebook.accountkit.AccountKit;
import com.moo.booster.thor.R;
import com.onesignal.OneSignal;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import io.intercom.android.sdk.Intercom;

public class LoginActivity extends AppCompatActivity implements WelcomeFragment.Listener,
        BackgroundWorker.Callbacks, Facebook.Listener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        ViewPager.OnPageChangeListener {

    /**
     * Checked both before showing the explanation dialog and before the system request, which uses
     * request code 1000.
     */
    private static String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Package-visible so AccountKitLoginCallback can queue the login task on the same worker.
     */
    BackgroundWorker backgroundWorker;
    /**
     * Identity fields for the current login attempt ("from", "name", "phone_number", optional
     * "email", "id", "access_token"). Later the email dialog and registerUser add "email" and
     * "invitation_code" to the same bundle before reusing it for registration.
     */
    Bundle userInfo;
    private ProgressDialog progressDialog;
    private LoginBackend loginBackend;
    private SharedPreferencesUtil prefs;
    private AlertDialog permissionDialog;
    private BroadcastReceiver referralReceiver;
    private View loginButton;
    private ViewPager viewPager;
    private BoardingAdapter boardingAdapter;
    private Handler handler;
    private ImageView guideImage;
    private AlertDialog denyDialog;
    private NoticeBackend noticeBackend;
    private NoticeResponse notice;
    /**
     * Set by the referral broadcast or the invite dialog, cleared when the backend rejects the
     * code, and copied into the registration bundle when non-empty.
     */
    private String invitationCode;
    /**
     * Once an invite is verified, startSlideshow no longer starts the automatic slides.
     */
    private boolean inviteVerified;
    /**
     * Loaded from "login.first" in setupViews. startSlideshow resets it to false, so the slideshow
     * starts at most once per setupViews even though continueStartup runs on every onStart.
     */
    private boolean firstLogin;
    private boolean profileLoggedIn;
    private boolean tutorialShown;
    /**
     * True between onCreate queuing the notice fetch and setupViews running. While it is set,
     * onStart and onResume skip their work, because the views and prefs do not exist yet.
     */
    private boolean pendingNotice;
    /**
     * Previous pager scroll state, kept so onPageScrollStateChanged can tell a user drag from a
     * programmatic page change.
     */
    private int scrollState;

    /**
     * Index of the next slide to show. It is never reset, so once it passes the last page the
     * slideshow cannot restart in this instance.
     */
    private int currentSlide = 0;


    /**
     * Shows the current slide, then reposts itself 5 seconds later. With 5 pages it shows pages 0
     * to 4, and on the sixth run currentSlide is 5, the check fails and nothing is reposted.
     */
    Runnable slideshowRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentSlide <= (boardingAdapter.getCount() - 1)) {
                viewPager.setCurrentItem(currentSlide, true);
                handler.postDelayed(this, 5000);
                currentSlide++;
            }
        }
    };

    /**
     * On Android M and later the explanation dialog appears only when a permission is missing. On
     * older versions it appears only while "login.first" is still true, which showPermissionDialog
     * sets to false. Otherwise startup continues directly.
     */
    private void checkStartupPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Utils.hasPermissions(requiredPermissions)) {
                showPermissionDialog();
                return;
            }
        }
        else if (prefs.getBoolean("login.first", true)) {
            showPermissionDialog();
            return;
        }

        continueStartup();
    }

    /**
     * Nulling the field makes the next showProgress build a new dialog instead of reshowing a
     * dismissed one.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * When permissions are missing it starts the system request and returns. The answer arrives in
     * onRequestPermissionsResult with code 1000, which calls this method again. The location check
     * is queued only when the security status is not "vpn" and the alternate domain is off.
     */
    private void continueStartup() {
        if (!Utils.hasPermissions(requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1000);
            return;
        }


        if (!Utils.getSecurityStatus().equals("vpn") && !Config.isAltDomain){
            backgroundWorker.replaceTask("login_backend.check.location", null, this);
        }

        startSlideshow();
    }

    private void showVersion() {
        TextView versionText = (TextView) findViewById(R.id.version);
        String version = Utils.getVersionNameAndCode();
        versionText.setText(version);
    }

    private void setupViews() {
        setContentView(R.layout.activity_boarding);
        getWindow().setBackgroundDrawable(null);

        // The WebView is created only to read the platform's default user agent string into
        // Http.userAgent.
        WebView webView = new WebView(getApplicationContext());
        WebSettings webSettings = webView.getSettings();
        Http.userAgent = webSettings.getUserAgentString();

        View container = findViewById(R.id.container);

        loginButton = findViewById(R.id.redirect_login_button);
        guideImage = (ImageView) findViewById(R.id.guide_image);

        viewPager = (ViewPager) findViewById(R.id.onboarding_view_pager);
        LoginPageTransformer transformer = new LoginPageTransformer(container);
        viewPager.setPageTransformer(false, transformer);


        // Keeps pages up to four positions on either side of the current one attached.
        viewPager.setOffscreenPageLimit(4);

        FragmentManager fragmentManager = getSupportFragmentManager();

        boardingAdapter = new BoardingAdapter(fragmentManager);

        viewPager.setAdapter(boardingAdapter);
        viewPager.addOnPageChangeListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.green));
        }

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        if (indicator != null) {
            indicator.setViewPager(viewPager);
        }

        prefs = new SharedPreferencesUtil(this);

        // A returning user (pref already false) is placed straight on page 4, the page the
        // redirect login button also jumps to.
        firstLogin = prefs.getBoolean("login.first", true);

        if (!firstLogin) {
            viewPager.setCurrentItem(4);
        }

        profileLoggedIn = ProfileBackend.isLoggedIn();

        // This branch runs when setupViews is called from the completion of the notice fetch. A
        // null notice (failed fetch) or a police notice applies page 2's status bar colour and
        // hides the indicator and the login button. onPageSelected only recolours; it does not
        // move the pager.
        if (pendingNotice) {
            NoticeResponse notice = this.notice;

            if (notice == null || notice.is_police) {
                onPageSelected(2);
                if (indicator != null) {
                    indicator.setVisibility(View.INVISIBLE);
                }

                transformer.hideLoginButton();
            }


            hideProgress();

            // pendingNotice must be cleared before the manual onStart and onResume calls, or both
            // would return without doing anything. The calls are needed because the real lifecycle
            // callbacks already ran while the flag was set.
            pendingNotice = false;

            onStart();
            onResume();
        }

        showVersion();
    }

    /**
     * Builds the non-cancelable spinner lazily and reuses it on later calls until hideProgress
     * discards it.
     */
    final void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_loading));
        }
        progressDialog.show();
    }

    private void showPermissionDialog() {
        // Does nothing while either the permission dialog or the deny dialog is showing, so
        // repeated onStart calls do not stack dialogs.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            if (denyDialog == null || !denyDialog.isShowing()) {
                // The leading space separates the link from the preceding text. The span starts at
                // index 1 so the space is not clickable. replace turns every capital "U" in the
                // string into lowercase.
                String contactUs = " " + ResourcesUtil.getString(R.string.contact_us).replace("U", "u");
                SpannableString contactUsSpan = new SpannableString(contactUs);
                contactUsSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Utils.openFacebook(LoginActivity.this);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, 1, contactUs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                permissionDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                        .setTitle(String.format(ResourcesUtil.getString(R.string.permission_dialog_title), ResourcesUtil.getString(R.string.app_name)))
                        .setCancelable(false)
                        .setMessage(ResourcesUtil.getText(R.string.permission_dialog_content))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Pressing OK runs continueStartup, which issues the actual system
                                // permission request.
                                continueStartup();
                            }
                        })
                        .setNegativeButton(R.string.privacy_policy, null).create();

                permissionDialog.show();

                // The listener is attached after show() because the button exists only once the
                // dialog is shown. Setting a View listener directly also stops the button from
                // dismissing the dialog, so the dialog stays open after the privacy policy is
                // opened.
                permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.openPrivacyPolicy();
                    }
                });

                final TextView message = (TextView) permissionDialog.findViewById(android.R.id.message);

                if (message != null) {

                    if (Config.showExtraPermissionNote) {
                        message.append(ResourcesUtil.getString(R.string.permission_moojoy));
                    }

                    message.append(contactUsSpan);

                    // LinkMovementMethod is required for the ClickableSpan to receive taps inside
                    // the message TextView.
                    message.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

                    message.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                }

                // Marks first launch as done, which stops checkStartupPermissions on pre-M devices
                // from showing this dialog again.
                if (prefs != null) {
                    prefs.putBoolean("login.first", false);
                }
            }
        }
    }


    /**
     * Called from task 5 after a successful notice fetch. It subscribes the device to push
     * notifications and tags it with the notice's police flag when a notice exists.
     */
    private void initOneSignal() {
        OneSignal.setSubscription(true);

        if (notice != null) {
            OneSignal.sendTag("is_police", String.valueOf(notice.is_police));
        }

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                Logger.logMessage("playerid:"+playerId);
            }
        });
    }

    private void startSlideshow() {
        // Requires a first login with no verified invite, and clears firstLogin immediately so a
        // later continueStartup cannot post a second copy of the runnable.
        if (firstLogin && !inviteVerified) {
            firstLogin = false;
            handler = new Handler();
            handler.post(slideshowRunnable);
        }
    }

    private void stopSlideshow() {
        if (handler != null) {
            handler.removeCallbacks(slideshowRunnable);
        }
    }


    /**
     * Resolves the task key to an id first, then runs the matching backend call and returns its
     * Result, which BackgroundWorker hands to onTaskCompleted under the same key. An unknown key
     * leaves the id at -1 and returns null.
     */
    @Override
    public Result executeTaskInBackground(String key, Bundle bundle) {
        int methodId = -1;

        switch (key) {
            case "login_backend.login":
                methodId = 0;
                break;

            case "login_backend.register":
                methodId = 1;
                break;

            case "profile_backend.check_invite":
                methodId = 2;
                break;

            case "login_backend.logout":
                methodId = 3;
                break;

            case "login_backend.check.location":
                methodId = 4;
                break;

            case "profile_backend.get_notice":
                methodId = 5;
                break;
        }

        switch (methodId) {
            case 0:
                // Cookies are cleared before both login and registration, so any stored session is
                // dropped before the new request.
                if (getApplicationContext() != null) {
                    Utils.clearCookies(getApplicationContext());
                }
                return loginBackend.loginOrRegister(bundle);

            case 1:
                if (getApplicationContext() != null) {
                    Utils.clearCookies(getApplicationContext());
                }

                Result result = null;

                // Registration needs a cached update notice. If none is cached one is fetched
                // first, and a failed fetch is returned as the task result, skipping registration.
                if (NoticeBackend.loadCachedUpdate() == null) {

                    result = new NoticeBackend().fetchUpdateNotice();

                    if (!result.isSuccess()) {
                        return result;
                    }
                }

                // Under a VPN the dialog is posted to the UI thread with runOnUiThread, and a
                // NETWORK error result is returned. onTaskCompleted then treats it as a failed
                // registration.
                if (Utils.getSecurityStatus().equalsIgnoreCase("vpn")) {
                    hideProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialog))
                                    .setCancelable(false)
                                    .setTitle(R.string.sorry)
                                    .setMessage(R.string.vpn_dialog_message)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });

                    result = new Result(torvito.core.Error.NETWORK);
                }
                else {
                    result = loginBackend.register(bundle);
                }

                return result;

            case 2:
                return loginBackend.fetchInvite(bundle);

            case 3:
                return loginBackend.logoutSync();

            case 4:
                return loginBackend.fetchTopTier();

            case 5:
                // The notice is stored and OneSignal is set up here, before onTaskCompleted
                // receives and stores the same payload again.
                Result noticeResult = noticeBackend.fetchUpdateNotice();

                if (noticeResult.isSuccess()) {
                    notice = (NoticeResponse)noticeResult.getPayload();
                    initOneSignal();
                }

                return noticeResult;
        }

        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the Facebook helper first, so its login callbacks fire
        // whatever the request code.
        Facebook.handleActivityResult(requestCode, resultCode, data);

        // Request 1002 is PhoneVerificationActivity, started from onMobileNumberClick. Only the
        // verified phone number is returned, so this bundle has no "id" or "access_token", unlike
        // the one built by AccountKitLoginCallback.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "accountkit");

            String phoneNumber = data.getStringExtra("phone_number");
            bundle.putString("name",  phoneNumber);
            bundle.putString("phone_number", phoneNumber);

            this.userInfo = bundle;

            showProgress();

            backgroundWorker.replaceTask("login_backend.login", this.userInfo, this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies each switch's state into the matching static Config flag. Switches with other ids are
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.notice_control_switch:
                Config.noticeControl = b;
                break;
            case R.id.profile_control_switch:
                Config.profileControl = b;
                break;
            case R.id.enable_invite_switch:
                Config.inviteEnabled = b;
                break;
            case R.id.enable_tester_switch:
                Config.testerEnabled = b;
                break;
            case R.id.double_coin_switch:
                Config.doubleCoin = b;
                break;
            case R.id.phone_switch:
                Config.phoneEnabled = b;
                break;
            case R.id.enable_is_police:
                Config.isPolice = b;
                break;
            case R.id.enable_allow_intercom:
                Config.allowIntercom = b;
                break;
            case R.id.enable_uploadhub_switch:
                Config.setUploadHubDomain(b);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.redirect_login_button) {
            //redirect to login page
            if (viewPager != null) {
                stopSlideshow();
                viewPager.setCurrentItem(4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cookie sync manager must exist before onResume and onPause call getInstance on it.
        CookieSyncManager.createInstance(this);

        backgroundWorker = new BackgroundWorker(this);

        // Both backends are looked up in the worker's object store and created only when absent,
        // so an existing instance held there is reused. onDestroy removes only the notice backend,
        // so the login backend stays stored.
        noticeBackend = (NoticeBackend) backgroundWorker.getObject("profile_notice_backend");

        if (noticeBackend == null) {
            noticeBackend = new NoticeBackend();
            backgroundWorker.putObject("profile_notice_backend", noticeBackend);
        }

        loginBackend = (LoginBackend) backgroundWorker.getObject("login_backend");

        if (loginBackend == null) {
            loginBackend = new LoginBackend();
            backgroundWorker.putObject("login_backend", loginBackend);
        }

        // Listens for the "login.referral.received" broadcast and verifies a non-empty "ivc" extra
        // with the check_invite task. The code is stored in invitationCode before verification,
        // and a rejected code clears it again.
        referralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invitationCode = intent.getStringExtra("ivc");

                if (invitationCode != null && !invitationCode.isEmpty()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("invitation_code", invitationCode);

                    backgroundWorker.replaceTask("profile_backend.check_invite", bundle, LoginActivity.this);

                    showProgress();
                }
            }
        };

        // On Android 13 and later the receiver is registered as not exported. Earlier versions
        // instead require senders to hold the app's own dynamic permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(referralReceiver, new IntentFilter("login.referral.received"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(referralReceiver, new IntentFilter("login.referral.received"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // A logged-in profile builds the views at once. Otherwise the notice is fetched first, and
        // setupViews runs from its completion in onTaskCompleted.
        if (ProfileBackend.isLoggedIn()) {
            setupViews();
        }
        else {

            pendingNotice = true;

            backgroundWorker.replaceTask("profile_backend.get_notice", null, this);

            showProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundWorker != null) {
            backgroundWorker.removeObject("profile_notice_backend");
        }

        if (referralReceiver != null) {
            unregisterReceiver(referralReceiver);
        }

        hideProgress();

        stopSlideshow();
    }

    @Override
    public void onPageScrollStateChanged(int newState) {
        // Only a drag that turns into settling stops the slideshow. setCurrentItem moves straight
        // to settling without dragging, so the slideshow's own page changes do not stop it.
        if (this.scrollState == ViewPager.SCROLL_STATE_DRAGGING && newState == ViewPager.SCROLL_STATE_SETTLING) {
            stopSlideshow();
        }
        this.scrollState = newState;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Restarts the guide animation, then colours the status bar for pages 0 to 2. Any other
     * position leaves color at 0, and the color > 0 test keeps the status bar unchanged. Reaching
     * page 1 sets tutorialShown, which is reported after a successful registration.
     */
    @Override
    public void onPageSelected(int position) {
        if(guideImage !=null)
        {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate);
            guideImage.startAnimation(animation);
        }

        int color = 0;


        if (position == 0) {
            color = R.color.green;
        }
        else if (position == 1) {
            color = R.color.blue;
            tutorialShown = true;
        } else if (position == 2) {
            color = R.color.dark_grey;
            if(guideImage !=null)
                guideImage.clearAnimation();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color > 0) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(color));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieSyncManager.getInstance().stopSync();

        // The login button's listener is removed while paused. onResume attaches it again when the
        // user is not already logged in.
        if(loginButton !=null)
        {
            loginButton.setOnClickListener(null);
        }
        if(guideImage !=null)
        {
            guideImage.clearAnimation();
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1000:
                // deny ends true only when every result is granted. For example, results [GRANTED,
                // DENIED, GRANTED] set it to false and show the deny dialog, whose OK reopens the
                // explanation dialog. An empty result array, which happens when the request is
                // interrupted, skips the check and runs continueStartup again.
                if (grantResults.length > 0) {
                    boolean deny = true;

                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deny = false;
                        }
                    }

                    if (!deny) {
                        //show deny dialog
                        denyDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setMessage(ResourcesUtil.getString(R.string.permission_deny_content))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        denyDialog.dismiss();
                                        showPermissionDialog();
                                    }
                                })
                                .create();

                        denyDialog.show();

                        return;
                    }

                }

                continueStartup();
                break;


            case 1003:
                // Request 1003 reopens the phone login flow only when the first requested
                // permission was granted.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onMobileNumberClick();
                    }
                }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
        Analytics.getAppEventsLogger().logEvent("fb_mobile_activate_app");

        // Skipped while the notice fetch is pending. The work runs later through the manual call
        // from setupViews.
        if (!pendingNotice) {
            if(guideImage!=null) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
                guideImage.startAnimation(animation);
            }

            String url = null;

            Intent intent = getIntent();

            String page = null;

            if (intent != null) {
                String action = intent.getAction();

                // For a VIEW intent, the URI's host becomes the target page and its "url" query
                // parameter the target URL. For any other intent, a "from_hydra" extra shows the
                // uninstall dialog and is removed, so the dialog does not reappear on the next
                // resume.
                if (Intent.ACTION_VIEW.equals(action)) {
                    Uri data = intent.getData();

                    if (data != null) {
                        Logger.logMessage("scheme:"+data.toString());
                        url = data.getQueryParameter("url");
                        page = data.getHost();
                    }
                }
                else {
                    url = intent.getStringExtra("from_hydra");

                    if (url != null) {
                        Update.showUninstallDialog(this, url);
                        intent.removeExtra("from_hydra");
                        return;
                    }
                }
            }


            // A logged-in profile goes straight to ProfileActivity in a cleared task. The
            // deep-link page and URL are forwarded only when both are non-empty.
            if (profileLoggedIn) {
                hideProgress();
                Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);

                if (page != null && !page.isEmpty() && url != null && !url.isEmpty()) {
                    profileIntent.putExtra("page", page);
                    profileIntent.putExtra("other_url", url);
                }

                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(profileIntent);
                return;
            }

            if (loginButton != null) {
                loginButton.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!pendingNotice) {
            checkStartupPermissions();
        }
    }

    /**
     * action is the task key to queue once an email is entered, either "login_backend.register" or
     * "login_backend.login". The positive button stays disabled until the field holds a valid
     * email. It is disabled after show() because getButton returns the button only once the dialog
     * is shown.
     */
    private void showEmailDialog(final String action) {
        LayoutInflater inflater = LayoutInflater.from(this);

        View formView = inflater.inflate(R.layout.email, null);

        final EditText emailEdit = (EditText) formView.findViewById(R.id.email);

        final AlertDialog emailDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(formView)
                .setCancelable(false)
                .setMessage(getString(R.string.login_email_desc))
                .setPositiveButton(R.string.login_email_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The invitation code is added here as well as in registerUser, because
                        // Facebook-domain users reach registration through this dialog and never
                        // pass the code step in registerUser.
                        if (userInfo != null) {

                            if (invitationCode != null && !invitationCode.isEmpty()) {
                                userInfo.putString("invitation_code", invitationCode);
                                prefs.putString("pref_invitation_code", invitationCode);
                            }

                            userInfo.putString("email", emailEdit.getText().toString());

                            backgroundWorker.replaceTask(action, userInfo, LoginActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideProgress();
                    }
                })
                .create();

        emailEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0) {
                    emailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else if(Utils.isValidEmail(s)) {
                    emailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    emailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

        });

        emailDialog.show();

        emailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Row 1 of the local member table records the first member id and device id seen on this
     * install. Once it exists, some row must match both the new member id and this device's id.
     * For example, with row 1 holding mid 5 and device A, a login as mid 7 on device A finds no
     * row, shows the banned message and queues a logout instead of opening the profile.
     */
    private void saveMemberAndProceed(int mid) {

        String deviceId = Utils.getAndroidId();

        MemberTable memberTable = SugarRecord.findById(MemberTable.class, 1);

        if (memberTable == null) {
            memberTable = new MemberTable();
            memberTable.setMid(mid);
            memberTable.setDeviceId(deviceId);
            memberTable.save();
        }
        else {
           MemberTable member = Select.from(MemberTable.class).where(Condition.prop("mid").eq(mid), Condition.prop("device_id").eq(deviceId)).first();
            if (member == null) {
                 Utils.showSnackbarWithColor(ResourcesUtil.getString(R.string.banned_message), this, R.color.red);
                backgroundWorker.replaceTask("login_backend.logout", null, this);
                return;
            }
        }

        hideProgress();

        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onMobileNumberClick() {
        // The phone number comes back in onActivityResult under request code 1002.
        startActivityForResult(new Intent(this, PhoneVerificationActivity.class), 1002);
    }

    @Override
    public void onFacebookClick() {
        Facebook.login(this, this);
    }

    public void registerUser() {
        if (this.userInfo != null) {
            String id = this.userInfo.getString("email");
            String[] parts = null;
            if (id != null) {
                parts = id.split("@");
            }

            if (parts != null && parts.length > 1 && parts[1].equalsIgnoreCase("facebook.com")) {
                showEmailDialog("login_backend.register");
                return;
            }

            if (this.invitationCode != null && !this.invitationCode.isEmpty()) {
                this.userInfo.putString("invitation_code", this.invitationCode);
                prefs.putString("pref_invitation_code", this.invitationCode);
            }
            backgroundWorker.replaceTask("login_backend.register", this.userInfo, this);
        }
    }

    @Override
    public void onInviteLinkClick(boolean isActive) {
        // When active, shows the invite dialog pre-filled with any stored code. An empty entry
        // only shows a snackbar, and a non-empty one is stored and sent to check_invite. When
        // inactive, the pager scrolls back to the first slide.
        if (isActive) {
            LayoutInflater inflater = getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.custom_invite_dialog, null);
            final EditText inviteEditText = (EditText) alertLayout.findViewById(R.id.editText_invitation);

            if (invitationCode != null) {
                inviteEditText.setText(invitationCode);
            }

            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setView(alertLayout)
                    .setMessage(R.string.welcome_invitation_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String inviteCode = inviteEditText.getText().toString();

                            if (inviteCode.isEmpty()) {
                                Utils.showSnackbarWithColor(getString(R.string.invite_code_cannot_empty), LoginActivity.this, R.color.red);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("invitation_code", inviteCode);
                                invitationCode = inviteCode;
                                showProgress();
                                backgroundWorker.replaceTask("profile_backend.check_invite", bundle, LoginActivity.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();

            inviteEditText.requestFocus();
        } else {
            if (viewPager != null) {
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * Each branch returns once it has handled its result. A failed check_invite or logout, a
     * failed login or registration, and a rejected login that cannot fall back to registration all
     * continue to the shared tail, which hides the spinner and shows the result message.
     */
    @Override
    public void onTaskCompleted(String key, Result result) {
        if (key.equals("login_backend.login")) {
            if (result.isSuccess()) {
                hideProgress();

                LoginResponse loginResponse = (LoginResponse) result.getPayload();

                if (loginResponse.success) {
                    ProfileBackend.setLoggedIn(true);

                    // When the backend asks for an email, a phone-number user is sent on to
                    // registration after entering it. Other users repeat the login with the email
                    // added.
                    if (loginResponse.prompt_email) {
                        if (userInfo != null) {
                            if (userInfo.getString("phone_number", null) != null) {
                                showEmailDialog("login_backend.register");
                            } else {
                                showEmailDialog("login_backend.login");
                            }
                        }
                    } else {
                        saveMemberAndProceed(loginResponse.id);
                    }
                    return;
                } 

                if (loginResponse.banned) {
                    Utils.showSnackbarWithColor(loginResponse.reason.em, this, R.color.red);
                    return;

                }

                Logger.logMessage("mUserInfo:" + userInfo);

                // Login was neither successful nor banned, so the same userInfo is used to try
                // registration.
                if (userInfo != null) {
                    showProgress();
                    registerUser();

                    return;
                }
            } else {
                Analytics.sendGaEvent("log", "login_error", result.getMessage());
                Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
                Http.clearStoredCookies();
            }
        }
        else if (key.equals("login_backend.register")) {

            if (result.isSuccess()) {
                hideProgress();

                // The registered flag is stored for any successful request, including one whose
                // response reports failure.
                prefs.putBoolean("loginActivity.registered", true);

                LoginResponse loginResponse = (LoginResponse) result.getPayload();

                if (loginResponse.success) {
                    ProfileBackend.setLoggedIn(true);

                    Analytics.getAppEventsLogger().logEvent("fb_mobile_complete_registration");

                    if (this.tutorialShown) {
                        Analytics.getAppEventsLogger().logEvent("fb_mobile_tutorial_completion");
                    }

                    saveMemberAndProceed(loginResponse.id);
                    return;

                } else {

                    if (loginResponse.banned) {
                        Utils.showSnackbarWithColor(ResourcesUtil.getString(R.string.banned_message), this, R.color.red);
                        return;

                    }
                    else if (loginResponse.reason != null) {
                        Utils.showSnackbarWithColor(loginResponse.reason.em, this, R.color.red);
                        Analytics.sendGaEvent("log", "register_error", loginResponse.reason.em);
                    }

                    return;
                }
            } else {
                Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
                Http.clearStoredCookies();
            }
        }
        else if (key.equalsIgnoreCase("profile_backend.check_invite")) {
            if (result.isSuccess()) {
                InviteResponse inviteResponse = (InviteResponse) result.getPayload();
                hideProgress();

                if (inviteResponse.success) {
                    hideProgress();
                    inviteVerified = true;

                    // With referral enabled, the pager jumps to the last page and the welcome
                    // fragment there shows the invite link and referral details. The cast relies
                    // on the adapter's last item being a WelcomeFragment.
                    if (Config.inviteReferralEnabled) {

                        if (viewPager != null) {
                            viewPager.setCurrentItem(boardingAdapter.getCount() - 1);

                            WelcomeFragment welcomeFragment = (WelcomeFragment) boardingAdapter.getItem(boardingAdapter.getCount() - 1);
                            welcomeFragment.showInviteLinkText();
                            welcomeFragment.showReferral(inviteResponse);
                        }
                    }

                    if (inviteResponse.message != null) {
                        Utils.showSnackbarWithColor(inviteResponse.message, this, R.color.red);
                    }
                } else {
                    // A rejected code is cleared so it is not attached to a later registration.
                    invitationCode = null;
                    String message = getString(R.string.invite_code_not_valid);

                    if (inviteResponse.message != null) {
                        message = inviteResponse.message;
                    }

                    Logger.logMessage("Show invite snakbar");

                    Utils.showSnackbarWithColor(message, this, R.color.red);
                }

                return;
            }
        }
        else if (key.equalsIgnoreCase("login_backend.logout")) {
            if (result.isSuccess()) {
                // A successful logout clears cookies, the Facebook and Account Kit sessions and
                // the stored profile, which undoes a login rejected in saveMemberAndProceed.
                Http.clearStoredCookies();
                Facebook.logOut();

                AccountKit.logOut();

                ProfileBackend.clearProfile();
                return;
            }
        }
        else if (key.equalsIgnoreCase("login_backend.check.location")) {
            if (result.isSuccess()) {
                Response response = (Response) result.getPayload();

                MemberTable member = SugarRecord.findById(MemberTable.class, 1);

                // The anonymous support user with a hidden launcher is registered only when the
                // check succeeds and no member record exists on this install. The branch always
                // returns, so a failed check shows no error.
                if (response.success && member == null) {
                    Intercom.client().registerUnidentifiedUser();
                    Intercom.client().handlePushMessage();
                    Intercom.client().setLauncherVisibility(Intercom.GONE);
                }
            }

            return;
        }
        else if (key.equalsIgnoreCase("profile_backend.get_notice")) {
            if (result.isSuccess()) {
                notice = (NoticeResponse)result.getPayload();

                // A police notice opens a full-screen web page in a cleared task, either the
                // external police URL or the built-in police page, and setupViews never runs. Any
                // other outcome, including a failed fetch, builds the views, which completes the
                // deferred startup.
                if ((Config.useExternalPolicePage || Config.usePolicePage) && notice.is_police) {
                    Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (Config.useExternalPolicePage) {
                        intent.putExtra("webview.type.page", "other_page");
                        intent.putExtra("webview.hide_actionbar", true);
                        intent.putExtra("other_url", Link.policeUrl);
                    }
                    else {
                        intent.putExtra("webview.type.page", "fame_is_police_page");
                    }

                    startActivity(intent);
                    return;
                }
            }

            setupViews();

            hideProgress();

            return;
        }

        hideProgress();
        Utils.showSnackbarWithColor(result.getMessage(), this, R.color.red);
        Analytics.sendErrorEvent("Log", "login_error", result.getMessage());
    }

    @Override
    public void onSuccess(final Bundle userInfo) {
        // The Facebook callback is moved to the UI thread and ignored once the activity is
        // finishing. Otherwise it stores the returned identity as userInfo and starts the login
        // task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showProgress();

                    LoginActivity.this.userInfo = userInfo;

                    backgroundWorker.replaceTask("login_backend.login", userInfo, LoginActivity.this);
                }
            }
        });
    }

    @Override
    public void onError(Exception ex, String message) {
        // A Facebook login failure only shows and logs the message. No task is queued and the
        // spinner state is left unchanged.
        Utils.showSnackbarWithColor(message, this, R.color.red);
        Logger.logMessage("error:" + message);
        Analytics.sendErrorEvent("Log", "fb_login_error", message);
    }
}
