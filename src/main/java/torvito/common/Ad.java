/*
 * Loads and shows rewarded videos from two ad networks, MoPub and Fyber, and opens offer walls,
 * surveys and ad links. loadRewardedVideos reads the cached notice and starts loadMopubVideo,
 * loadFyberVideo or both, and each reports back through one RewardedVideoAdListener. Later,
 * showRewardedVideo plays MoPub if it has an ad and is enabled, and otherwise starts the stored
 * Fyber intent. Static state is shared across calls: fyberAdIntent holds the last Fyber result,
 * and adCancelled is set by cancelRewardedVideo and cleared by each load; while it is set, load
 * and error callbacks are not forwarded. openAdLink records the click, pings the tracking URL,
 * rewrites it and opens it in a webview, the profile screen or a browser.
 */
package torvito.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.AdBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AdItem;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.service.HeadRequestService;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.adscendmedia.sdk.ui.OffersActivity;
import com.torvito.TorvitoAdTrackingService;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.moo.booster.thor.R;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.main.PollFish;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class Ad {
    /**
     * Handler on the looper of the thread that first loads this class; cancelRewardedVideo removes
     * pendingCancelCallback from it.
     */
    private static Handler handler = new Handler();
    /**
     * Intent delivered by Fyber's onAdAvailable. It is null until a Fyber ad is available and is
     * reset to null when Fyber reports no ad or a request error; hasFyberAd only tests it for
     * null.
     */
    private static Intent fyberAdIntent;
    /**
     * Set by cancelRewardedVideo and cleared at the start of each load. While it is true,
     * load-success and error callbacks are dropped instead of reaching the listener.
     */
    private static boolean adCancelled;
    private static Runnable pendingCancelCallback;

    public static void initAds(Context ctx) {

    }

    /**
     * Registers a fresh MoPub listener and requests a rewarded video. A null activity or a
     * disabled item sends an error to the listener at once, and nothing loads. Loaded and error
     * events are posted to the activity's UI thread, but only when the activity was not finishing
     * at registration time and no cancel has happened since.
     */
    public static void loadMopubVideo(final Activity activity, final AdItem adItem,
                                      final RewardedVideoAdListener adListener) {
        synchronized ("load_rewarded_mopub") {
            // adItem.enable is read even when activity is null, so adItem must not be null here.
            if (activity == null || !adItem.enable) {
                if (adListener != null) {
                    adListener.onRewardedVideoError("mopub activity=" + activity + ", adItem.enable=" + adItem.enable,
                            "mopubAd");
                }
                return;
            }
            adCancelled = false;

            // Clearing first drops the previous listener before the new one, which captures this
            // call's activity and adListener, is installed.
            MoPubRewardedVideos.setRewardedVideoListener(null);
            MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
                boolean rewarded = false;
                // Captured once when the listener is created; if the activity finishes later, this
                // value does not change.
                boolean activityAlive = !activity.isFinishing();

                @Override
                public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                    Log.e("MoPub", "onRewardedVideoLoadSuccess");
                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoLoaded();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull final MoPubErrorCode errorCode) {
                    Log.e("MoPub", "onRewardedVideoLoadFailure");
                    Analytics.sendErrorEvent("Rewarded Video", "mopub_error", errorCode.toString());

                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoError("Mopub Arg=" + errorCode.toString(), "mopubAd");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRewardedVideoStarted(@NonNull String adUnitId) {
                    Log.e("MoPub", "onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull final MoPubErrorCode errorCode) {
                    Log.e("MoPub", "onRewardedVideoPlaybackError");
                    Analytics.sendErrorEvent("Rewarded Video", "mopub_error", errorCode.toString());

                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoError("Mopub Arg=" + errorCode.toString(), "mopubAd");
                                }
                            }
                        });
                    }

                }

                @Override
                public void onRewardedVideoClicked(@NonNull String adUnitId) {
                }

                // Forwarded without the activityAlive or adCancelled checks and not posted to the
                // UI thread, so it arrives on whatever thread MoPub calls from.
                @Override
                public void onRewardedVideoClosed(@NonNull String adUnitId) {
                    Log.e("MoPub", "onRewardedVideoClosed:" + rewarded);
                    if (adListener != null) {
                        adListener.onRewardedVideoClosed();
                    }
                }

                @Override
                public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                    Log.e("MoPub", "onRewardedVideoCompleted:" + reward.isSuccessful());
                }
            });

            // The ad unit id is Config.oneSignalKey, the same key that hasMopubAd and
            // showRewardedVideo use. ProfileBackend.getUid() is passed as the customer id.
            MoPubRewardedVideos.loadRewardedVideo(Config.oneSignalKey, new MoPubRewardedVideoManager.RequestParameters("",
                    null,
                    null,
                    ProfileBackend.getUid()
            ));
        }
    }

    private static boolean hasFyberAd() {
        return fyberAdIntent != null;
    }

    private static boolean hasMopubAd() {
        return MoPubRewardedVideos.hasRewardedVideo(Config.oneSignalKey);
    }

    /**
     * True when either network holds a loaded ad. Unlike showRewardedVideo, it does not check the
     * notice's enable flags, so it can be true when nothing will play.
     */
    public static boolean hasRewardedVideo() {
        return hasMopubAd() || hasFyberAd();
    }

    public static void pauseAds(Activity activity) {
    }

    public static void resumeAds(Activity activity) {
    }

    /**
     * The request id is missionName::lowercased app name, for example "daily::myapp". The
     * not-available listener shows the unavailable message, and the opened listener dismisses the
     * progress snackbar.
     */
    public static void showPollfish(final Activity activity, String missionName) {
        Utils.showProgressSnackbar(ResourcesUtil.getString(R.string.login_loading), activity);

        // The Pollfish key comes from Config.getOneSignalAppId(), and the survey runs in release,
        // reward and custom modes.
        PollFish.ParamsBuilder builder = new PollFish.ParamsBuilder(Config.getOneSignalAppId());
        builder.requestUUID(missionName + "::" + Config.getAppName().toLowerCase());
        builder.releaseMode(true);
        builder.rewardMode(true);
        builder.customMode(true);
        builder.pollfishSurveyNotAvailableListener((PollfishSurveyNotAvailableListener) () -> Utils.showSnackbarWithColor("Pollfish survey not available in this moment, " +
                "please try again later", activity, R.color.primary));

        builder.pollfishOpenedListener((PollfishOpenedListener) Utils::dismissSnackbar);

        builder.build();
        PollFish.initWith(activity, builder);
        PollFish.show();

    }

    /**
     * MoPub takes priority: it is shown only when it has an ad and the cached notice enables
     * mopub_video. Otherwise the stored Fyber intent is started with request code 1234 if
     * fyber_video is enabled. With no cached notice, or when neither condition holds, nothing is
     * shown and the listener hears nothing.
     */
    public static void showRewardedVideo(Activity activity) {
        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        if (hasMopubAd() && notice != null && notice.mopub_video.enable) {
            MoPubRewardedVideos.showRewardedVideo(Config.oneSignalKey);
        } else if (hasFyberAd() && notice != null && notice.fyber_video.enable) {
            activity.startActivityForResult(fyberAdIntent, 1234);
        }
    }

    /**
     * Unlike loadMopubVideo, a null activity or a disabled item returns without telling the
     * listener. Every Fyber outcome updates fyberAdIntent, even after a cancel, while listener
     * calls follow the same activityAlive and adCancelled guard.
     */
    public static void loadFyberVideo(final Activity activity, final AdItem adItem,
                                      final RewardedVideoAdListener adListener) {
        synchronized ("load_rewarded_fyber") {
            if (activity == null || !adItem.enable) {
                return;
            }
            adCancelled = false;

            final boolean activityAlive = !activity.isFinishing();
            // The request is tagged with custom parameters pub0 to pub4 (country code, device
            // model, "fyber_video", "android" and the app name) and then sent with
            // request(activity).
            RewardedVideoRequester.create(new RequestCallback() {
                @Override
                public void onAdAvailable(final Intent intent) {
                    // Stored before the guard, so the intent stays available to showRewardedVideo
                    // even when the listener call is suppressed.
                    fyberAdIntent = intent;
                    Log.e("Fyber", "onRewardedVideoLoadSuccess");

                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoLoaded();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdNotAvailable(AdFormat adFormat) {
                    fyberAdIntent = null;
                    Logger.logMessage("Fyber Offers No ad available");

                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoError("Fyber Arg=Fyber Offers No ad available", "fyberAd");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onRequestError(RequestError requestError) {
                    fyberAdIntent = null;
                    Logger.logMessage("Something went wrong with the request: " + requestError.getDescription());

                    if (activityAlive && !adCancelled) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adListener != null) {
                                    adListener.onRewardedVideoError("Fyber Arg=Fyber Offers No ad available", "fyberAd");
                                }
                            }
                        });
                    }
                }
            }).addParameter("pub0", Utils.getCountryCode())
                    .addParameter("pub1", Utils.getDeviceModel())
                    .addParameter("pub2", "fyber_video")
                    .addParameter("pub3", "android")
                    .addParameter("pub4", Config.getAppName())
                    .request(activity);
        }
    }

    /**
     * Removes any pending cancel callback and detaches the MoPub listener, so no further MoPub
     * events, including closed, reach the old adListener. It also sets adCancelled, which silences
     * Fyber's pending callbacks. fyberAdIntent is left as it is.
     */
    public static void cancelRewardedVideo() {
        if (pendingCancelCallback != null && handler != null) {
            handler.removeCallbacks(pendingCancelCallback);
        }
        MoPubRewardedVideos.setRewardedVideoListener(null);
        adCancelled = true;
    }

    /**
     * Replaces the raw userId with the signed form from buildPeanutLabsUserId and opens the
     * greeting page inside WebviewActivity.
     */
    public static void openPeanutLabs(Activity activity, String userId) {
        userId = buildPeanutLabsUserId(Config.siteId, Config.siteKey, userId);
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("webview.type.page", "peanutlabs_page");
        intent.putExtra("pl_url", "http://www.peanutlabs.com/userGreeting.php?userId="
                + userId + "&mobile_sdk=true&ref=android_sdk");
        activity.startActivity(intent);
    }

    /**
     * Returns userId-siteId-suffix, where the suffix is the first 10 hex characters of MD5(userId
     * + siteId + siteKey). For example, userId "42" and siteId 7 give "42-7-" followed by 10
     * lowercase hex digits.
     */
    private static String buildPeanutLabsUserId(int siteId, String siteKey, String userId) {
        String toCompute = userId + Integer.toString(siteId) + siteKey;
        String md5 = "";

        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            algorithm.update(toCompute.getBytes());
            byte[] messageDigest = algorithm.digest();

            StringBuilder hexEncoded = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // "& 255" maps the signed byte to 0..255, so -1 becomes "ff" rather than
                // "ffffffff". The loop below pads single digits, so 10 becomes "0a".
                String tmp = Integer.toHexString(aMessageDigest & 255);

                while (tmp.length() < 2) {
                    tmp = "0" + tmp;
                }
                hexEncoded.append(tmp);
            }
            md5 = hexEncoded.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }

        // MD5 gives 16 bytes, which is 32 hex characters; only the first 10 are kept.
        String uidSuffix = md5.substring(0, 10);
        return userId + "-" + siteId + "-" + uidSuffix;
    }

    /**
     * Opens the Adscend offer wall with a fixed id, Config.variantId and pop. Sub ids 2 to 4 carry
     * the country code, device info and lowercased app name.
     */
    public static void openOffers(Activity act, String pop) {
        Hashtable<String, String> extraData = new Hashtable<>();
        String cc = Utils.getCountryCode();
        // Hashtable rejects null values, so an unknown country code becomes "-".
        if (cc == null) {
            cc = "-";
        }
        extraData.put(OffersActivity.SUB_ID_2, cc);
        extraData.put(OffersActivity.SUB_ID_3, Utils.getDeviceInfo());
        extraData.put(OffersActivity.SUB_ID_4, Config.getAppName().toLowerCase());
        Intent intent = OffersActivity.getIntentForOfferWall(act, "108511", Config.variantId, pop, extraData);
        act.startActivity(intent);
    }

    /**
     * Records the click, fires the original tracking URL through HeadRequestService, then rewrites
     * the URL with device parameters and opens it. With the notice's webview_app_click on, the
     * webview flag chooses WebviewActivity or ProfileActivity; otherwise a browser ACTION_VIEW
     * intent is used.
     */
    public static void openAdLink(Activity activity, torvito.backend.model.Ad ad, String trackUrl, boolean webview) {
        if (activity == null) {
            return;
        }
        InstalledBackend.queueApp(activity, ad, SyncTable.STATUS_CLICKED);

        // The service receives the URL before the rewrite below, so it sees whatever icid the
        // caller supplied.
        Intent intent = new Intent(App.getInstance(), HeadRequestService.class);
        intent.putExtra("tracking_url", trackUrl);
        activity.startService(intent);

        // Strips an existing icid value of exactly 32 characters, whether it follows "?" (with its
        // trailing "&") or a later "&", so the icid appended below is the only one. For example,
        // "x?icid=<32 chars>&a=1" becomes "x?a=1", and "x?a=1&icid=<32 chars>" also becomes
        // "x?a=1".
        trackUrl = trackUrl.replaceAll("(?<=\\?)icid=.{32}&?|&icid=.{32}","");
        String adId = Utils.getAdvertisingId();
        // Parameters are appended with "&", so trackUrl is expected to already contain a "?"; dst
        // is always 1.
        trackUrl += "&icid=" + Utils.getAndroidId() + "&app_type="+Utils.getSecurityStatus()+"&dst=" + 1 + "&adid=" + adId;

        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        if (notice != null && notice.webview_app_click) {
            if (webview) {
                Intent offerIntent = new Intent(activity, WebviewActivity.class);
                offerIntent.putExtra("webview.type.page", "offer.page");
                offerIntent.putExtra("tracking_url", trackUrl);
                activity.startActivity(offerIntent);
            } else {
                Intent profile = new Intent(activity, ProfileActivity.class);
                profile.putExtra("tracking_url", trackUrl);
                // Clears the task so ProfileActivity starts as the only screen, carrying the
                // rewritten URL as an extra.
                profile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(profile);
            }
        } else {
            try {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(trackUrl));
                browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(browse);
            } catch (ActivityNotFoundException e) {
                Utils.showSnackbarWithColor("Fail to proceed due to can't detect " +
                                "any browser. " +
                                "Please ensure that you have intalled browser like Chrome, " +
                                "Firefox" +
                                " and etc.",
                        activity, R.color.red);
            }
        }

        // Runs on every path after the null check, including when no browser is found.
        AdBackend.clearAds();
    }

    /**
     * Acts only in promo mode. It consumes the stored invitation code (reads it, then clears it)
     * and starts TorvitoAdTrackingService with an &-joined key=value string, the session cookie,
     * an encrypted time hash, the notice's app key when a notice is cached, and a debug flag. It
     * then sets enable_referral to 0. Without promoMode, the preference is read and nothing else
     * happens.
     */
    public static void startTrackingService(Context context, boolean promoMode) {
        SharedPreferencesUtil sharedPrefs = new SharedPreferencesUtil(context);
        String icc = sharedPrefs.getString("pref_invitation_code", "");

        if (promoMode) {
            sharedPrefs.putString("pref_invitation_code", "");
            Intent intent = new Intent(context, TorvitoAdTrackingService.class);
            // With no profile mail, invitation code "X", model "M" and country "US", the joined
            // string is ivc=X&phm=M&cc=US&grp=mc.
            List<String> extras = new ArrayList<>();
            ProfileResponse profileResponse = ProfileBackend.loadProfile();
            if (profileResponse != null && profileResponse.profile.u_mail != null) {
                extras.add("em=" + profileResponse.profile.u_mail);
            }

            NoticeResponse _r = NoticeBackend.loadCachedUpdate();
            // ivc is always added and is empty when no code was stored.
            extras.add("ivc=" + icc);
            extras.add("phm=" + Build.MODEL);

            String countryCode = Utils.getCountryCode();
            if (countryCode != null) {
                extras.add("cc=" + countryCode);
            }
            extras.add("grp=mc");
            intent.putExtra("norvario_data", TextUtils.join("&", extras));
            String cookie = Http.getCookie("http://www.app-host.example");
            // Only log whether a session cookie exists, never its value
            Logger.logUrl("Http.getCookie():" + (cookie == null ? "none" : "present"));
            intent.putExtra("norvario_cookie", cookie);
            intent.putExtra("norvario_app_hash", Utils.getEncryptedTime());

            if (_r != null) {
                intent.putExtra("norvario_app_key", _r.app_key);
            }

            intent.putExtra("norvario_debug", Config.isUploadHubDomain);
            context.startService(intent);
            intent.removeExtra("norvario_app_hash");

            sharedPrefs.putInt("enable_referral", 0);
        }
    }

    /**
     * Both networks may load at once with the same listener, so it can receive two loaded or error
     * callbacks. Nothing happens without an activity or a cached notice.
     */
    public static void loadRewardedVideos(Activity activity, RewardedVideoAdListener listener) {
        NoticeResponse notice = NoticeBackend.loadCachedUpdate();
        if (activity != null && notice != null) {
            if (notice.mopub_video != null && notice.mopub_video.enable) {
                loadMopubVideo(activity, notice.mopub_video, listener);
            }

            if (notice.fyber_video != null && notice.fyber_video.enable) {
                loadFyberVideo(activity, notice.fyber_video, listener);
            }
        }
    }

    /**
     * Loaded and error arrive on the UI thread. onRewardedVideoClosed arrives on MoPub's callback
     * thread.
     */
    public interface RewardedVideoAdListener {
        void onRewardedVideoLoaded();

        void onRewardedVideoClosed();

        /**
         * networkName is "mopubAd" or "fyberAd".
         */
        void onRewardedVideoError(String error, String networkName);
    }
}
