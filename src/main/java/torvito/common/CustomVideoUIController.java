/*
 * Drives the overlay controls around an embedded video player for a coin-reward watch flow. Gig
 * responses arrive through onResponseLoaded and loadVideoInfo, and a main-looper Handler posts
 * delayed runnables that load the video. A one-second CountDownRunnable then counts watched
 * seconds up to min_watch_time before notifying the Listener that the reward can be claimed.
 * Player events arrive as VideoEventListener callbacks, which start or pause the countdown, show
 * the default controls on errors and load the pending gig when a video ends. Shared flags such as
 * counting, paused, pendingStart, awaitingReady, skipped, firstStart and freshLoad tie these paths
 * together. The host must forward onPause, onResume and onDestroy so that click handlers and
 * timers are detached and reattached.
 */
package torvito.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.App;
import torvito.core.Logger;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.andexert.library.RippleView;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;
import com.video.player.PlayerConstants;
import com.video.player.VideoControllerHost;
import com.video.player.VideoPlayerView;
import com.video.player.listeners.VideoEventListener;

import java.util.Locale;

/**
 * One object serves as the player event listener, as the click target for the stop button and the
 * ripple containers, and as the checked listener of the auto-skip switch.
 */
public class CustomVideoUIController implements VideoEventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Activity activity;
    private VideoControllerHost player;
    private VideoPlayerView videoView;
    private SharedPreferencesUtil prefs;
    private Listener listener;
    /**
     * Copied from the gig's ts field and passed back unchanged in onRewardClaimed.
     */
    private int timestamp;
    private Button openButton;
    /**
     * response is the gig currently on screen. pendingResponse is the next gig, which is loaded
     * after a skip, after the video ends, or at once when auto-skip applies.
     */
    private YoutubeGigsResponse response, pendingResponse;
    private View progressBar;
    private View autoSkipContainer;
    private SwitchCompat autoSkipSwitch;
    private View panel;
    private Handler handler;
    /**
     * Slot index passed to the double-video activity's focus, unfocus, switch and update calls;
     * the shorter constructor uses 0.
     */
    private int position;
    /**
     * Milliseconds to wait before a load is posted. It is 0 for the very first load and is set to
     * defaultDelay after each load, so later gigs wait.
     */
    private int readyDelay = 0;
    /**
     * Used when the constructor receives a delay of 0 or less.
     */
    private int defaultDelay = 10000;
    /**
     * Watched seconds; the progress bar uses the same value times 100, matching
     * setMax(min_watch_time * 100).
     */
    private float elapsed;
    private boolean skipped;
    /**
     * minWatchTime and maxErrorTime are in seconds. coins is shown on the coin label, and
     * tickCount counts countdown ticks for the current gig.
     */
    private int minWatchTime, tickCount, coins, maxErrorTime;
    private CountDownRunnable countDownRunnable;
    private DelayRunnable delayRunnable;
    private ViewDelayRunnable viewDelayRunnable;
    private ErrorCountDownRunnable errorRunnable;
    private String gid, videoId, originalUrl, videoType;
    private Button skipButton, stopButton;
    private ProgressBar progressBarLoad;
    private boolean paused;
    private boolean freshLoad;
    private View liveContainer;
    private TextView liveStatus;
    private boolean muted, hideSkip;
    private ImageButton volumeButton, pipButton;
    private boolean pendingStart;
    private boolean hasHtml;
    /**
     * True while a countdown is running; loadVideoInfo does nothing while it is set.
     */
    private boolean counting;
    private boolean errorShown;
    /**
     * Set while the reward for the current countdown is still unclaimed; clearing it in
     * tickCountdown makes onRewardClaimed fire once per countdown.
     */
    private boolean awaitingReady;
    private boolean firstStart = true;
    private boolean compact;

    private RippleView openContainer, skipContainer,
            volumeContainer, pipContainer;
    private TextView coinsButton;
    private ImageView coinsIcon;

    /**
     * Enabling and visibility move together, so a hidden volume ripple cannot take clicks.
     */
    public void setVolumeEnabled(boolean enabled) {
        volumeContainer.setEnabled(enabled);
        volumeContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * A delay of 0 or less keeps the 10000 ms default.
     */
    public CustomVideoUIController(Activity activity,
                                   Listener listener,
                                   int position, View rootView,
                                   VideoControllerHost player,
                                   VideoPlayerView videoView,
                                   int delay,
                                   boolean hideSkip) {
        initialize(activity, listener, position, rootView, player, videoView, delay, hideSkip);
    }

    public CustomVideoUIController(Activity activity,
                                   Listener listener,
                                   View rootView,
                                   VideoControllerHost player,
                                   VideoPlayerView videoView,
                                   int delay,
                                   boolean hideSkip) {
        initialize(activity, listener, 0, rootView, player, videoView, delay, hideSkip);
    }

    private void initialize(Activity activity,
                            Listener listener,
                            int position, View rootView,
                            VideoControllerHost player,
                            VideoPlayerView videoView,
                            int delay,
                            boolean hideSkip) {
        this.activity = activity;
        this.listener = listener;
        ResourcesUtil.init(this.activity);
        this.player = player;
        // For example, a delay of 5000 makes every load after the first wait 5 s; passing 0 leaves
        // 10000.
        if (delay > 0) {
            defaultDelay = delay;
        }
        // Must be assigned before bindViews, which hides the skip container based on this flag.
        this.hideSkip = hideSkip;
        bindViews(rootView);
        this.prefs = new SharedPreferencesUtil(activity);
        this.videoView = videoView;
        // Bound to the main looper so every posted runnable touches views on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.position = position;
    }

    /**
     * Compact mode hides the picture-in-picture button; the skip area is redrawn only when a next
     * gig is already waiting.
     */
    public void setCompactMode(boolean compact) {
        this.compact = compact;

        if (compact) {
            pipButton.setVisibility(View.GONE);
        } else {
            pipButton.setVisibility(View.VISIBLE);
        }

        if (pendingResponse != null) {
            refreshSkipState();
        }
    }

    /**
     * Cancels all pending runnables, then posts DelayRunnable to load videoId. A nonzero
     * readyDelay is kept only right after loadVideoInfo set freshLoad; a later ready event on the
     * same gig loads at once. Afterwards readyDelay returns to defaultDelay.
     */
    @Override
    public void onReady() {
        cancelCallbacks();
        if (readyDelay > 0 && !freshLoad) {
            readyDelay = 0;
        }
        Logger.logMessage(readyDelay + ":onReady:" + position);
        delayRunnable = new DelayRunnable(videoId);
        handler.postDelayed(delayRunnable, readyDelay);
        readyDelay = defaultDelay;
        freshLoad = false;
    }

    public String getGid() {
        return gid;
    }

    /**
     * PLAYING reapplies the mute state and, only when pendingStart is set, schedules the next
     * countdown tick 1 s later. PAUSED sets pendingStart, so the next PLAYING resumes counting.
     * ENDED either reports a live stream as offline or loads the pending gig.
     */
    @Override
    public void onStateChanged(@NonNull PlayerConstants.PlayerState state) {
        if (state == PlayerConstants.PlayerState.PLAYING) {
            Logger.logMessage("PLAYING:" + position);
            cancelErrorTimer();
            setMuted(muted);
            paused = false;
            if (pendingStart) {
                pendingStart = false;
                panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                // A null runnable means a fresh countdown, so counting is switched on here.
                // Reusing an existing runnable keeps elapsed and continues from there.
                if (countDownRunnable == null) {
                    countDownRunnable = new CountDownRunnable();
                    counting = true;
                    handler.postDelayed(countDownRunnable, 1000L);
                } else {
                    handler.postDelayed(countDownRunnable, 1000L);
                }
            }
        } else if (state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            Logger.logMessage("BUFFERING:" + position);
            panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            setMuted(muted);
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            Logger.logMessage("ENDED:" + position);
            counting = false;
            // videoType comes from loadVideoInfo, so a state change before any load has no type to
            // test.
            if (videoType.contains("youtube_live")) {
                onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
            } else {
                if (pendingResponse != null) {
                    loadVideoInfo(pendingResponse);
                }
            }
            // Marks the video as done, so a response that arrives later in onResponseLoaded is
            // loaded at once.
            skipped = true;
        } else if (state == PlayerConstants.PlayerState.PAUSED) {
            Logger.logMessage("PAUSED:" + position);
            paused = true;
            pendingStart = true;
            awaitingReady = true;
        } else if (state == PlayerConstants.PlayerState.OFFLINE) {
            Logger.logMessage("OFFLINE:" + position);
            pendingStart = false;
            onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
        } else if (state == PlayerConstants.PlayerState.VIDEOSTART) {
            // Only types containing "mixer" trigger embed playback on VIDEOSTART, and only once
            // per loaded gig; later starts just reapply mute.
            if (firstStart && videoType.contains("mixer")) {
                Logger.logMessage("VIDEOSTART:" + position);
                startEmbedPlayback();
                firstStart = false;
            } else {
                setMuted(muted);
            }
        }
    }

    /**
     * Stops and clears playback through skipEmbedVideo, and the next load runs without delay. With
     * the skip UI visible, the error code goes to the listener and the default controls return;
     * with hideSkip, only onLoadFailed is called.
     */
    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
        VideoEventListener.super.onError(error);
        skipEmbedVideo();
        readyDelay = 0;
        panel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
        if (!hideSkip) {
            errorShown = true;
            listener.onVideoError(gid, errorCode(error));
            showDefaultControls();
        } else {
            listener.onLoadFailed();
        }
    }

    @NonNull
    private String errorCode(PlayerConstants.PlayerError error) {
        return error.equals(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST) ? "2" :
                error.equals(PlayerConstants.PlayerError.HTML_5_PLAYER) ? "5" :
                        error.equals(PlayerConstants.PlayerError.VIDEO_NOT_FOUND) ? "100" :
                                error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? "101" :
                                        error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? "150" :
                                                error.equals(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE) ? "102" : "0";
    }

    /**
     * Player time is ignored; elapsed is advanced by the one-second CountDownRunnable instead.
     */
    @Override
    public void onTimeUpdate(float elapsed) {
    }

    /**
     * Credits the coin of the gig on screen before storing the new response as pending. For
     * example, with coins 0 and current coin 5 the label shows 5. The new gig loads at once only
     * when auto-skip is on or the current video was already skipped or ended.
     */
    public void onResponseLoaded(YoutubeGigsResponse response) {
        if (this.response != null) {
            this.coins += this.response.coin;
        }
        pendingResponse = response;
        refreshSkipState();

        // The continuous path below is taken only when no error is shown, the current gig is
        // continuous, and the new response succeeded without its own video_info.
        if (errorShown
                || this.response == null
                || !this.response.continuous
                || response == null
                || !response.success
                || response.video_info != null) {
            if (response != null && this.response != null) {
                if (prefs.getBoolean("yt_is_auto_skip", false) || skipped) {
                    counting = false;
                    loadVideoInfo(response);
                }
            }
            return;
        }

        // Continuous gig: keep the current video and start a new countdown on it
        syncSkipWidths();
        awaitingReady = true;
        elapsed = 0;
        skipRevealView.setVisibility(View.GONE);
        skipProgress.setProgress(0f);
        pendingStart = true;
        // Dropping the old runnable makes the PLAYING branch create a fresh one and switch
        // counting on.
        countDownRunnable = null;
        // Simulates a PLAYING event so the countdown restarts on the video already playing,
        // without reloading it.
        onStateChanged(PlayerConstants.PlayerState.PLAYING);

    }

    private RoundCornerProgressBar skipProgress;

    private View skipCoinContainer;

    /**
     * Without a pending gig, or with one whose success and video_info disagree, only the coin
     * label changes. Otherwise the enabled skip button, the green reveal overlay and a "Watch on"
     * button are shown for the current mode.
     */
    private void refreshSkipState() {
        hideControls();

        if (pendingResponse == null) {
            coinsButton.setText(String.valueOf(coins));
            return;
        }

        // success and video_info disagree: only the coin count is refreshed
        if (pendingResponse.success && pendingResponse.video_info == null
                || !pendingResponse.success && pendingResponse.video_info != null) {
            coinsButton.setText(String.valueOf(coins));
            return;
        }

        if (skipButton != null) {
            if (compact == false) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.yt_skip_video);
                int padding = Utils.dpToPx(8);
                skipButton.setPadding(padding, padding, padding, padding);
                skipContainer.setEnabled(true);

                if (hideSkip == false) {
                    skipContainer.setVisibility(View.VISIBLE);
                }
            }

            progressBarLoad.setVisibility(View.GONE);

            coinsButton.setText(String.valueOf(coins));

            // Compact mode uses a 16 dp coin icon and a 40 dp container; normal mode uses 28 dp
            // and 60 dp.
            coinsIcon.getLayoutParams().width = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            coinsIcon.getLayoutParams().height = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            skipContainer.getLayoutParams().height = Utils.dpToPx(compact ? 40 : 60);

            revealSkipView();

            skipButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        }


        if (compact == false && openButton != null && hideSkip == false) {
            if (originalUrl != null && videoType != null) {
                openButton.setEnabled(true);
                // The "_live" suffix is stripped, so a videoType of "youtube_live" gives "Watch on
                // youtube".
                openButton.setText("Watch on " + videoType.replace("_live", ""));
                openButton.setVisibility(View.VISIBLE);
            } else {
                openButton.setEnabled(false);
                openButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the picture-in-picture app-op for this app's uid; returns false below API 26 or when
     * the service is unavailable.
     */
    private boolean hasPipPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }
            return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(), Utils.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        return false;
    }

    /**
     * Ignored while counting is set, so a pending gig waits until a skip, end or reload clears the
     * flag. The player is paused and the view reset before any new state is assigned. A response
     * with HTML is loaded into the view at once; otherwise the slot is focused and
     * ViewDelayRunnable is posted after readyDelay.
     */
    public void loadVideoInfo(YoutubeGigsResponse response) {
        if (!counting) {
            Logger.logMessage("initializeYtVideoInfo:webview:" + Utils.isGoogleWebView());
            player.pause();
            videoView.reset();
            panel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
            hideControls();

            if (response.success && response.video_info != null) {
                elapsed = 0;
                this.response = response;
                // The panel takes clicks and focus only when neither hideSkip nor the gig's
                // enable_touch is set.
                panel.setClickable(!(hideSkip || response.enable_touch));
                panel.setFocusable(!(hideSkip || response.enable_touch));
                countDownRunnable = null;
                // Tells the next onReady to keep the current readyDelay instead of dropping it to
                // 0.
                freshLoad = true;
                firstStart = true;
                pendingResponse = null;
                errorShown = false;
                minWatchTime = response.video_info.min_watch_time;
                originalUrl = response.video_info.ourl;
                videoType = response.video_type;
                videoId = response.video_info.id;
                gid = response.gid;
                timestamp = response.ts;
                maxErrorTime = response.video_info.max_error_time;
                hasHtml = response.video_html != null && !response.video_html.isEmpty();
                skipRevealView.setVisibility(View.GONE);
                // Coins and ticks restart at 0 for every newly loaded gig; reloadVideo restores
                // them afterwards.
                coins = 0;
                tickCount = 0;
                coinsButton.setText(String.valueOf(coins));
                syncSkipWidths();
                skipProgress.setProgress(0f);
                // The scale is 100 per second; for example, 30 s gives a max of 3000, and after 12
                // s the progress target is 1200.
                skipProgress.setMax(response.video_info.min_watch_time * 100);
                skipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
                if (response.video_html != null && !response.video_html.isEmpty()) {
                    Logger.logMessage("response.video_info.url:" + response.video_info.url);
                    videoView.loadVideo(response.video_info.url, response.video_html);
                } else {
                    if (this.activity instanceof EmbedDoubleVideoActivity) {
                        ((EmbedDoubleVideoActivity) this.activity).focusVideo(this.position);
                    }
                    viewDelayRunnable = new ViewDelayRunnable(response);
                    handler.postDelayed(viewDelayRunnable, readyDelay);
                }
            } else {
                // Also reached when the response succeeded but has no video_info.
                listener.onLoadFailed();
            }
        }
    }

    /**
     * Looks up all controls once and loads the profile's coin image, falling back to the bundled
     * coin drawable. Each ripple container forwards its completed ripple to onClick with the
     * matching button; onPause removes these listeners and onResume sets them again.
     */
    private void bindViews(final View rootView) {
        rootView.findViewById(R.id.video_container);
        panel = rootView.findViewById(R.id.panel);
        progressBar = rootView.findViewById(R.id.progress_bar);
        autoSkipContainer = rootView.findViewById(R.id.yt_auto_skip_container);
        autoSkipSwitch = (SwitchCompat) rootView.findViewById(R.id.yt_auto_skip);
        stopButton = (Button) rootView.findViewById(R.id.stop_button);
        autoSkipSwitch.setOnCheckedChangeListener(this);
        liveContainer = rootView.findViewById(R.id.live_container);
        liveStatus = (TextView) rootView.findViewById(R.id.live_status);
        openButton = (Button) rootView.findViewById(R.id.open_button);
        openContainer = rootView.findViewById(R.id.open_container);
        skipButton = (Button) rootView.findViewById(R.id.skip_button);
        skipContainer = rootView.findViewById(R.id.skip_container);
        volumeButton = (ImageButton) rootView.findViewById(R.id.volume_button);
        volumeContainer = rootView.findViewById(R.id.volume_container);
        pipButton = (ImageButton) rootView.findViewById(R.id.pip_button);
        pipContainer = rootView.findViewById(R.id.pip_container);
        coinsIcon = (ImageView) rootView.findViewById(R.id.skip_coin_image);
        coinsButton = (TextView) rootView.findViewById(R.id.skip_coin);
        skipProgress = (RoundCornerProgressBar) rootView.findViewById(R.id.skip_progress);
        progressBarLoad = (ProgressBar) rootView.findViewById(R.id.skip_loading);
        skipCoinContainer = rootView.findViewById(R.id.skip_coin_container);
        ProfileResponse profileResponse = ProfileBackend.loadProfile();
        // The custom coin image is requested only when a profile with profile data was loaded.
        if (profileResponse != null && profileResponse.profile != null) {
            RequestCreator request = App.getPicasso().load(profileResponse.profile.coin_image);

            request.placeholder(R.drawable.img_coin_completed);
            request.error(R.drawable.img_coin_completed);
            request.into((ImageView) rootView.findViewById(R.id.skip_coin_image));
        }
        skipRevealView = rootView.findViewById(R.id.skip_reveal_view);
        if (hideSkip) {
            skipContainer.setVisibility(View.GONE);
        }

        skipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (skipButton != null) {
                    onClick(skipButton);
                }
            }
        });
        openContainer.setOnRippleCompleteListener(rippleView -> {
            if (openButton != null) {
                onClick(openButton);
            }
        });
        volumeContainer.setOnRippleCompleteListener(rippleView -> {
            if (volumeButton != null) {
                onClick(volumeButton);
            }
        });
        pipContainer.setOnRippleCompleteListener(rippleView -> {
            if (pipButton != null) {
                onClick(pipButton);
            }
        });
    }

    /**
     * The progress bar, auto-skip switch and stop button are shown only outside compact mode, with
     * the switch synced to the stored preference. The open, volume and picture-in-picture buttons
     * are hidden in every mode.
     */
    private void showDefaultControls() {
        if (!compact) {
            progressBar.setVisibility(View.VISIBLE);
            autoSkipContainer.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            autoSkipSwitch.setChecked(prefs.getBoolean("yt_is_auto_skip", false));
            if (!hideSkip) {
                skipContainer.setVisibility(View.GONE);

                skipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            }
        }
        openButton.setVisibility(View.GONE);
        volumeButton.setVisibility(View.GONE);
        pipButton.setVisibility(View.GONE);
    }

    /**
     * Picture-in-picture is offered only on API 26 and above, and only inside EmbedVideoActivity.
     */
    private boolean canEnterPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity instanceof EmbedVideoActivity;
    }

    /**
     * Measures the coin container, then copies its width to the progress bar and the reveal
     * overlay on the next layout pass. The listener removes itself, so each call resizes once.
     */
    private void syncSkipWidths() {
        skipCoinContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        coinsButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        coinsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                coinsButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                skipProgress.getLayoutParams().width = skipCoinContainer.getMeasuredWidth();
                skipRevealView.getLayoutParams().width = skipCoinContainer.getMeasuredWidth();
            }
        });

    }

    /**
     * The open button has two roles. When its text equals the skip-now string set by
     * setSkipButtonText, it asks to skip; otherwise it opens originalUrl in a browser.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_button:
                if (view instanceof Button) {
                    if (((Button) view).getText().equals(ResourcesUtil.getString(R.string.skip_video_now))) {
                        showSkipDialog();
                    } else {
                        Utils.openInBrowser(activity, originalUrl);
                    }
                }
                break;
            case R.id.skip_button:
                // In the double-video activity a skip during the cooldown is ignored, and an
                // accepted skip starts a new cooldown.
                if (activity != null && activity instanceof EmbedDoubleVideoActivity) {
                    EmbedDoubleVideoActivity embedDoubleVideoActivity = (EmbedDoubleVideoActivity) activity;
                    if (embedDoubleVideoActivity.isCooldown()) {
                        return;
                    } else {
                        embedDoubleVideoActivity.startCooldown();
                    }
                }
                onSkipClicked();
                break;
            case R.id.volume_button:
                requestVolumeToggle();
                break;
            case R.id.pip_button:
                if (canEnterPip()) {
                    if (hasPipPermission()) {
                        listener.onPipRequested();
                        pipButton.setVisibility(View.GONE);
                    } else {
                        // Without the app-op the system picture-in-picture settings page for this
                        // package opens instead.
                        Intent intent = new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, Uri.parse("package:" + Utils.getPackageName()));
                        activity.startActivity(intent);
                    }
                }
                break;
            case R.id.stop_button:
                listener.onStopRequested();
                break;
        }
    }

    /**
     * Resumes the tick directly only for non-HTML videos paused mid-countdown; HTML videos resume
     * through PLAYING with pendingStart. The error timer is armed again unless the video was
     * skipped or is counting. Click and ripple listeners removed in onPause are attached again.
     */
    public void onResume() {
        if (!hasHtml && paused && handler != null && countDownRunnable != null) {
            handler.postDelayed(countDownRunnable, 1000L);
        }
        paused = false;
        if (!skipped && !counting) {
            scheduleErrorTimer();
        }
        // A counting live stream is reloaded rather than resumed; other types just continue
        // playing.
        if (counting) if (player != null) {
            if (videoType.contains("youtube_live")) {
                reloadVideo();
            } else {
                player.play();
            }
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        skipContainer.setOnRippleCompleteListener(rippleView -> {
            if (skipButton != null) {
                onClick(skipButton);
            }
        });
        openContainer.setOnRippleCompleteListener(rippleView -> {
            if (openButton != null) {
                onClick(openButton);
            }
        });
        volumeContainer.setOnRippleCompleteListener(rippleView -> {
            if (volumeButton != null) {
                onClick(volumeButton);
            }
        });
        pipContainer.setOnRippleCompleteListener(rippleView -> {
            if (pipButton != null) {
                onClick(pipButton);
            }
        });
    }

    /**
     * Armed only for HTML videos with a positive maxErrorTime, and it replaces any earlier timer.
     * For example, 20 fires onError with UNKNOWN after 20000 ms unless PLAYING cancels it first.
     */
    private void scheduleErrorTimer() {
        if (maxErrorTime > 0 && hasHtml) {
            if (errorRunnable != null) {
                handler.removeCallbacks(errorRunnable);
            }
            errorRunnable = new ErrorCountDownRunnable();
            handler.postDelayed(errorRunnable, (maxErrorTime * 1000));
        }
    }

    /**
     * Clears all callbacks and loads the same gig again with no delay. loadVideoInfo resets
     * elapsed, tickCount, coins and pendingResponse, so they are saved before the call and
     * restored after it. The posted DelayRunnable reads the restored elapsed when it runs, so
     * non-live videos resume at the watched second. Requires a current response.
     */
    public void reloadVideo() {
        resetPlayback();
        float elapsed = this.elapsed;
        int tickCount = this.tickCount;
        YoutubeGigsResponse pendingResponse = this.pendingResponse;
        int coins = this.coins;
        // Without this, loadVideoInfo would return without loading while a countdown runs.
        counting = false;
        readyDelay = 0;
        loadVideoInfo(response);
        this.tickCount = tickCount;
        this.elapsed = elapsed;
        this.coins = coins;
        this.pendingResponse = pendingResponse;
    }

    /**
     * Always applies the mute to the player; the volume button is shown and its icon updated only
     * in the double-video activity.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        player.mute(muted);
        if (volumeButton != null && activity instanceof EmbedDoubleVideoActivity) {
            volumeButton.setVisibility(View.VISIBLE);
            int drawable = muted ? R.drawable.volume_mute : R.drawable.volume_up;
            volumeButton.setImageDrawable(ResourcesUtil.getDrawable(drawable));
        }
    }

    /**
     * Persists the choice read by onResponseLoaded and showDefaultControls.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.yt_auto_skip:
                autoSkipSwitch.setChecked(isChecked);
                prefs.putBoolean("yt_is_auto_skip", isChecked);
                break;
        }
    }

    /**
     * Removes the four tracked runnables and detaches the switch listener.
     */
    public void onDestroy() {
        cancelCallbacks();
        autoSkipSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Pauses playback, cancels the error timer and detaches click and ripple listeners. On N and
     * below this always applies; above N it applies only outside picture-in-picture, so a video in
     * PiP keeps playing.
     */
    public void onPause() {
        paused = true;
        if (activity != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N
                    || !activity.isInPictureInPictureMode()) {
                if (stopButton != null) {
                    stopButton.setOnClickListener(null);
                }
                Logger.logMessage("onPause");
                if (player != null) {
                    player.pause();
                }
                cancelErrorTimer();
                skipContainer.setOnRippleCompleteListener(null);
                openContainer.setOnRippleCompleteListener(null);
                volumeContainer.setOnRippleCompleteListener(null);

                pipContainer.setOnRippleCompleteListener(null);
            }
        }
    }

    /**
     * Clears counting first so the following loadVideoInfo is not ignored. The double-video
     * activity is told which gid left this slot before playback is stopped.
     */
    private void onSkipClicked() {
        counting = false;
        if (activity instanceof EmbedDoubleVideoActivity) {
            EmbedDoubleVideoActivity embedDoubleVideoActivity = (EmbedDoubleVideoActivity) activity;
            embedDoubleVideoActivity.updateFragment(position, gid);
        }
        skipEmbedVideo();
        if (pendingResponse != null) {
            loadVideoInfo(pendingResponse);
        }
    }

    /**
     * Releases this slot in the double-video activity and, for non-HTML videos, turns volume back
     * on and allows reloads. It then pauses, marks the video skipped and paused, resets the view,
     * and clears every pending callback. counting is left for callers to clear.
     */
    private void skipEmbedVideo() {
        Logger.logMessage("skipEmbedVideo");
        if (activity instanceof EmbedDoubleVideoActivity) {
            EmbedDoubleVideoActivity doubleVideoActivity = (EmbedDoubleVideoActivity) activity;
            doubleVideoActivity.unfocusVideo(position);
            if (!hasHtml) {
                setVolumeEnabled(true);
                doubleVideoActivity.setReloadSuppressed(false);
            }
        }
        player.pause();
        this.skipped = true;
        paused = true;
        videoView.reset();
        cancelCallbacks();
        resetPlayback();
    }

    /**
     * removeCallbacksAndMessages(null) drops everything posted on this controller's own handler,
     * including ticks and timers not tracked in fields.
     */
    private void resetPlayback() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showDefaultControls();
        panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black));
    }

    /**
     * Hides only the default controls that showDefaultControls opens.
     */
    private void hideControls() {
        progressBar.setVisibility(View.GONE);
        autoSkipContainer.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
    }

    /**
     * Shows the countdown label on a disabled skip button. For gigs with a minimum above 300 s, or
     * after more than 300 ticks, the open button switches to skip-now. For example, a 600 s
     * minimum offers skip-now from the first tick.
     */
    private void setSkipButtonText(String text) {
        hideControls();
        if (skipButton != null) {
            if (compact == false) {
                skipButton.setText(text);
                skipButton.setTextSize(12f);
                int padding = Utils.dpToPx(8);
                skipButton.setPadding(padding, padding, padding, padding);
                skipContainer.setEnabled(false);

            }


            coinsButton.setText(String.valueOf(coins));

            coinsIcon.getLayoutParams().width = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            coinsIcon.getLayoutParams().height = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            skipContainer.getLayoutParams().height = Utils.dpToPx(compact ? 40 : 60);

            skipButton.setVisibility(compact ? View.GONE : View.VISIBLE);

            syncSkipWidths();

        }

        if (compact == false && openButton != null && hideSkip == false) {
            if (minWatchTime > 300 || tickCount > 300) {
                openButton.setEnabled(true);
                openButton.setText(R.string.skip_video_now);
                openButton.setVisibility(View.VISIBLE);
            } else {
                openButton.setEnabled(false);
                openButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true while the countdown should go on. When seconds equals minWatchTime, or 0 when
     * minWatchTime is 0 and elapsed never grows, the reward is claimed once and a loader replaces
     * the skip button. For example, with a minimum of 30 the tick at second 1 shows "29s" and the
     * tick at second 30 claims.
     */
    private boolean tickCountdown(int seconds) {
        seconds = Math.round(seconds);
        tickCount++;
        if (seconds == minWatchTime || seconds == 0) {
            if (awaitingReady) {
                awaitingReady = false;
                listener.onRewardClaimed(gid, timestamp);
                skipButton.setVisibility(View.GONE);
                progressBarLoad.setVisibility(View.VISIBLE);
            }
            return false;
        }
        // Returns false once the reward is claimed or the count passes the minimum, which stops
        // the ticking.
        if (awaitingReady && seconds < minWatchTime) {
            if (hideSkip == false) {
                skipContainer.setVisibility(View.VISIBLE);
                skipContainer.setEnabled(false);
                skipButton.setVisibility(View.VISIBLE);
                progressBarLoad.setVisibility(View.GONE);
            }
            int remaining = minWatchTime - seconds;

            // Hours are dropped; for example, a remaining time of 125 gives 2 minutes and 5
            // seconds, shown as "02:05", and 3725 also shows as "02:05".
            int minutes = remaining % 3600 / 60;

            int secondsRemaining = remaining % 60;
            String shown = String.format(Locale.US, "%ds", secondsRemaining);
            if (minutes > 0) {
                shown = String.format(Locale.US, "%02d:%02d", minutes, secondsRemaining);
            }
            setSkipButtonText(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), shown));
            return true;
        }
        return false;
    }

    /**
     * Nulling the field lets later cancels skip the removal.
     */
    private void cancelErrorTimer() {
        if (errorRunnable != null) {
            handler.removeCallbacks(errorRunnable);
            errorRunnable = null;
        }
    }

    /**
     * Removes only the four tracked runnables; other posted messages remain.
     */
    private void cancelCallbacks() {
        if (handler != null) {
            if (viewDelayRunnable != null)
                handler.removeCallbacks(viewDelayRunnable);
            if (delayRunnable != null) handler.removeCallbacks(delayRunnable);
            if (errorRunnable != null) handler.removeCallbacks(errorRunnable);
            if (countDownRunnable != null) handler.removeCallbacks(countDownRunnable);
        }
    }

    /**
     * onRewardClaimed fires when the countdown reaches the minimum; onVideoError and onLoadFailed
     * report failures; onSkipConfirmed follows a skip that forfeits the reward.
     */
    public interface Listener {
        void onRewardClaimed(String gid, int ts);

        void onVideoError(String gid, String error);

        void onLoadFailed();

        void onPipRequested();

        void onStopRequested();

        void onSkipConfirmed(String gid);
    }

    /**
     * When the stored "skip_dialog_visiblity" flag is true, the skip is confirmed without asking.
     * The checkbox state is saved only when the positive button is pressed, and the dialog cannot
     * be dismissed by back or outside touch.
     */
    private void showSkipDialog() {
        if (!prefs.getBoolean("skip_dialog_visiblity", false)) {
            View checkBoxView = LayoutInflater.from(activity).inflate(R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.skip);
            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(checkBoxView)
                    .setTitle(ResourcesUtil.getString(R.string.skip_video_now))
                    .setMessage(ResourcesUtil.getString(R.string.skip_video_no_reward_desc))
                    .setPositiveButton(R.string.lockscreen_skip_ad_positive_btn, (dialog, which) -> {
                        prefs.putBoolean("skip_dialog_visiblity", checkBox.isChecked());
                        listener.onSkipConfirmed(gid);
                        skipEmbedVideo();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create().show();
        } else {
            listener.onSkipConfirmed(gid);
            skipEmbedVideo();
        }
    }

    /**
     * Expands a green circle from the top-left corner to 1.2 times the larger side; for example, a
     * 200 by 60 view reaches a radius of 240. Posting waits until the view has a size. Below
     * Lollipop the color is set without animation.
     */
    private void revealSkipView() {
        syncSkipWidths();
        skipRevealView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            skipRevealView.post(() -> {
                float finalRadius = (float) Math.max(skipRevealView.getWidth(), skipRevealView.getHeight()) * 1.2f;
                Animator anim = null;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    anim = ViewAnimationUtils.createCircularReveal(skipRevealView, 0, 0, 0, finalRadius);
                }
                skipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                anim.start();
            });
        } else {
            skipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
        }
    }


    private View skipRevealView;

    /**
     * In the double-video activity, this slot becomes the active one when none is active;
     * otherwise this player is muted.
     */
    private void startEmbedPlayback() {
        if (activity instanceof EmbedDoubleVideoActivity) {
            EmbedDoubleVideoActivity embedDoubleVideoActivity = (EmbedDoubleVideoActivity) this.activity;
            if (!embedDoubleVideoActivity.isVideoActive()) {
                embedDoubleVideoActivity.switchVideo(this.position);
            } else {
                setMuted(true);
            }
        }
    }

    /**
     * Toggling volume is done by making this slot the active video.
     */
    private void requestVolumeToggle() {
        if (activity instanceof EmbedDoubleVideoActivity) {
            EmbedDoubleVideoActivity embedDoubleVideoActivity = (EmbedDoubleVideoActivity) activity;
            embedDoubleVideoActivity.switchVideo(this.position);
        }
    }

    /**
     * Arms a new reward claim and clears the skipped mark before every load. The
     * picture-in-picture button is shown only where canEnterPip allows it.
     */
    private void prepareForPlayback() {
        awaitingReady = true;
        skipped = false;
        hideControls();
        pipButton.setVisibility(canEnterPip() ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted by scheduleErrorTimer; treats a video that did not start playing in time as an
     * unknown error.
     */
    class ErrorCountDownRunnable implements Runnable {

        @Override
        public void run() {
            onError(PlayerConstants.PlayerError.UNKNOWN);
        }
    }

    /**
     * One countdown step per second. A paused player stops ticking and drops the error timer. Each
     * step clears every pending callback, including delay runnables and the error timer, so only
     * one tick chain exists.
     */
    class CountDownRunnable implements Runnable {
        @Override
        public void run() {
            if (paused) {
                cancelErrorTimer();
                return;
            }
            handler.removeCallbacksAndMessages(null);
            // With a minimum of 0, elapsed stays at 0, so tickCountdown claims on the first tick.
            if (minWatchTime > 0) {
                elapsed++;
            }
            if (tickCountdown(Math.round(elapsed))) {
                if (skipProgress != null) {
                    // Animates over 3 s from the current bar value toward elapsed times 100.
                    ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(skipProgress, "progress", skipProgress.getProgress(), elapsed * 100);
                    progressAnimator.setDuration(3000);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();
                }
                handler.postDelayed(countDownRunnable, 1000L);
            } else {
                // At the end of a countdown, a waiting gig with a video gets its skip button
                // shown.
                if (pendingResponse != null && pendingResponse.video_info != null) {
                    refreshSkipState();
                }
            }
        }
    }

    /**
     * Captures the video id when posted, so it loads the id that was current at onReady time.
     */
    class DelayRunnable implements Runnable {
        private String videoKey;

        DelayRunnable(String videoKey) {
            this.videoKey = videoKey;
        }

        @Override
        public void run() {
            // Arms the reward and the error timer and sets pendingStart, so the first PLAYING
            // event starts counting.
            prepareForPlayback();

            scheduleErrorTimer();
            pendingStart = true;
            panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            float start = elapsed;
            // Any type containing "live" starts from 0; other types resume at elapsed, which is
            // nonzero after reloadVideo.
            if (videoType.contains("live")) {
                start = 0;
            }
            if (firstStart) {
                startEmbedPlayback();
                firstStart = false;
            }
            player.loadVideo(videoKey, start);
            readyDelay = defaultDelay;
        }
    }

    /**
     * Loads a gig without HTML into the view after readyDelay and sets pendingStart, so the first
     * PLAYING event starts counting.
     */
    class ViewDelayRunnable implements Runnable {
        private YoutubeGigsResponse response;

        ViewDelayRunnable(YoutubeGigsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            prepareForPlayback();
            pendingStart = true;
            Logger.logMessage("response.video_info.url:" + response.video_info.url);
            videoView.loadVideo(response.video_info.url, response.video_html);
            readyDelay = defaultDelay;
        }
    }
}
