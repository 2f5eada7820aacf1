/*
 * Drives a row of three reward tiles (video, code and daily gem), each shown only when the cached
 * notice enables it. bindView records the holder, sets visibility and tags, and can start two
 * self-reposting one-second runnables on a shared static Handler: one counts down the gem reset,
 * the other watches a stored video reset time. Two running flags keep either timer from being
 * posted twice. updateProfile refreshes the data and may start the timers; stopTimers removes both
 * and marks spin and video valid in preferences.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

import java.util.Calendar;
import java.util.Locale;

public class OfferMisc {

    /**
     * Static, so every instance posts to the same queue; it is built on the thread that first
     * loads the class and uses that thread's looper.
     */
    private static Handler handler = new Handler();
    /**
     * Static and replaced by each new instance, so all instances share the most recently built
     * preferences wrapper.
     */
    private static SharedPreferencesUtil prefs;
    private ProfileResponse profile;
    private NoticeResponse notice;
    private UpdateTimerThread updateTimer;
    private ResetVideoTimerThread resetTimer;
    /**
     * Remaining gem reset time in seconds; the gem timer decrements it once per tick.
     */
    private int gemCountdown = 0;

    /**
     * Set when a timer is posted and cleared when it finishes or is stopped, so repeated binds and
     * profile updates post at most one runnable of each kind.
     */
    private boolean gemTimerRunning = false;
    private boolean videoTimerRunning = false;

    /**
     * Kept from the last bindView so updateProfile can start timers and update the gem text
     * without a fresh bind.
     */
    private ViewHolder holder;

    public OfferMisc(ProfileResponse profile) {
        this.profile = profile;
        prefs = new SharedPreferencesUtil(App.getInstance());
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;
        this.notice = NoticeBackend.loadCachedUpdate();

        // Reset on every call, so a gem countdown already running continues from the new duration.
        gemCountdown = this.profile.profile.gem_reset_duration;

        // The video timer starts here only after a holder has been bound and when a cached notice
        // exists.
        if (holder != null && this.notice != null && !videoTimerRunning) {
            videoTimerRunning = true;

            resetTimer = new ResetVideoTimerThread(holder);
            handler.postDelayed(resetTimer, 0);
        }

        if (holder != null && holder.gemText != null && this.profile != null) {

            if (this.profile.profile.last_free_gem != null && this.profile.profile.gem_reset_duration > 0) {
                if (!gemTimerRunning) {
                    gemCountdown = this.profile.profile.gem_reset_duration;
                    gemTimerRunning = true;

                    updateTimer = new UpdateTimerThread(holder);
                    handler.postDelayed(updateTimer, 0);
                }
            } else {
                holder.spinText.setText(R.string.claim_daily_gem);
            }
            holder.gemText.setText(this.profile.profile.gems);
        }

    }

    /**
     * Both flags are cleared, so the next bind or profile update may start fresh timers.
     */
    public void stopTimers() {
        if (handler != null) {
            handler.removeCallbacks(updateTimer);
            handler.removeCallbacks(resetTimer);

            videoTimerRunning = false;
            gemTimerRunning = false;
        }
        if (prefs != null) {
            // Both keys are set true whether or not the timers had finished.
            prefs.putBoolean("is_spin_valid", true);
            prefs.putBoolean("is_video_valid", true);
        }
    }

    public void bindView(ViewHolder holder, int position) {
        this.notice = NoticeBackend.loadCachedUpdate();
        this.holder = holder;

        // Needs the notice, its video switch and a watch view; otherwise an existing watch view is
        // hidden.
        if (this.notice != null && this.notice.video.enable && holder.watchView != null) {
            holder.watchView.setTag(position);
            holder.watchView.setVisibility(View.VISIBLE);


            if (profile != null && !videoTimerRunning) {
                videoTimerRunning = true;

                resetTimer = new ResetVideoTimerThread(holder);
                handler.postDelayed(resetTimer, 0);
            }
        } else {
            if (holder.watchView != null) {
                holder.watchView.setVisibility(View.GONE);
            }
        }

        if (holder.moocodeView != null) {
            if (notice != null && notice.code.enable) {
                holder.moocodeView.setVisibility(View.VISIBLE);
                holder.moocodeView.setTag(position);
            } else {
                holder.moocodeView.setVisibility(View.GONE);
            }
        }

        if (holder.spinView != null) {
            if (notice != null && notice.daily_gem.enable) {
                holder.spinView.setVisibility(View.VISIBLE);
                holder.spinView.setTag(position);

                // The countdown runs only with a last free gem time and a positive reset duration;
                // otherwise the tile shows the claim text.
                if (profile != null && profile.profile.last_free_gem != null && profile.profile.gem_reset_duration > 0) {
                    if (!gemTimerRunning) {
                        gemCountdown = profile.profile.gem_reset_duration;
                        gemTimerRunning = true;

                        updateTimer = new UpdateTimerThread(holder);
                        handler.postDelayed(updateTimer, 0);
                    }
                } else {
                    holder.spinText.setText(R.string.claim_daily_gem);
                }

                if (holder.gemText != null && profile != null) {
                    holder.gemText.setText(profile.profile.gems);
                }
            } else {
                holder.spinView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns the gem countdown in milliseconds, e.g. 90 gives 90000. Returns -1 with no profile
     * or no last free gem time.
     */
    public long getGemRemainingMillis() {
        if (profile == null || profile.profile.last_free_gem == null) {
            return -1;
        }
        long lastFreeGem = Integer.parseInt(profile.profile.last_free_gem);
        long resetDuration = gemCountdown * 1000L;
        return resetDuration;
    }

    public static class ViewHolder {
        public LinearLayout containerView;
        public RippleView watchView;
        public TextView watchText;
        public RippleView spinView;
        public TextView spinText;
        public RippleView moocodeView;

        /**
         * Private, so only this class writes the gem count.
         */
        private TextView gemText;

        public ViewHolder(View view) {
            this.watchView = (RippleView) view.findViewById(R.id.watch);
            this.watchText = (TextView) view.findViewById(R.id.watch_text);
            this.spinView = (RippleView) view.findViewById(R.id.spin);
            this.spinText = (TextView) view.findViewById(R.id.spin_text);
            this.gemText = (TextView) view.findViewById(R.id.gem);
            this.moocodeView = (RippleView) view.findViewById(R.id.moocode);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;

        private UpdateTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // gemCountdown seconds come back as milliseconds, so 3661 gives 3661000 here and
            // 01:01:01 below.
            long millis = getGemRemainingMillis();
            // At zero or below the tile switches to its claim text, spin is marked valid and the
            // timer stops reposting.
            if (millis <= 0) {
                holder.spinText.setText(R.string.claim_daily_gem);
                prefs.putBoolean("is_spin_valid", true);

                gemTimerRunning = false;
                return;
            }

            if (holder.spinText != null) {
                long mMills = millis / 1000;

                int mSec = (int) (mMills % 60);
                int mMinutes = (int) ((mMills / 60) % 60);
                // Hours wrap at 24, so whole days are dropped from the display.
                int mHours = (int) ((mMills / 3600) % 24);

                String time = String.format(Locale.US, "%02d:%02d:%02d", mHours, mMinutes, mSec);
                holder.spinText.setText(String.format(ResourcesUtil.getString(R.string.claim_daily_gem_time), time));
            }
            gemCountdown--;
            handler.postDelayed(this, 1000);
        }
    }

    private class ResetVideoTimerThread implements Runnable {
        private ViewHolder holder;

        private ResetVideoTimerThread(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            int resetTime;
            // Stored as epoch seconds; a missing key reads as 0, which makes the difference below
            // negative and shows the plain banner at once.
            resetTime = prefs.getInt("video_set_reset_time", 0);

            // Example: a reset time 5400 seconds ahead gives 5400000 here and 01:30:00 in the
            // timer text.
            long second = (resetTime - Utils.getCurrentTimeSeconds()) * 1000L;
            if (second <= 0) {
                // The banner arguments are, in order, gems per video, the profile's video gems,
                // videos watched and gems per video again.
                holder.watchText.setText(String.format(ResourcesUtil.getString(R.string.video_watched_banner), notice.video.per_gem, profile.profile.videos_gem, profile.profile.videos_watched, notice.video.per_gem));
                prefs.putBoolean("is_video_valid", true);

                videoTimerRunning = false;

                // Reset value
                if (resetTime > 0) {
                    // Once the stored time has passed, the watch allowance is refilled to the
                    // notice's video limit and the reset time is removed, so later runs read 0.
                    Calendar resetTimeCalendar = Utils.toCalendar(resetTime);

                    if (Calendar.getInstance().after(resetTimeCalendar)) {
                        NoticeResponse noticeRes = NoticeBackend.loadCachedUpdate();
                        // The default of 40 also replaces a non-positive limit, e.g. a limit of 0
                        // becomes 40.
                        int limit = 40;
                        if (noticeRes != null) {
                            limit = noticeRes.video.limit;
                            if (limit <= 0) {
                                limit = 40;
                            }
                        }
                        prefs.putInt("viedo_watched_left", limit);
                        prefs.remove("video_set_reset_time");
                    }
                }
                return;

            }

            if (holder.spinText != null) {
                long mMills = second / 1000;

                int mSec = (int) (mMills % 60);
                int mMinutes = (int) ((mMills / 60) % 60);
                int mHours = (int) ((mMills / 3600) % 24);

                String time = String.format(Locale.US, "%02d:%02d:%02d", mHours, mMinutes, mSec);
                holder.watchText.setText(String.format(ResourcesUtil.getString(R.string.video_watched_banner_timer), notice.video.per_gem, profile.profile.videos_gem, profile.profile.videos_watched, notice.video.per_gem, time));


            }
            // Posted again each second until the reset time is reached.
            handler.postDelayed(this, 1000);
        }
    }
}
