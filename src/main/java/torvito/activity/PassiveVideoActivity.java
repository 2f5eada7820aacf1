/*
 * Runs a landscape screen that plays rewarded video ads in a repeating loop and falls back to
 * another video path or a retry dialog when no ad network can serve. onCreate reads the cached
 * notice and profile and fills enabledAds with the networks to try. startVideoAd tries MoPub
 * first, then Fyber. The load callback decrements a stored watch count before showing the ad. The
 * close callback arms passiveDelayTask to start the next ad after the configured interval, and
 * error callbacks drop the failing network and try again. Two AlarmManager alarms, a reset and a
 * notify, both aimed at ResetVideoReceiver, track when the daily limit is exhausted and when a
 * video was watched.
 */
package torvito.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.core.Analytics;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.receiver.ResetVideoReceiver;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.fyber.Fyber;
import com.moo.booster.thor.R;
import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import moo.locker.util.ResourcesUtil;

public class PassiveVideoActivity extends AppCompatActivity implements Ad.RewardedVideoAdListener, View.OnClickListener {
    /**
     * Wait in milliseconds between the close of one ad and the start of the next; the default is
     * 10 s, and startVideoAd replaces it with the notice value.
     */
    private int delay = 10 * 1000;
    private Handler handler;
    /**
     * True while a post-close wait is in progress, so onResume knows to re-post passiveDelayTask
     * after onPause removed it.
     */
    private boolean delayPending;
    private Button stopButton;
    private TextView titleText;
    private String[] tips;
    private View containerView;
    /**
     * Set in onDestroy so that a passiveDelayTask run arriving late does nothing.
     */
    private boolean destroyed;
    private SharedPreferencesUtil prefs;
    private AlarmManager alarmManager;
    private NoticeResponse notice;
    private ProfileResponse profile;
    private PendingIntent resetIntent, notifyIntent;
    private AlertDialog dialog;
    /**
     * Network keys ("mopubAd", "fyberAd", "adcolonyAd") that may still be tried;
     * onRewardedVideoError removes failed keys by the network name it receives.
     */
    private ArrayList<String> enabledAds = new ArrayList<>();
    /**
     * 24 h in seconds, used by both alarm schedulers.
     */
    public static int resetIntervalSeconds = 24 * 60 * 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.trackScreen(this, "PassiveVideoActivity");

        setContentView(R.layout.activity_passive_video);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getWindow().setBackgroundDrawable(null);

        // init resources
        ResourcesUtil.init(getApplicationContext());
        tips = new String[]{ResourcesUtil.getString(R.string.video_tips_1), ResourcesUtil.getString(R.string.video_tips_2), ResourcesUtil.getString(R.string.video_tips_3)};
        containerView = findViewById(R.id.container);
        stopButton = (Button) findViewById(R.id.stop_button);
        titleText = (TextView) findViewById(R.id.title_text);
        notice = NoticeBackend.loadCachedUpdate();
        profile = ProfileBackend.loadProfile();

        prefs = new SharedPreferencesUtil(this);
        // MoPub and Fyber are only enabled when a profile exists as well, because Fyber needs
        // profile.profile.uid as its user id.
        if (notice != null) {
            if (notice.adcolony_video != null && notice.adcolony_video.enable) {
                enabledAds.add("adcolonyAd");
            }
            if (profile != null) {
                if (notice.mopub_video != null && notice.mopub_video.enable) {
                    MoPub.onCreate(this);
                    enabledAds.add("mopubAd");
                }
            }
            if (profile != null) {
                if (notice.fyber_video != null && notice.fyber_video.enable) {
                    Fyber.with(Config.facebookSecret, this)
                            .withUserId(String.valueOf(profile.profile.uid))
                            .withSecurityToken(Config.apiKey)
                            .start();
                    enabledAds.add("fyberAd");
                }
            }
        }

        // On a fresh launch the first ad starts at once; after recreation it waits 2 s instead
        // through passiveDelayTask.
        if (savedInstanceState == null) {
            startVideoAd();
        } else {
            handler = new Handler();
            handler.postDelayed(passiveDelayTask, 2000);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MoPub.onBackPressed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MoPub.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        stopButton.setOnClickListener(this);
        // Re-posts with the full delay, not the time left, so a pause restarts the wait.
        if (handler != null && delayPending) {
            handler.removeCallbacks(passiveDelayTask);
            handler.postDelayed(passiveDelayTask, delay);
        }
        // Shows one of the three tip strings at random on each resume.
        if (titleText != null && tips.length > 0) {
            titleText.setText(tips[new Random().nextInt(tips.length)]);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        stopButton.setOnClickListener(null);
        if (handler != null) {
            handler.removeCallbacks(passiveDelayTask);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MoPub.onDestroy(this);
        // Cancels any rewarded video in progress, and the destroyed flag below stops a queued
        // passiveDelayTask from starting a new one.
        Ad.cancelRewardedVideo();
        destroyed = true;
        if (handler != null && passiveDelayTask != null) {
            handler.removeCallbacks(passiveDelayTask);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // Orientation goes back to portrait only when the activity is really closing, not when it
        // is recreated.
        if (isFinishing()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stop_button) {
            finish();
        }
    }

    private Runnable passiveDelayTask = new Runnable() {
        @Override
        public void run() {
            // Guards against a run queued before onDestroy removed the callbacks.
            if (destroyed) {
                return;
            }
            Logger.logMessage("Passive video delay");
            // Cleared before startVideoAd so that onResume does not queue a second run.
            delayPending = false;
            startVideoAd();
        }
    };

    /**
     * Picks one network to load and sets the wait for the next cycle. If notice is null it returns
     * without loading anything or calling the fallback.
     */
    private void startVideoAd() {
        if (notice == null) {
            return;
        }
        // update delay
        delay = notice.video.passive_video_interval * 1000;

        boolean started = false;
        // check limit
        if (notice.video.enable && notice.video.limit > 0) {
            int limit = prefs.getInt("viedo_watched_left", notice.video.limit);
            // When the count is used up, the reset alarm is armed, the ad container is hidden and
            // the fallback runs instead of any network.
            if (limit <= 0) {
                // do not show ad.
                scheduleVideoReset();
                if (!isFinishing()) {
                    if (containerView != null) {
                        containerView.setVisibility(View.GONE);
                    }
                    showFallbackAd();
                }
                return;
            }
        }
        // MoPub takes priority. Because onRewardedVideoError removes the failed key from
        // enabledAds, the next call falls through to Fyber.
        if (notice.mopub_video != null && notice.mopub_video.enable && enabledAds.contains("mopubAd")) {
            Logger.logMessage("init mopub video");
            Ad.loadMopubVideo(this, notice.mopub_video, this);
            started = true;
        } else if (notice.fyber_video != null && notice.fyber_video.enable && enabledAds.contains("fyberAd")) {
            Logger.logMessage("init fyber video");
            Ad.loadFyberVideo(this, notice.fyber_video, this);
            started = true;
        }
        if(!started) {
            showFallbackAd();
        }
    }

    /**
     * When notice.is_police is true, the retry dialog is shown instead of Utils.openVideo.
     */
    private void showFallbackAd() {
        if (!notice.is_police) {
            Utils.openVideo(this, notice, false, 0, null);
        } else {
            showNoVideoDialog();
        }
    }

    /**
     * Runs once an ad has loaded. It charges one view before showing, so a stored count of 5
     * becomes 4. If no ad is actually ready, it falls back without changing the count.
     */
    private void decrementWatchCount() {
        if (Ad.hasRewardedVideo()) {
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(this);
            }
            int limit = prefs.getInt("viedo_watched_left", notice.video.limit);
            prefs.putInt("viedo_watched_left", limit - 1);
            Ad.showRewardedVideo(this);
        } else {
            showFallbackAd();
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("play_video_watched_receiver"));
        scheduleVideoNotify();
        runOnUiThread(() -> {
            handler = new Handler();
            delayPending = true;
            handler.postDelayed(passiveDelayTask, delay);
        });
    }

    @Override
    public void onRewardedVideoLoaded() {
        decrementWatchCount();
    }

    @Override
    public void onRewardedVideoError(String error, String networkName) {
        enabledAds.remove(networkName);
        if (!Ad.hasRewardedVideo() && enabledAds.isEmpty()) {
            showFallbackAd();
        } else {
            startVideoAd();
        }
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm 24 h ahead, only if no reset time is stored yet, so
     * repeated calls while the limit stays exhausted do not push it back.
     */
    private void scheduleVideoReset() {
        // schedule alarm reset after 24 hours
        Intent resetReceiver = new Intent(this, ResetVideoReceiver.class);
        resetReceiver.putExtra("video_notified", false);

        // FLAG_UPDATE_CURRENT refreshes the extras of any matching PendingIntent so the cancel
        // below targets it.
        resetIntent = PendingIntent.getBroadcast(this, 333333, resetReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (prefs.getInt("video_set_reset_time", 0) == 0) {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            }
            alarmManager.cancel(resetIntent);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, resetIntervalSeconds);
            // Stored as Unix seconds cast to int; a nonzero value marks the alarm as set.
            Long unixTime = calendar.getTimeInMillis() / 1000;
            prefs.putInt("video_set_reset_time", unixTime.intValue());

            resetIntent = PendingIntent.getBroadcast(this, 333333, resetReceiver, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), resetIntent);
            Logger.logMessage("ResetVideo:active:" + calendar.getTimeInMillis());
        }
    }

    /**
     * Unlike the reset alarm, this one is set on every close, so each watched video moves the
     * notify time to 24 h from now.
     */
    private void scheduleVideoNotify() {
        // schedule notify alarm after 24 hours
        Intent notifyReceiver = new Intent(this, ResetVideoReceiver.class);
        notifyReceiver.putExtra("video_notified", true);

        notifyIntent = PendingIntent.getBroadcast(this, 333333, notifyReceiver, PendingIntent.FLAG_IMMUTABLE);

        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, resetIntervalSeconds);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notifyIntent);
    }

    public void showNoVideoDialog() {
        // Creates a non-cancelable dialog only when none is showing; its OK button finishes the
        // activity.
        if (!isFinishing()) {
            if (dialog == null || !(dialog.isShowing() || isFinishing())) {
                dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                        .setCancelable(false)
                        .setMessage(R.string.no_video_retry)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request code 1234 are handled; this path reads the Fyber
        // engagement status.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1234:

                    String status = data.getStringExtra("ENGAGEMENT_STATUS");
                    switch (status) {
                        case "CLOSE_FINISHED":
                            Logger.logMessage("Fyber The video ad was dismissed because the user completed it");
                            // A completed Fyber video is treated like a closed rewarded video,
                            // which starts the next wait.
                            onRewardedVideoClosed();
                            break;
                        case "CLOSE_ABORTED":
                            // An aborted or failed Fyber video goes through the error path, which
                            // removes "fyberAd" and retries or falls back.
                            onRewardedVideoError("Fyber The video ad was dismissed because the user explicitly closed it", "fyberAd");
                            Logger.logMessage("Fyber The video ad was dismissed because the user explicitly closed it");
                            Analytics.sendGaEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
                            break;
                        case "ERROR":
                            onRewardedVideoError("Fyber The video ad was dismissed error during playing", "fyberAd");
                            Logger.logMessage("Fyber The video ad was dismissed error during playing");
                            Analytics.sendGaEvent("Rewarded Video", "fyber_error", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
                            break;
                    }
                    break;
            }
        }
    }
}
