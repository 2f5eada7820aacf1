/*
 * Shows the lock screen card: date, battery level, unlock hints and one promoted item chosen from
 * a server-ordered list of sources. After init inflates the layout, a notice is obtained, either
 * from a background task or from NoticeBackend's cached copy when App.ENABLE_LOGGER is set.
 * setLockscreenAdPriority then maps the notice's priority names to indices, and loadAd walks those
 * indices from 0. Each source either starts an asynchronous request whose callback ends in
 * adSuccess or adFailed, or is passed over. adFailed advances the index and calls loadAd again
 * until a source succeeds or the index reaches DEFAULT, the share card. mIsLoading makes loadAd
 * ignore calls while an attempt is pending, and the shown card is published through public static
 * fields such as sCoin, sTrackingUrl and mAd.
 */
package moo.locker.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.bubbleview.BubbleImageView;
import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.common.api.GoogleApiClient;

import common.R;

import io.intercom.android.sdk.Intercom;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import moo.locker.Locker;
import moo.locker.activity.LockScreenActivity;
import moo.locker.backend.AdBackend;
import moo.locker.backend.InstalledBackend;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.AdsResponse;
import moo.locker.backend.model.GigsResponse;
import moo.locker.backend.model.LockscreenGigsResponse;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.Ad;
import moo.locker.common.FontCache;
import moo.locker.common.TransparentOutlineProvider;
import moo.locker.common.Update;
import moo.locker.core.Analytics;
import moo.locker.core.App;
import moo.locker.core.BackgroundWorker;
import moo.locker.core.Logger;
import moo.locker.core.Result;
import moo.locker.listener.OnSwipeListener;
import moo.locker.service.HeadRequestService;
import moo.locker.service.RequestService;
import moo.locker.util.LockUtil;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

/**
 * One object serves as the BackgroundWorker callback for four task tags, the click listener for
 * every button it wires, the activity listener, the native ad listener and the Update listener.
 * All of these callbacks meet in the shared fields below: mSelectedAdSource, mIsLoading and the
 * static card flags.
 */
public class LockscreenView extends RelativeLayout implements BackgroundWorker.Callbacks, View.OnClickListener, LockScreenActivity.Listener, Ad.NativeAdsListener, Update.Listener {
    private View mView;
    private BackgroundWorker mWorker;
    private RelativeLayout mAdContainer;
    private BubbleImageView mAdFrame;
    private TextView mAdTitle;
    private RelativeLayout mAdTitleContainer;
    private ImageView mAdIcon;
    /**
     * Set to true by initVariable at the start of each loadAd attempt. It is cleared by adSuccess,
     * by adFailed, by a source that is passed over, and by skipAd. While it is true, loadAd
     * returns at once, so a second call made during a pending request is dropped rather than
     * queued.
     */
    private boolean mIsLoading;
    private LinearLayout mLeftUnlock;
    private ProgressBar mProgressbar;
    private Context mContext;
    private View mContainer;
    /**
     * Set only when the random Facebook tip replaces the guide text. Nothing here sets it back to
     * false, so once it is set, later tooltips in this view also leave out the appended
     * disable-lockscreen sentence.
     */
    private boolean mIsTip;
    /**
     * Touch-down coordinates. The drag handler measures upward movement from this Y, and the tap
     * test for the skip button checks this X and Y, not the lift position.
     */
    private float mInitialY;
    /**
     * Filled in onWindowFocusChanged. While it or the width is still 0, the drag handler skips
     * scaling, which also keeps it from dividing by zero.
     */
    private int mContainerHeight;
    private int mContainerWidth;
    private SharedPreferencesUtil mPref;
    private ImageView mCoinImage;
    private TextView mBid;
    private TextView mAdCategory;
    /**
     * Set to true when a TORVITO or gig request ends in adFailed, and set to false when a TORVITO
     * fetch returns successfully. onAttachedToWindow reloads the card from index 0 only while it
     * is true.
     */
    private boolean mReloadAd;
    /**
     * Registered for ACTION_BATTERY_CHANGED, which is a sticky broadcast, so the current level
     * arrives as soon as it is registered. A missing "level" extra shows as 0; level 57 becomes
     * "57%", because "%%" in the format is a literal percent sign.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            mBattery.setText(String.format("%s%%", String.valueOf(level)));
        }
    };
    private TextView mTemperature;
    private TextView mWeatherIcon;
    private TextView mLocation;
    private TextView mBattery;
    private Typeface mWeatherFont;
    private RelativeLayout mToolTip;
    private boolean mIsFirstTime;
    /**
     * Task tags double as the keys passed to executeNewTask and as the cases switched on in
     * executeTaskInBackground and onBackgroundTaskCompleted, so each tag must match in all three
     * places.
     */
    private static final String TASK_GET_ITEM = "ad_backend.get_item";
    private static final String INSTALLED_BACKEND = "installed_backend";
    private static final String TASK_SKIP_AD = "installed_backend.get_item";
    private static final String FB_FIRST_TIME = "lockscreen.facebook.first";
    private static final String TORVITO_FIRST_TIME = "lockscreen.torvito.first";
    private static final String GIG_FIRST_TIME = "lockscreen.gig.first";
    private static final String SHARE_FIRST_TIME = "lockscreen.share.first";
    /**
     * Holds the *_FIRST_TIME key of the card last shown, or null when the Facebook reward limit
     * was hit. It serves both as a preference key and to choose which tutorial flag to clear. It
     * starts empty, so the equals checks match nothing before the first adSuccess.
     */
    private String FIRST_TIME = "";
    /**
     * The stored click count is read into mFacebookLimit at startup. loadAd zeroes it once the
     * interval from the notice has passed since PREF_UPDATE_FB_COIN_TIMESTAMP.
     */
    public final static String PREF_FB_CLICK_LIMIT = "fb_click_limit";
    public final static String PREF_UPDATE_FB_COIN_TIMESTAMP = "update_fb_coin_timestamp";
    /**
     * When true, the skip button skips without asking. Both skip dialogs write the checkbox state
     * here.
     */
    public final static String PREF_AD_SKIP = "ad_skip";
    public final static String PREF_TORVITO_FIRST_TIME = "torvito_first_time";
    public final static String PREF_GIG_FIRST_TIME = "gig_first_time";
    /**
     * Both keys hold string sets of gig ids that the user skipped, one set for category gigs and
     * one for featured gigs.
     */
    public final static String PREF_SKIP_GIG_TASKS = "skip_gig_task";
    public final static String PREF_SKIP_GIG_FEATURED = "skip_gig_featured";
    private ImageView mLockIcon;
    private View mAdIconContainer;
    private static final String OBJ_BACKEND = "ad_backend";
    /**
     * These public static flags describe the card currently shown. initVariable clears them at
     * every load attempt, disableAd clears them when ads are turned off, and adSuccess sets the
     * ones that fit the chosen source.
     */
    public static String sTrackingUrl;
    public static boolean sIsNativeAd;
    public static boolean sIsVideoAd;
    public static boolean sIsShareAd;
    /**
     * The pixel value is computed once, when the class loads. An upward swipe must be longer than
     * this, measured as start Y minus end Y, before the lockscreen closes.
     */
    private static final int SWIPE_MIN_DISTANCE = Utils.dpToPx(150);
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    private GestureDetectorCompat mDetector;
    private Activity mActivity;
    private FrameLayout mPreventClickView;
    private Button mTooltipCloseButton;
    /**
     * Facebook rewards counted so far in the current interval. When the notice's fb.limit is at or
     * below this value, the Facebook card is shown without coins or a tooltip, and facebookClicked
     * sends no reward request.
     */
    private int mFacebookLimit;
    /**
     * Set by onComplete once an update prompt has been opened. It makes adSuccess check the forced
     * upgrade or migrate flags again before drawing a card.
     */
    private boolean mSetNoAd;
    private Button mSkipNegativeButton;
    private Button mSkipPositionButton;
    private RelativeLayout mSkipDialog;
    private AppCompatImageButton mSkipButton;
    private CheckBox mSkipCheckbox;
    public static String sCoin;
    private String mAppId;
    private ShimmerFrameLayout mShimmerRightContainer;
    /**
     * The first ad from the last successful TORVITO response. adSuccess reads it for the card, and
     * the skip task posts it back through InstalledBackend.
     */
    public static moo.locker.backend.model.Ad mAd;
    /**
     * True from detach until the next attach. While it is true, onComplete ignores update results,
     * so no prompt is opened for a view that is not on screen.
     */
    private boolean mIsStateAlreadySaved;
    private RelativeLayout mNativeAdCover;
    private NativeAd mFbNative;
    private String mFbAdTitle;
    private String mFbId;
    private TextView mGuideText;
    private Button mShutdownNegativeButton;
    private Button mShutdownPositiveButton;
    private RelativeLayout mShutdownDialog;
    private GoogleApiClient mGoogleApiClient;
    private Button mUpdateNegativeButton;
    private Button mUpdatePositiveButton;
    private RelativeLayout mUpdateDialog;
    private LinearLayout mRightUnlock;
    private boolean mInStore;
    private boolean mIsUpgrade;
    private float mInitialX;
    private View mGuideUnlock;
    private String mCountry;
    private SharedBackend mSharedBackend;
    private static final String PREF_SEND_EVENT_TIME = "pref_send_event_time";
    private final int EXPIRY = App.ENABLE_LOGGER ? 300 : 60 * 60; // seconds: 5 minutes with logging, otherwise 60 minutes
    public static boolean sGigsFeaturedRedirectPage;
    public static String sGigsUrl;
    public static boolean sGigsVideoPage;
    private LockscreenGigsResponse mGigsResponse;
    private NoticeResponse mNoticeResponse;
    private static final String TASK_PROFILE_GET_NOTICE = "notice_backend.get_notice";
    private static final String OBJ_NOTICE_BACKEND = "notice_backend";
    private NoticeBackend mNoticeBackend;
    private static final String TASK_GET_FEATURED_TASKS = "ad_backend.get_featured_tasks";
    public static boolean sGigsRedirectPage;
    /**
     * The priority index being tried, compared against the static source indices. Each miss adds
     * 1. adSuccess and skipAd put it back to 0, and a forced update sets it to DEFAULT.
     */
    private int mSelectedAdSource = 0;
    private AdBackend mBackend;
    /**
     * Guards the register and unregister pair for mBatInfoReceiver, so repeated attaches register
     * the receiver only once and a detach unregisters it only if it is registered.
     */
    private Boolean mIsRegisteredReceiver = false;
    /**
     * Source indices start at -1 and are set by setLockscreenAdPriority. They are static, so every
     * instance shares the last priority list set. While all are -1, loadAd at index 0 matches no
     * source and goes straight to adSuccess.
     */
    private static int FACEBOOK = -1;
    private static int TORVITO = -1;
    private static int GIG_FEATURED = -1;
    private static int GIG_TASKS = -1;
    private static int DEFAULT = -1;
    private InstalledBackend mInstalledBackend;
    private ImageView mAppIcon;
    /**
     * True when the card shows gig_category rather than featured gigs. skipAd reads it to choose
     * which stored skip set gets the gig id.
     */
    private boolean mGigCategoryShown;


    /**
     * All three constructors delegate to init. The context passed in must be an AppCompatActivity,
     * because init casts it to that type.
     */
    public LockscreenView(Context context) {
        super(context);
        init(context);
    }

    public LockscreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockscreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called when the current source returns nothing. It clears that source's shared state,
     * reports the miss for TORVITO and FACEBOOK, and then moves on to the next priority index.
     */
    private void adFailed() {
        // Must be cleared before calling loadAd below; otherwise loadAd would return at once and
        // the next source would never be tried.
        mIsLoading = false;
        if (mSelectedAdSource == TORVITO) {
            sTrackingUrl = null;
            // The TORVITO miss event is sent only when the device is online. The Facebook miss
            // event below is sent every time.
            if (Utils.isOnline()) {
                Analytics.sendEvent("Ad", "no_torvito_offer", "country=" + mCountry + ",member id=" + Locker.getMemberId(getContext()));
            }
        } else if (mSelectedAdSource == FACEBOOK) {
            Logger.d("LockscreenView, adFailed=FACEBOOK");
            sIsNativeAd = false;
            Analytics.sendEvent("Ad", "no_fb_offer", "country=" + mCountry + ",member id:" + Locker.getMemberId(getContext()));
        } else {
            Logger.d("LockscreenView, adFailed, mSelectedAdSource=" + mSelectedAdSource);
        }
        // The spinner stays visible while the next source loads.
        mProgressbar.setVisibility(VISIBLE);
        // For example, with the fallback order, a miss at FACEBOOK=1 moves on to index 2, which is
        // TORVITO.
        mSelectedAdSource++;
        loadAd();
    }

    /**
     * Draws the card for the source at mSelectedAdSource, using whatever the callback just stored
     * (mAd, mGigsResponse or mFbNative). Each branch only collects a title, a category, a coin
     * value, a background and tooltip ids. Common code after the branches applies them, optionally
     * shows a first-time tooltip, and then resets the index to 0 and clears mIsLoading.
     */
    private void adSuccess() {
        // While an update prompt is up and the notice forces a migrate (upgrade case) or an
        // upgrade, the ad is disabled and the index is forced to DEFAULT, so the share branch
        // below runs.
        if (mSetNoAd) {
            if (mNoticeResponse != null &&
                    ((mIsUpgrade && mNoticeResponse.force_migrate != null && mNoticeResponse.force_migrate) ||
                            (!mIsUpgrade && mNoticeResponse.force_upgrade))) {
                disableAd();
                mSelectedAdSource = DEFAULT;
            }
        }

        // These ids stay 0 unless a branch sets them. A frameId of 0 keeps the tooltip section at
        // the end from showing anything.
        int frameId = 0;
        int titleId = 0;
        int contentId = 0;
        int closeId = 0;
        String title = null;
        String category = null;
        String guideTitle = null;
        CharSequence guideText = null;
        // A value of 0 leaves the bubble frame as initUI left it, which is hidden.
        int adResourceId = 0;
        if (mToolTip != null) {
            mToolTip.setVisibility(GONE);
        }

        if (mSelectedAdSource == TORVITO) {
            // With a null mAd every local stays null or 0, so the title and category end up hidden
            // and only the unlock bar is shown.
            if (mAd != null) {
                mAppId = mAd.app_id;
                title = mAd.title;
                adResourceId = R.drawable.bg_ads1;
                if (mCoinImage != null) {
                    App.picasso().load(R.drawable.ic_lock_coin).into(mCoinImage);
                }
                if (mAdIcon != null) {
                    App.picasso().load(mAd.icon).into(mAdIcon);
                    mAdIcon.setVisibility(VISIBLE);
                    mAdIconContainer.setBackgroundColor(ResourcesUtil.getColor(R.color.transparent));
                }

                // The category is the localized TORVITO label, a comma and the ad's size. A null
                // size hides the category row.
                category = (mAd.size != null)
                        ? ResourcesUtil.getString(R.string.lockscreen_torvito_ad_cat) + ", " + mAd.size
                        : null;
                sCoin = mAd.coin;
                sTrackingUrl = mAd.tracking_link;
                FIRST_TIME = TORVITO_FIRST_TIME;

                mSkipButton.setVisibility(VISIBLE);

                // TORVITO uses a zero left margin around the title, while the gig branch uses 8dp
                // on all sides. Ellipsizing is turned off here and turned on for gigs.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
                params.gravity = Gravity.CENTER;
                mAdTitleContainer.setLayoutParams(params);
                mAdTitle.setEllipsize(null);

                frameId = R.id.lockscreen_tooltip_1;
                guideTitle = String.format(ResourcesUtil.getString(R.string.guide_lockscreen_title_1), Utils.getAppName(mContext));
                guideText = ResourcesUtil.getText(R.string.guide_lockscreen_content_1);
                titleId = R.id.lockscreen_guide_title_1;
                contentId = R.id.lockscreen_guide_content_1;
                closeId = R.id.fragment_lockscreen_close_tooltip_1;
                mPref.putBooleanValue(PREF_TORVITO_FIRST_TIME, false);
            }
        } else if (mSelectedAdSource == GIG_FEATURED || mSelectedAdSource == GIG_TASKS) {
            adResourceId = R.drawable.bg_ads6;
            if (mGigsResponse != null) {
                GigsResponse featuredTasks = mGigsResponse.featured_gigs;
                // The featured part is used only when the index is GIG_FEATURED. In every other
                // case control falls to the category part, which needs the index to be GIG_TASKS.
                // A response without the matching part leaves the title null.
                if (featuredTasks != null && mSelectedAdSource == GIG_FEATURED) {
                    title = String.format("%s %s", featuredTasks.title, ResourcesUtil.getString(R.string.tasks));
                    mGigCategoryShown = false;
                    if (mAdIcon != null) {
                        App.picasso().load(mGigsResponse.featured_gigs.icon).into(mAdIcon);
                        mAdIcon.setVisibility(VISIBLE);
                    }
                    category = ResourcesUtil.getString(R.string.gig_tasks_sub);
                    // NumberFormat for US groups thousands with commas, so a max_coin of 12500
                    // becomes "12,500". The bid then reads "+12,500".
                    sCoin = String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(featuredTasks.max_coin));
                    sGigsUrl = featuredTasks.url;
                    // The open value "page" sets the redirect flag and "video" sets the video
                    // flag. Any other value, or null, leaves both false.
                    LockscreenView.sGigsFeaturedRedirectPage = featuredTasks.open != null &&
                            featuredTasks.open.equals("page");
                    sGigsVideoPage = featuredTasks.open != null &&
                            featuredTasks.open.equals("video");
                } else {
                    GigsResponse categoryTasks = mGigsResponse.gig_category;
                    if (categoryTasks != null && mSelectedAdSource == GIG_TASKS) {
                        title = String.format("%s %s", categoryTasks.title, ResourcesUtil.getString(R.string.tasks));
                        mGigCategoryShown = true;
                        if (mAdIcon != null) {
                            App.picasso().load(mGigsResponse.gig_category.icon).into(mAdIcon);
                            mAdIcon.setVisibility(VISIBLE);
                        }
                        category = ResourcesUtil.getString(R.string.gig_tasks_sub);
                        sCoin = String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(categoryTasks.max_coin));
                        sGigsUrl = categoryTasks.url;
                        LockscreenView.sGigsRedirectPage = categoryTasks.open != null &&
                                categoryTasks.open.equals("page");
                    }
                }
                // This styling runs for both gig indices, even when neither part matched, because
                // it is outside the inner branches.
                if (mAdIconContainer != null) {
                    mAdIconContainer.setBackgroundColor(ResourcesUtil.getColor(R.color.white));
                }
                App.picasso().load(R.drawable.ic_lock_coin).into(mCoinImage);
                mCoinImage.setVisibility(VISIBLE);

                mAdTitle.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8), Utils.dpToPx(8));
                params.gravity = Gravity.CENTER;
                mAdTitleContainer.setLayoutParams(params);
                FIRST_TIME = GIG_FIRST_TIME;
                mSkipButton.setVisibility(VISIBLE);

                frameId = R.id.lockscreen_tooltip_3;
                guideTitle = String.format(ResourcesUtil.getString(R.string.guide_lockscreen_title_5), Utils.getAppName(mContext));
                guideText = ResourcesUtil.getText(R.string.guide_lockscreen_content_5);
                titleId = R.id.lockscreen_guide_title_3;
                contentId = R.id.lockscreen_guide_content_3;
                closeId = R.id.fragment_lockscreen_close_tooltip_3;
            }
        } else if (mSelectedAdSource == FACEBOOK) {
            if (mFbNative != null) {
                sCoin = null;
                sIsNativeAd = true;
                String fbCategory = ResourcesUtil.getString(R.string.lockscreen_fb_ad_cat);
                adResourceId = R.drawable.bg_ads4;
                if (mBid != null && mNoticeResponse != null) {
                    sCoin = String.valueOf(mNoticeResponse.fb.coin);
                }

                // The reward limit is reached when fb.limit is at or below the local count. For
                // example, a limit of 3 with 3 rewards already used hides the coins and sets
                // FIRST_TIME to null, so no tooltip or tutorial flag is touched.
                if (mNoticeResponse != null && mNoticeResponse.fb.limit <= mFacebookLimit) {
                    FIRST_TIME = null;
                    sCoin = null;
                    mCoinImage.setVisibility(GONE);
                    mBid.setVisibility(GONE);
                } else {
                    App.picasso().load(R.drawable.ic_lock_coin).into(mCoinImage);
                    FIRST_TIME = FB_FIRST_TIME;

                    frameId = R.id.lockscreen_tooltip_2;
                    titleId = R.id.lockscreen_guide_title_2;
                    contentId = R.id.lockscreen_guide_content_2;
                    closeId = R.id.fragment_lockscreen_close_tooltip_2;
                    guideTitle = String.format(ResourcesUtil.getString(R.string.guide_lockscreen_title_2), Utils.getAppName(mContext));
                    guideText = mContext.getResources().getText(R.string.guide_lockscreen_content_2);

                    // About one time in ten, nextInt(10) returns 0. The guide text is then
                    // replaced by a tip, mIsTip is set, and the shared Facebook tutorial flag is
                    // turned on, so the tooltip below is sure to show.
                    final Random myRandom = new Random();
                    if (myRandom.nextInt(10) == 0) {
                        guideText = ResourcesUtil.getString(R.string.tip_facebook);
                        mIsTip = true;
                        mSharedBackend.setShowFbTutorial(true);
                    }

                    mPref.putBooleanValue(PREF_TORVITO_FIRST_TIME, false);
                    category = fbCategory;
                }
                title = mFbAdTitle;

                mAdTitle.setMaxLines(1);
                // A MediaView of 240 by 150 dp goes into the Facebook cover, which is then shown.
                // initUI only hides the cover again.
                MediaView mediaView = new MediaView(mContext);
                mediaView.setLayoutParams(new LayoutParams(Utils.dpToPx(240), Utils.dpToPx(150)));
                mNativeAdCover.addView(mediaView);
                mNativeAdCover.setVisibility(VISIBLE);
            } else {
                // There is no loaded native ad, so the next index is tried. The return skips the
                // common code below.
                mSelectedAdSource++;
                loadAd();
                return;
            }
        } else if (mSelectedAdSource == DEFAULT) {
            // The share card shows this app's own icon in the coin slot and hides the ad container
            // and bid. If the package lookup throws, the image keeps what it had before.
            sIsShareAd = true;
            if (mAdTitle != null) {
                mAdTitle.setMaxLines(4);
            }
            if (mCoinImage != null) {
                Drawable drawable;
                try {
                    drawable = mContext.getPackageManager().getApplicationIcon(Utils.getAppId(mContext));
                    mCoinImage.setImageDrawable(drawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            sCoin = null;
            mBid.setVisibility(GONE);
            mAdContainer.setVisibility(GONE);
            FIRST_TIME = SHARE_FIRST_TIME;
        }

        // The common part starts here. The background is loaded only when a branch picked one.
        if (mAdFrame != null && adResourceId > 0) {
            mAdFrame.setVisibility(VISIBLE);
            App.picasso().load(adResourceId).into(mAdFrame);
        }
        if (mAdTitle != null) {
            if (title != null) {
                mAdTitle.setText(title);
                mAdTitle.setVisibility(VISIBLE);
            } else {
                mAdTitle.setVisibility(GONE);
            }
        }
        if (mAdCategory != null) {
            if (category != null) {
                mAdCategory.setText(category);
                mAdCategory.setVisibility(VISIBLE);
            } else {
                mAdCategory.setVisibility(GONE);
            }
        }
        // The bid shows only when a coin value exists and the card is not the share card, for
        // example "+50" for a coin value of "50".
        if (mBid != null && sCoin != null && !sIsShareAd) {
            String coinText = String.format("+%s", sCoin);
            mBid.setText(coinText);
            mBid.setVisibility(VISIBLE);
        }
        mRightUnlock.setVisibility(VISIBLE);
        mProgressbar.setVisibility(GONE);

        // FB and GIG share the Facebook tutorial flag, while TORVITO has its own. When the shared
        // flag is off, mIsFirstTime keeps its last value.
        if (FIRST_TIME != null) {
            if (FIRST_TIME.equals(FB_FIRST_TIME) || FIRST_TIME.equals(GIG_FIRST_TIME)) {
                mIsFirstTime = mSharedBackend.getShowFbTutorial();
            } else if (FIRST_TIME.equals(TORVITO_FIRST_TIME)) {
                mIsFirstTime = mSharedBackend.getShowTorvitoTutorial();
            }
            // A tooltip appears only when the tutorial flag is on and a branch set frameId. Any
            // previous tooltip is hidden first, mToolTip then points to the new frame, and that
            // frame's close button gets this listener.
            if (mIsFirstTime && frameId != 0) {
                if (mToolTip != null) {
                    mToolTip.setVisibility(GONE);
                }
                mToolTip = mView.findViewById(frameId);
                if (mToolTip != null) {
                    mToolTip.setVisibility(VISIBLE);
                    ((TextView) mView.findViewById(titleId)).setText(guideTitle);
                    TextView textView = ((TextView) mView.findViewById(contentId));
                    textView.setText(guideText);
                    if (!mIsTip) {
                        textView.append(" " + ResourcesUtil.getString(R.string.disable_lockscreen));
                    }
                    mTooltipCloseButton = mView.findViewById(closeId);
                    mTooltipCloseButton.setOnClickListener(this);
                }
            }
        }
        // Resetting here makes any later loadAd, whether from a skip or a reattach, start again at
        // the top of the priority list.
        mSelectedAdSource = 0;
        mIsLoading = false;
    }

    /**
     * Clears the public card flags and hides the ad area and right unlock bar. Used when the
     * notice asks for shutdown and when an update is forced.
     */
    private void disableAd() {
        sIsNativeAd = false;
        sIsVideoAd = false;
        sGigsUrl = null;
        sTrackingUrl = null;
        mAdContainer.setVisibility(GONE);
        mRightUnlock.setVisibility(GONE);
    }

    /**
     * Bounces the target 150px up and back over 700ms with BACK_OUT easing, and shows this app's
     * icon beside the unlock hint. The unlock bar is disabled when the animation starts and
     * enabled again in onAnimationEnd, so taps during the bounce have no effect.
     */
    private void doBounceAnimation(final View targetView) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "translationY", 0, -150, 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Fades the guide hint in and then out; when it ends, the fade shows the lock icon
                // again.
                startAnimationFade(mGuideUnlock, mLockIcon);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabledUnlockBar(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mGuideText.setText(ResourcesUtil.getString(R.string.guide_unlock));
        Drawable drawable;
        try {
            drawable = mContext.getPackageManager().getApplicationIcon(Utils.getAppId(mContext));
            mAppIcon.setImageDrawable(drawable);
            mAppIcon.setVisibility(VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        animator.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        animator.setDuration(700);
        animator.start();
        setEnabledUnlockBar(false);
    }

    /**
     * Slides mGuideText sideways rather than targetView: direction 1 moves it to -200px and back,
     * and -1 moves it to +200px. Both icons are hidden during the slide. 500ms after it ends, a
     * left-bar target is dimmed to half alpha and the unlock bar is enabled again.
     */
    private void doXBounceAnimation(final View targetView, String guideText, final int direction) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mGuideText, "translationX", 0, direction * -200, 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                startAnimationFade(mGuideUnlock, mLockIcon);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The handler is created on the thread running the animation callback, which is
                // the UI thread, so the delayed runnable runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (direction == 1) {
                            targetView.setAlpha(0.5f);
                        }
                        setEnabledUnlockBar(true);
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mGuideText.setText(guideText);
        mAppIcon.setVisibility(GONE);
        mLockIcon.setVisibility(GONE);
        animator.setInterpolator(new EasingInterpolator(Ease.BACK_OUT));
        animator.setDuration(700);
        animator.start();
        setEnabledUnlockBar(false);
    }

    /**
     * Returns the view's centre in window coordinates. For example, a 60 by 40 view at (100, 200)
     * gives (130, 220). The touch handler uses this point as the top-left corner of a box the size
     * of the button.
     */
    private Point getLocationOfView(View v) {
        int[] locs = new int[2];
        v.getLocationInWindow(locs);
        locs[0] += v.getWidth() / 2;
        locs[1] += v.getHeight() / 2;
        return new Point(locs[0], locs[1]);
    }

    private void init(Context context) {
        // The application context is used for preferences, resources and the battery receiver.
        // mActivity keeps the original context for casts to LockScreenActivity and for dialogs.
        mContext = context.getApplicationContext();
        mActivity = (androidx.appcompat.app.AppCompatActivity) context;
        mPref = new SharedPreferencesUtil(mContext);
        mCountry = Utils.getCurrentCountry();
        // A "-" stands in the analytics event labels when the country is unknown.
        if (mCountry == null)
            mCountry = "-";

        mWorker = new BackgroundWorker((FragmentActivity) mActivity);

        // Get-or-create: an object already stored under the key is reused, otherwise a new one is
        // made and stored. onDetachedFromWindow removes all three keys.
        mBackend = (AdBackend) mWorker.get(OBJ_BACKEND);
        if (mBackend == null) {
            mBackend = new AdBackend(getContext());
            mWorker.put(OBJ_BACKEND, mBackend);
        }

        mInstalledBackend = (InstalledBackend) mWorker.get(INSTALLED_BACKEND);
        if (mInstalledBackend == null) {
            mInstalledBackend = new InstalledBackend();
            mWorker.put(INSTALLED_BACKEND, mInstalledBackend);
        }

        mNoticeBackend = (NoticeBackend) mWorker.get(OBJ_NOTICE_BACKEND);
        if (mNoticeBackend == null) {
            mNoticeBackend = new NoticeBackend();
            mWorker.put(OBJ_NOTICE_BACKEND, mNoticeBackend);
        }

        // The listener returns true for every swipe. Only an upward swipe that is longer than
        // SWIPE_MIN_DISTANCE and faster than SWIPE_THRESHOLD_VELOCITY closes the lockscreen. Y
        // grows downward, so e1.getY() - e2.getY() is positive for an upward swipe.
        mDetector = new GestureDetectorCompat(context, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (direction == Direction.up && e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    ((LockScreenActivity) mActivity).closeLockscreen(false, true);
                }
                return true;
            }
        });

        initView();
    }

    private void initSnapShot() {

    }

    /**
     * Resets the card to its loading look: the tooltip, skip button, frame, icon, category, title,
     * bid and Facebook cover are hidden, while the spinner and coin image are shown. loadAd calls
     * it on every attempt, and skipAd calls it after skipping.
     */
    private void initUI() {
        if (mToolTip != null) {
            mToolTip.setVisibility(GONE);
        }
        if (mSkipButton != null) {
            mSkipButton.setVisibility(GONE);
        }
        if (mProgressbar != null) {
            mProgressbar.setVisibility(VISIBLE);
        }
        if (mAdFrame != null) {
            mAdFrame.setVisibility(GONE);
        }
        if (mAdIcon != null) {
            mAdIcon.setVisibility(GONE);
        }
        if (mAdCategory != null) {
            mAdCategory.setVisibility(GONE);
        }
        if (mAdTitle != null) {
            mAdTitle.setVisibility(GONE);
        }
        if (mBid != null) {
            mBid.setVisibility(GONE);
        }
        if (mNativeAdCover != null) {
            mNativeAdCover.setVisibility(GONE);
        }
        if (mCoinImage != null) {
            mCoinImage.setVisibility(VISIBLE);
        }
        if (mAdIconContainer != null) {
            mAdIconContainer.setBackgroundColor(ResourcesUtil.getColor(R.color.transparent));
        }
    }

    /**
     * Marks a load as pending and clears every public card flag, so none of them describe the
     * previous card until adSuccess sets them again.
     */
    private void initVariable() {
        mIsLoading = true;
        sTrackingUrl = null;
        sGigsUrl = null;
        sIsNativeAd = false;
        sIsShareAd = false;
        sIsVideoAd = false;
        sGigsFeaturedRedirectPage = false;
        sGigsRedirectPage = false;
        sGigsVideoPage = false;
    }

    private void initView() {
        // The layout is inflated without attaching it, then added with addView only after every
        // view is looked up and configured.
        mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_lockscreen, this, false);
        final View root = mView.findViewById(R.id.root_container);
        mContainer = mView.findViewById(R.id.container);
        mAdContainer = mView.findViewById(R.id.lockscreen_ad_frame);
        mAdFrame = mView.findViewById(R.id.ad_bubble);
        mAdTitleContainer = mView.findViewById(R.id.fragment_lockscreen_ad_title_frame);
        mAdTitle = mView.findViewById(R.id.fragment_lockscreen_ad_title);
        mAdCategory = mView.findViewById(R.id.fragment_lockscreen_ad_category);
        mAdIconContainer = mView.findViewById(R.id.fragment_lockscreen_ad_icon_container);
        mAdIcon = mView.findViewById(R.id.fragment_lockscreen_ad_icon);
        mProgressbar = mView.findViewById(R.id.fragment_lockscreen_progressbar);
        mBid = mView.findViewById(R.id.fragment_lockscreen_credit);
        mRightUnlock = mView.findViewById(R.id.lockscreen_right_unlock);
        mCoinImage = mView.findViewById(R.id.lockscreen_coin);
        mSkipButton = mView.findViewById(R.id.lockscreen_skip_ad_button);
        // On Lollipop and newer, the skip button gets an 8dp elevation with a transparent outline.
        // Older versions get a round background drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSkipButton.setElevation(Utils.dpToPx(8));
            mSkipButton.setOutlineProvider(new TransparentOutlineProvider());
        } else {
            mSkipButton.setBackgroundDrawable(ResourcesUtil.getDrawable(R.drawable.round_image));
        }
        mNativeAdCover = mView.findViewById(R.id.fb_cover);
        mTemperature = mView.findViewById(R.id.fragment_lockscreen_temperature);
        mWeatherIcon = mView.findViewById(R.id.fragment_lockscreen_weather_icon);
        mLocation = mView.findViewById(R.id.fragment_lockscreen_location);
        mBattery = mView.findViewById(R.id.fragment_lockscreen_battery);
        mWeatherFont = FontCache.get("weathericon.ttf", mContext);
        mPreventClickView = mView.findViewById(R.id.lockscreen_prevent_click);

        mShimmerRightContainer = mView.findViewById(R.id.shimmer_right_view_container);
        mShimmerRightContainer.setBaseAlpha(0.7f);
        mShimmerRightContainer.setDuration(1500);
        mShimmerRightContainer.setAngle(ShimmerFrameLayout.MaskAngle.CW_180);
        mShimmerRightContainer.setMaskShape(ShimmerFrameLayout.MaskShape.LINEAR);

        mSkipDialog = mView.findViewById(R.id.skip_dialog);
        mSkipPositionButton = mView.findViewById(R.id.skip_positive);
        mSkipNegativeButton = mView.findViewById(R.id.skip_negative);
        mSkipCheckbox = mView.findViewById(R.id.skip_checkbox);

        mShutdownDialog = mView.findViewById(R.id.shutdown_dialog);
        mShutdownPositiveButton = mView.findViewById(R.id.shutdown_positive);
        mShutdownNegativeButton = mView.findViewById(R.id.shutdown_negative);

        mLeftUnlock = mView.findViewById(R.id.lockscreen_left_unlock);

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ResourcesUtil.getColor(R.color.white),
                PorterDuff.Mode.MULTIPLY);
        ImageView searchIcon = mView.findViewById(R.id.search_icon);
        searchIcon.getBackground().setColorFilter(colorFilter);
        searchIcon.setAlpha(0.5f);
        mLockIcon = mView.findViewById(R.id.lock_icon);
        mLockIcon.getBackground().setColorFilter(colorFilter);
        mAppIcon = mView.findViewById(R.id.app_icon);
        mGuideUnlock = mView.findViewById(R.id.guide_unlock);
        mLockIcon.setAlpha(0.5f);
        mGuideText = mView.findViewById(R.id.lockscreen_tutorial);

        mUpdateDialog = mView.findViewById(R.id.update_dialog);
        mUpdatePositiveButton = mView.findViewById(R.id.update_positive);
        mUpdateNegativeButton = mView.findViewById(R.id.update_negative);

        Date today = Calendar.getInstance().getTime();
        // "EEE", the short week day, reads the same on Android (which also takes "ccc") and on the
        // JVM that Robolectric runs the app on (which throws on "ccc")
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE", Locale.getDefault());
        // The pattern gives the short month name and the day without a leading zero. It uses the
        // configuration locale, while the weekday above uses the default locale.
        String month = "MMM d";
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(month, locale);
        ((TextView) mView.findViewById(R.id.fragment_lockscreen_week)).setText(String.format("%s ", dayOfWeek.format(today)));
        ((TextView) mView.findViewById(R.id.fragment_lockscreen_day)).setText(dateFormat.format(today));
        // The stored Facebook reward count is loaded here. loadAd may zero it later once the
        // interval has passed.
        mFacebookLimit = mPref.getIntValue(PREF_FB_CLICK_LIMIT, 0);
        addView(mView);

        // Every event first goes to mDetector for swipe detection. Then it drives the drag shrink
        // effect and a tap test on the skip button, and the listener returns true to consume it.
        root.setOnTouchListener(new OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mInitialY = event.getY();
                        mInitialX = event.getX();
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveY = event.getY();
                        // Scaling needs upward movement and a measured container. Until
                        // onWindowFocusChanged sets both sizes, a drag only feeds the detector.
                        if (mInitialY > moveY && mContainerHeight > 0 && mContainerWidth > 0) {
                            // shrink and fade the container while dragging upwards
                            float scale = 1 - (mInitialY - moveY) / mContainerHeight;
                            // For example, with a container height of 1000 and a drag of 250px,
                            // the scale and alpha become 0.75.
                            mContainer.setScaleX(scale);
                            mContainer.setScaleY(scale);
                            mContainer.setAlpha(scale);
                            // The lock icon's alpha rises from its resting 0.5 as the container
                            // fades. In the same example it becomes 250 / 1000 + 0.5 = 0.75.
                            mLockIcon.setAlpha((mInitialY - moveY) / mContainerHeight + 0.5f);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        Point skipButtonPoint = getLocationOfView(mSkipButton);
                        boolean isClickedOnXPoint = mInitialX >= skipButtonPoint.x &&
                                mInitialX <= skipButtonPoint.x + mSkipButton.getWidth();
                        boolean isClickedYPoint = mInitialY >= skipButtonPoint.y &&
                                mInitialY <= skipButtonPoint.y + mSkipButton.getHeight();
                        // A tap shorter than 200ms whose down point falls inside the box computed
                        // from getLocationOfView triggers the skip button's onClick path.
                        if (clickDuration < MAX_CLICK_DURATION && isClickedOnXPoint && isClickedYPoint) {
                            mSkipButton.performClick();
                        }
                        // falls through to restore the container
                    case MotionEvent.ACTION_CANCEL:
                        // Restores full size and opacity over 500ms and puts the lock icon back to
                        // its resting 0.5 alpha.
                        mContainer.animate().scaleX(1).scaleY(1).alpha(1).setDuration(500).start();
                        mLockIcon.setAlpha(0.5f);
                        break;
                }
                return true;
            }
        });

        // In builds without logging, the notice is fetched in the background and
        // onBackgroundTaskCompleted carries on from there. With logging, the cached notice is used
        // at once, and nothing loads if it is null.
        if (!App.ENABLE_LOGGER) {
            mWorker.executeNewTask(TASK_PROFILE_GET_NOTICE, null, this);
        } else {
            mNoticeResponse = NoticeBackend.getNoticeResponse();
            if (mNoticeResponse != null) {
                Update.check(mContext, mNoticeResponse, this);

                // Without a list from the server, the order is featured gigs, Facebook, TORVITO,
                // then gig category.
                String[] priorities = mNoticeResponse.lockscreen_ad_priority != null
                        ? mNoticeResponse.lockscreen_ad_priority
                        : new String[]{"gig_featured", "fb", "torvito", "gig_category"};
                setLockscreenAdPriority(priorities);

                // A shutdown notice shows the dialog, disables the ad and stops without loading
                // any card.
                if (mNoticeResponse.shutdown) {
                    openShutdownDialog();
                    disableAd();
                    return;
                }
                loadAd();
            }
        }
        
        mSharedBackend = new SharedBackend(getContext());
    }

    /**
     * Tries the source at mSelectedAdSource. An enabled source starts an asynchronous request and
     * returns, and its callback later calls adSuccess or adFailed. A disabled source, or a missing
     * notice, falls to the bottom, which tries the next index. Any index that matches no source,
     * DEFAULT included, goes to adSuccess, which ends the chain.
     */
    private void loadAd() {
        if (mIsLoading) {
            return;
        }
        initUI();
        initVariable();
        Logger.e("mSelectedAdSource:" + mSelectedAdSource);

        if (mSelectedAdSource == TORVITO) {
            if (mNoticeResponse != null && mNoticeResponse.torvito != null && mNoticeResponse.torvito.enable) {
                mWorker.executeNewTask(TASK_GET_ITEM, null, this);
                return;
            }
        } else if (mSelectedAdSource == FACEBOOK) {
            if (mNoticeResponse != null && mNoticeResponse.fb != null) {
                Calendar now = Calendar.getInstance();
                // Timestamps count in seconds, since the interval is added as seconds. For
                // example, with a stored time t and an interval of 86400, the click count resets
                // on the first load after t + 86400 seconds.
                Calendar updateCoinAt = Utils.timestampToCalendar(mPref.getIntValue(PREF_UPDATE_FB_COIN_TIMESTAMP, 0));
                updateCoinAt.add(Calendar.SECOND, mNoticeResponse.fb.interval);
                if (now.after(updateCoinAt)) {
                    mFacebookLimit = 0;
                    mPref.putIntValue(PREF_FB_CLICK_LIMIT, 0);
                }
                // The reset above runs even when Facebook is disabled, because the enable check
                // comes after it.
                if (mNoticeResponse.fb.enable) {
                    Ad.getNativeAds(getContext(), this);
                    return;
                }
            }
        } else if (mSelectedAdSource == GIG_FEATURED || mSelectedAdSource == GIG_TASKS) {
            // Both gig indices use the same featured-tasks request. onBackgroundTaskCompleted then
            // checks whether the part for the current index is present.
            if (mNoticeResponse != null && mNoticeResponse.gig != null && mNoticeResponse.gig.enable) {
                mWorker.executeNewTask(TASK_GET_FEATURED_TASKS, null, this);
                return;
            }
        } else {
            adSuccess();
            return;
        }
        // initVariable set mIsLoading to true, so it has to be cleared here; otherwise the
        // recursive call would return at once.
        mIsLoading = false;
        mSelectedAdSource++;
        loadAd();
    }

    /**
     * Acts only when the notice asks for shutdown. KitKat and older show the dialog built into the
     * layout, while newer versions show an AlertDialog over the lockscreen.
     */
    private void openShutdownDialog() {
        if (mNoticeResponse != null && mNoticeResponse.shutdown) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (mShutdownDialog != null) {
                    mShutdownDialog.setVisibility(VISIBLE);
                }
            } else {
                promptShutdownDialog(true);
            }
        }
    }

    /**
     * KitKat and older show the in-layout skip dialog, whose buttons onClick handles. Newer
     * versions build a non-cancelable AlertDialog that uses the lockscreen window type so it
     * appears above the lock screen.
     */
    private void openSkipDialog() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (mSkipDialog != null) {
                mSkipDialog.setVisibility(VISIBLE);
            }
        } else {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.checkbox, null);
            final CheckBox checkbox = (CheckBox) view.findViewById(R.id.skip);
            Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(view)
                    .setTitle(getResources().getString(R.string.lockscreen_skip_ad_title))
                    .setMessage(getResources().getString(R.string.lockscreen_skip_ad_desc))
                    .setPositiveButton(R.string.lockscreen_skip_ad_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skips first and then saves the checkbox, so ticking it makes later
                            // skip taps go straight to skipAd.
                            skipAd();
                            mPref.putBooleanValue(LockscreenView.PREF_AD_SKIP, checkbox.isChecked());
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(Utils.getLockscreenWindowFlag());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            dialog.show();
        }
    }

    /**
     * Enables or disables both unlock bars and the lock icon together. The animations use it to
     * ignore taps until they finish.
     */
    private void setEnabledUnlockBar(boolean enabled) {
        if (mLeftUnlock != null) {
            mLeftUnlock.setEnabled(enabled);
        }
        if (mRightUnlock != null) {
            mRightUnlock.setEnabled(enabled);
        }
        if (mLockIcon != null) {
            mLockIcon.setEnabled(enabled);
        }
    }

    /**
     * Turns the server's priority list into the static source indices. Each index is the position
     * of its name in the array, so with the fallback order {"gig_featured", "fb", "torvito",
     * "gig_category"} this gives GIG_FEATURED=0, FACEBOOK=1, TORVITO=2, GIG_TASKS=3. A name that
     * is not listed stays -1 and is never reached, because mSelectedAdSource only counts up from
     * 0. For a duplicated name, indexOf keeps the first position.
     */
    private void setLockscreenAdPriority(String[] priorities) {
        FACEBOOK = Arrays.asList(priorities).indexOf("fb");
        TORVITO = Arrays.asList(priorities).indexOf("torvito");
        GIG_TASKS = Arrays.asList(priorities).indexOf("gig_category");
        GIG_FEATURED = Arrays.asList(priorities).indexOf("gig_featured");
        // DEFAULT is one past the largest index set. The fallback order gives a maximum of 3 and
        // DEFAULT 4. For {"fb", "torvito"}, FACEBOOK is 0, TORVITO is 1, both gig indices are -1
        // and DEFAULT is 2. A list naming none of the four gives DEFAULT 0.
        Stack<Integer> stack = new Stack<>();
        stack.push(FACEBOOK);
        stack.push(TORVITO);
        stack.push(GIG_TASKS);
        stack.push(GIG_FEATURED);
        int max = Integer.MIN_VALUE;
        while (!stack.isEmpty()) {
            max = Math.max(stack.pop(), max);
        }
        DEFAULT = max + 1;
    }

    /**
     * Skips the current card. For an TORVITO ad, the skip is posted in the background and the next
     * load starts when that task completes. For gigs, the gig id is added to a stored set of
     * skipped ids and a reload begins at once.
     */
    private void skipAd() {
        if (mAppId != null) {
            // The skip is recorded in the background. Its completion calls loadAd, which is how
            // the next card appears on this path.
            mWorker.executeNewTask(TASK_SKIP_AD, null, this);
            // HeadRequestService gets the tracking URL of the ad being skipped. sTrackingUrl still
            // holds it at this point because no new load has started yet.
            Intent intent = new Intent(mContext, HeadRequestService.class);
            intent.putExtra("tracking_url", sTrackingUrl);
            mContext.startService(intent);
            // Clearing the app id makes the next skip take one of the gig branches, unless a new
            // TORVITO card sets it again.
            mAppId = null;
        } else if (mGigsResponse != null && mGigsResponse.featured_gigs != null && !mGigCategoryShown) {
            // The id is stored as a string, and adding an id that is already in the set leaves the
            // set unchanged.
            Set<String> gigIds = mPref.getStringSetValue(PREF_SKIP_GIG_FEATURED, new HashSet<String>());
            gigIds.add(String.valueOf(mGigsResponse.featured_gigs.id));
            mPref.putStringSetValue(PREF_SKIP_GIG_FEATURED, gigIds);
            loadAd();
        } else if (mGigsResponse != null && mGigsResponse.gig_category != null) {
            Set<String> gigIds = mPref.getStringSetValue(PREF_SKIP_GIG_TASKS, new HashSet<String>());
            gigIds.add(String.valueOf(mGigsResponse.gig_category.id));
            mPref.putStringSetValue(PREF_SKIP_GIG_TASKS, gigIds);
            loadAd();
        }
        // This reset runs for every branch, including when none matched, so the card returns to
        // its loading look and the next load starts from index 0.
        initUI();
        mSelectedAdSource = 0;
        mIsLoading = false;
    }

    /**
     * Fades the view in, waits 500ms after the fade-in ends, then fades it out. When the fade-out
     * ends, the view is hidden and endView is shown. The animations load from resources each time
     * this is called.
     */
    private void startAnimationFade(final View view, final View endView) {
        final Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        final Animation animFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
        view.startAnimation(animFadeIn);
        view.setVisibility(VISIBLE);
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.startAnimation(animFadeOut);
                    }
                }, 500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(GONE);
                endView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public Result executeTaskInBackground(String tag, Bundle args) {
        switch (tag) {
            case TASK_GET_ITEM:
                return mBackend.getItem();
            case TASK_SKIP_AD:
                return mInstalledBackend.postSkippedApp(mAd, Utils.nowTimestamp());
            case TASK_PROFILE_GET_NOTICE:
                return mNoticeBackend.getItem();
            case TASK_GET_FEATURED_TASKS:
                return mBackend.getFeaturedTasks();
        }
        return null;
    }

    @Override
    public void facebookClicked() {
        if (mFbNative != null && mFbNative.isAdLoaded() && mAdFrame != null) {
            mAdFrame.performClick();
            if (sCoin != null && mNoticeResponse != null && mNoticeResponse.fb.limit > mFacebookLimit) {
                Intent intent = new Intent(mContext, RequestService.class);
                intent.putExtra("amount", Integer.valueOf(sCoin));
                intent.putExtra("title", "Fb Ad- " + mFbAdTitle);
                intent.putExtra("fbId", mFbId);
                mContext.startService(intent);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsStateAlreadySaved = false;
        if (mContext != null && !mIsRegisteredReceiver) {
            mIsRegisteredReceiver = true;
            mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (mPreventClickView != null) {
            mPreventClickView.setOnClickListener(this);
        }
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(this);
        }
        if (mTooltipCloseButton != null) {
            mTooltipCloseButton.setOnClickListener(this);
        }
        if (mShimmerRightContainer != null) {
            mShimmerRightContainer.startShimmerAnimation();
        }
        if (mSkipPositionButton != null) {
            mSkipPositionButton.setOnClickListener(this);
        }
        if (mSkipNegativeButton != null) {
            mSkipNegativeButton.setOnClickListener(this);
        }
        if (mShutdownPositiveButton != null) {
            mShutdownPositiveButton.setOnClickListener(this);
        }
        if (mShutdownNegativeButton != null) {
            mShutdownNegativeButton.setOnClickListener(this);
        }
        if (mLeftUnlock != null) {
            mLeftUnlock.setOnClickListener(this);
        }
        if (mRightUnlock != null) {
            mRightUnlock.setOnClickListener(this);
        }
        if (mLockIcon != null) {
            mLockIcon.setOnClickListener(this);
        }
        if (mUpdatePositiveButton != null) {
            mUpdatePositiveButton.setOnClickListener(this);
        }
        if (mUpdateNegativeButton != null) {
            mUpdateNegativeButton.setOnClickListener(this);
        }
        if (mReloadAd) {
            if (mToolTip != null) {
                mToolTip.setVisibility(GONE);
            }
            if (mSkipButton != null) {
                mSkipButton.setVisibility(GONE);
            }
            if (mRightUnlock != null) {
                mRightUnlock.setVisibility(GONE);
            }
            if (mNativeAdCover != null) {
                mNativeAdCover.setVisibility(GONE);
            }
            if (mProgressbar != null) {
                mProgressbar.setVisibility(VISIBLE);
            }
            // loadAd still returns at once if an earlier attempt left mIsLoading set to true.
            mSelectedAdSource = 0;
            loadAd();
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        if (result == null) {
            return;
        }
        switch (tag) {
            case TASK_GET_ITEM:
                if (result.isSuccess()) {
                    mReloadAd = false;
                    if (result.getResult() instanceof AdsResponse) {
                        AdsResponse response = (AdsResponse) result.getResult();
                        if (response != null && response.success && response.ads != null && response.ads.length > 0) {
                            // Only the first ad in the response is used.
                            mAd = response.ads[0];
                            adSuccess();
                            return;
                        } else {
                            if (mPref == null) {
                                mPref = new SharedPreferencesUtil(getContext());
                            }
                            // The no-ad event is rate limited. With a last send at t and an EXPIRY
                            // of 3600, nothing is logged again until after t + 3600 seconds, and
                            // the send time is stored only when an event goes out.
                            Calendar sendEventAt = Utils.timestampToCalendar(mPref.getIntValue(PREF_SEND_EVENT_TIME, 0));
                            sendEventAt.add(Calendar.SECOND, EXPIRY);
                            Calendar now = Calendar.getInstance();
                            if (response != null && now.after(sendEventAt)) {
                                if (Locker.isIntercom(getContext())) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("reason", response.reason);
                                    Intercom.client().logEvent("no_torvito_ad", params);
                                } else {
                                    Locker.isSyneVik(getContext());
                                }
                                mPref.putIntValue(PREF_SEND_EVENT_TIME, Utils.nowTimestamp());
                            }
                        }
                    }
                }
                // Every path that does not show an ad ends here: a failed call, a wrong result
                // type, or an empty ad list. It marks the card for reload on the next attach and
                // moves on to the next source.
                mReloadAd = true;
                adFailed();
                break;
            case TASK_PROFILE_GET_NOTICE:
                // A successful notice sets the priorities before loading. A failed or null notice
                // still calls loadAd with whatever static indices are already set.
                if (result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    if (mNoticeResponse != null) {
                        if (!App.ENABLE_LOGGER) {
                            // With logging enabled, initView has already run the update check on
                            // the cached notice, so it is not repeated here.
                            Update.check(mContext, mNoticeResponse, this);
                        }
                        String[] priorities = mNoticeResponse.lockscreen_ad_priority != null
                                ? mNoticeResponse.lockscreen_ad_priority
                                : new String[]{"gig_featured", "fb", "torvito", "gig_category"};
                        setLockscreenAdPriority(priorities);

                        if (mNoticeResponse.shutdown) {
                            openShutdownDialog();
                            disableAd();
                            return;
                        }
                    }
                }
                loadAd();
                break;
            case TASK_SKIP_AD:
                // Once the skip has been posted, the next card loads whatever the outcome, as long
                // as the result is not null.
                loadAd();
                break;
            case TASK_GET_FEATURED_TASKS:
                if (result.isSuccess()) {
                    mGigsResponse = (LockscreenGigsResponse) result.getResult();
                    if (mGigsResponse != null) {
                        // A card is shown only when the part for the current index is present. For
                        // example, at GIG_TASKS with only featured_gigs in the response, control
                        // goes to adFailed.
                        if ((mGigsResponse.featured_gigs != null && mSelectedAdSource == GIG_FEATURED) ||
                                (mGigsResponse.gig_category != null && mSelectedAdSource == GIG_TASKS)) {
                            adSuccess();
                            return;
                        }
                    }
                }
                mReloadAd = true;
                adFailed();
                break;
        }
    }

    @Override
    public void onCallbackDismiss(Update.UpdateCallback callback) {
        ((LockScreenActivity) mActivity).onPinValidate(callback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_lockscreen_close_tooltip_1 ||
                id == R.id.fragment_lockscreen_close_tooltip_2 ||
                id == R.id.fragment_lockscreen_close_tooltip_3 ||
                id == R.id.fragment_lockscreen_close_tooltip_4) {
            // Closing a tooltip turns off the matching shared tutorial flag, stores false under
            // the FIRST_TIME key and drops the tooltip reference. A detach that follows then has
            // no tooltip to mark as seen.
            if (mToolTip != null) {
                if (FIRST_TIME.equals(FB_FIRST_TIME) || FIRST_TIME.equals(GIG_FIRST_TIME)) {
                    mSharedBackend.setShowFbTutorial(false);
                } else if (FIRST_TIME.equals(TORVITO_FIRST_TIME)) {
                    mSharedBackend.setShowTorvitoTutorial(false);
                }
                mIsFirstTime = false;
                mPref.putBooleanValue(FIRST_TIME, false);
                mToolTip.setVisibility(GONE);
                mToolTip = null;
            }
        } else if (id == R.id.lockscreen_skip_ad_button) {
            // When the user has chosen to skip without asking, the dialog is not shown.
            if (mPref.getBooleanValue(PREF_AD_SKIP, false)) {
                skipAd();
            } else {
                openSkipDialog();
            }
        } else if (id == R.id.skip_positive) {
            skipAd();
            mPref.putBooleanValue(PREF_AD_SKIP, mSkipCheckbox.isChecked());
            mSkipDialog.setVisibility(GONE);
        } else if (id == R.id.skip_negative) {
            mSkipDialog.setVisibility(GONE);
        } else if (id == R.id.shutdown_positive) {
            if (mActivity != null) {
                ((LockScreenActivity) mActivity).onPinValidate(true);
            }
            Utils.redirectFacebookPage(mActivity);
        } else if (id == R.id.shutdown_negative) {
            if (mActivity != null) {
                ((LockScreenActivity) mActivity).onPinValidate(true);
                Utils.openShutdownEmailIntent(mActivity);
            }
        } else if (id == R.id.lockscreen_left_unlock) {
            // Tapping a bar makes it fully opaque and slides a hint. The left bar uses direction 1
            // and the search hint; the right bar uses -1, with the app hint on the share card and
            // the ad hint otherwise.
            mLeftUnlock.setAlpha(1);
            doXBounceAnimation(mLeftUnlock, ResourcesUtil.getString(R.string.guide_search), 1);
        } else if (id == R.id.lockscreen_right_unlock) {
            mRightUnlock.setAlpha(1);
            doXBounceAnimation(mRightUnlock, sIsShareAd
                            ? String.format(ResourcesUtil.getString(R.string.guide_app), ResourcesUtil.getString(R.string.app_name))
                    : ResourcesUtil.getString(R.string.guide_ad), -1);
        } else if (id == R.id.lock_icon) {
            // The lock icon hides itself. doBounceAnimation's fade brings it back when the hint
            // fades out.
            mLockIcon.setVisibility(GONE);
            doBounceAnimation(mContainer);
        } else if (id == R.id.update_positive) {
            // A redirect notice opens the store listing for the migrate target. Otherwise, the
            // mInStore value saved by onComplete chooses between the store listing and installing
            // the APK directly.
            if (Update.isRedirectPage(mNoticeResponse)) {
                Update.openPlayStore(mContext, mNoticeResponse.migrate);
            } else {
                if (mInStore) {
                    Update.openPlayStore(mContext, mNoticeResponse.update);
                } else {
                    Update.installApk(mContext, mNoticeResponse, mIsUpgrade);
                }
            }
            if (mActivity != null) {
                ((LockScreenActivity) mActivity).onPinValidate();
            }
            mUpdateDialog.setVisibility(GONE);
        } else if (id == R.id.update_negative) {
            // Dismissing validates the PIN only when the update is forced, for a migrate in the
            // upgrade case or an upgrade otherwise.
            if (mNoticeResponse != null && ((mIsUpgrade && mNoticeResponse.force_migrate != null && mNoticeResponse.force_migrate) ||
                    (!mIsUpgrade && mNoticeResponse.force_upgrade))) {
                ((LockScreenActivity) mActivity).onPinValidate();
            }
            mUpdateDialog.setVisibility(GONE);
        }
    }

    @Override
    public void onClickPlayStoreComplete() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    @Override
    public void onComplete(boolean success, boolean isUpgrade, boolean inStore) {
        if (success) {
            if (!mIsStateAlreadySaved) {
                mInStore = inStore;
                mIsUpgrade = isUpgrade;
                Update.openPromptDialog(mActivity, mNoticeResponse, isUpgrade, inStore, this);
                if (mNoticeResponse != null) {
                    if (mUpdateDialog != null) {
                        mSetNoAd = true;

                        if ((mIsUpgrade && mNoticeResponse.force_migrate != null && mNoticeResponse.force_migrate) ||
                                (!mIsUpgrade && mNoticeResponse.force_upgrade)) {
                            mAdContainer.setVisibility(GONE);
                            mRightUnlock.setVisibility(GONE);
                            initVariable();
                            mSelectedAdSource = DEFAULT;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(int progress, int max, boolean downloadInBackground) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsStateAlreadySaved = true;

        mWorker.remove(OBJ_BACKEND);
        mWorker.remove(OBJ_NOTICE_BACKEND);
        mWorker.remove(INSTALLED_BACKEND);
        if (mFbNative != null) {
            mFbNative.destroy();
        }
        if (mIsRegisteredReceiver) {
            mContext.unregisterReceiver(mBatInfoReceiver);
            mIsRegisteredReceiver = false;
        }
        if (mPreventClickView != null) {
            mPreventClickView.setOnClickListener(null);
        }
        if (mToolTip != null) {
            mTooltipCloseButton.setOnClickListener(null);
        }
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(null);
        }
        if (mTooltipCloseButton != null) {
            mTooltipCloseButton.setOnClickListener(null);
        }
        if (mShimmerRightContainer != null) {
            mShimmerRightContainer.stopShimmerAnimation();
            mShimmerRightContainer.destroyDrawingCache();
        }
        // A tooltip that was still showing counts as seen on detach. Its shared tutorial flag and
        // its FIRST_TIME preference are set to false, so the next lockscreen does not show it
        // again.
        if (mIsFirstTime) {
            mIsFirstTime = false;
            if (FIRST_TIME.equals(FB_FIRST_TIME) || FIRST_TIME.equals(GIG_FIRST_TIME)) {
                mSharedBackend.setShowFbTutorial(false);
            } else if (FIRST_TIME.equals(TORVITO_FIRST_TIME)) {
                mSharedBackend.setShowTorvitoTutorial(false);
            }
            mPref.putBooleanValue(FIRST_TIME, false);
        }
        if (mSkipPositionButton != null) {
            mSkipPositionButton.setOnClickListener(null);
        }
        if (mSkipNegativeButton != null) {
            mSkipNegativeButton.setOnClickListener(null);
        }
        if (mShutdownPositiveButton != null) {
            mShutdownPositiveButton.setOnClickListener(null);
        }
        if (mShutdownNegativeButton != null) {
            mShutdownNegativeButton.setOnClickListener(null);
        }
        if (mLeftUnlock != null) {
            mLeftUnlock.setOnClickListener(null);
        }
        if (mRightUnlock != null) {
            mRightUnlock.setOnClickListener(null);
        }
        if (mLockIcon != null) {
            mLockIcon.setOnClickListener(null);
        }
        if (mUpdatePositiveButton != null) {
            mUpdatePositiveButton.setOnClickListener(null);
        }
        if (mUpdateNegativeButton != null) {
            mUpdateNegativeButton.setOnClickListener(null);
        }
    }

    @Override
    public void onForceDismiss() {
        ((LockScreenActivity) mActivity).onPinValidate();
    }

    @Override
    public void onNativeAdError() {
        adFailed();
    }

    @Override
    public void onNativeAdsLoaded(NativeAd[] nativeAds) {
        mFbNative = nativeAds[0];
        mFbId = mFbNative.getId();
        mFbAdTitle = mFbNative.getAdvertiserName();
        adSuccess();
    }

    @Override
    public void onPlayStoreComplete() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mContainerHeight = mContainer.getHeight();
        mContainerWidth = mContainer.getWidth();
        if (hasFocus) {
            LockUtil.openLockScreenService(getContext(), false);
        }
    }

    /**
     * Each button hands a ContactCallback to the activity through onCallbackDismiss; the
     * callback's onComplete opens the Facebook page or the shutdown email. The lockscreen window
     * type is applied only when showOverLockscreen is true.
     */
    public void promptShutdownDialog(final boolean showOverLockscreen) {
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setTitle(R.string.sorry)
                .setMessage(R.string.dialog_shutdown_message)
                .setPositiveButton(R.string.facebook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCallbackDismiss(new Update.ContactCallback() {
                            @Override
                            public void onComplete() {
                                Utils.redirectFacebookPage(getContext());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCallbackDismiss(new Update.ContactCallback() {
                            @Override
                            public void onComplete() {
                                Utils.openShutdownEmailIntent(mActivity);
                            }
                        });
                    }
                }).create();
        if (showOverLockscreen) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setType(Utils.getLockscreenWindowFlag());
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
        dialog.show();
    }

    @Override
    public void onCallbackDismiss(Update.ContactCallback callback) {
        ((LockScreenActivity) mActivity).onPinValidate(callback);
    }
}
