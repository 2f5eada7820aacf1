/*
 * Drives a quest card that counts down to the quest's end time, showing a progress bar and a
 * countdown text refreshed each second. bind() attaches the holder and posts UpdateTimerThread on
 * a Handler tied to the calling thread's looper. The handler and runnable are static, so all
 * instances share one pending countdown, and binding any instance cancels the previous one. The
 * runnable reposts itself each second until no time remains, then hides the card and clears
 * running, which lets updateProfile() restart it when a new profile arrives.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.Locale;

public class OfferQuest {

    private static Handler handler;
    private static UpdateTimerThread timerThread;
    private boolean running = false;
    private ProfileResponse profile;
    private ViewHolder viewHolder;

    public OfferQuest(ProfileResponse profile) {
        this.profile = profile;
    }

    private long getRemainingTime() {
        if (profile == null || profile.profile == null || profile.profile.quest == null) return -1;
        // The end time is widened to long before subtracting and scaling, so the millisecond value
        // cannot overflow int. For example, an end of 1000 s and a current time of 940 s give
        // 60000 ms. Returns -1 when there is no quest, which every caller treats as expired.
        return ((long) profile.profile.quest.quest_end_time - Utils.getCurrentTimeSeconds()) * 1000;
    }

    public void bind(ViewHolder viewHolder, int position) {
        if (profile != null && getRemainingTime() > 0) {
            viewHolder.container.setVisibility(View.VISIBLE);
            this.viewHolder = viewHolder;
            // Cancels the shared pending runnable before replacing it, so bind() never leaves two
            // countdowns reposting through the shared handler.
            stop();
            handler = new Handler();
            timerThread = new UpdateTimerThread(viewHolder);
            // A zero delay runs the first tick on the looper's next pass rather than inside
            // bind().
            handler.postDelayed(timerThread, 0);

            if (viewHolder.progressBar != null) {
                viewHolder.progressBar.setMax(100);
                viewHolder.progressBar.setProgress(profile.profile.quest.achievePercentage);
            }
        } else {
            viewHolder.container.setVisibility(View.GONE);
        }
    }

    public void stop() {
        if (handler != null) handler.removeCallbacks(timerThread);
    }

    public void updateProfile(ProfileResponse profile) {
        this.profile = profile;
        // The countdown is restarted only once it has stopped or never ticked. A countdown that is
        // still running simply reads the new profile on its next tick.
        if (!running && viewHolder != null) {
            handler = new Handler();
            timerThread = new UpdateTimerThread(viewHolder);
            handler.postDelayed(timerThread, 0);
        }
    }

    public static class ViewHolder {
        public View container;
        private TextView subContent;
        public ProgressBar progressBar;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.quest_container);
            progressBar = view.findViewById(R.id.quest_progress);
            subContent = view.findViewById(R.id.quest_sub_content);
        }
    }

    private class UpdateTimerThread implements Runnable {

        private ViewHolder viewHolder;

        private UpdateTimerThread(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void run() {
            long remaining = getRemainingTime();
            if (remaining <= 0) {
                running = false;
                if (viewHolder != null && viewHolder.container != null) {
                    viewHolder.container.setVisibility(View.GONE);
                }
                return;
            }

            if (viewHolder.subContent != null) {
                // Worked example: 93784000 ms is 1 day, 2 h, 3 min and 4 s, and prints 1:02:03:04.
                // 3723000 ms has no day part and prints 01:02:03.
                int seconds = (int) (remaining / 1000) % 60;
                int minutes = (int) ((remaining / (60 * 1000) % 60));
                int hours = (int) ((remaining / (60 * 60 * 1000)) % 24);
                int days = (int) (remaining / (24 * 60 * 60 * 1000));

                String string;
                if (days > 0) {
                    string = String.format(Locale.US, "%d:%02d:%02d:%02d", days, hours, minutes, seconds);
                } else {
                    string = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                }

                viewHolder.container.setVisibility(View.VISIBLE);
                // The quest content is used as the format pattern, and the countdown string fills
                // its first placeholder.
                viewHolder.subContent.setText(String.format(profile.profile.quest.content, string));

                running = true;
            }

            // Reposts itself every second until the expiry branch returns early; stop() removes it
            // through the shared handler.
            handler.postDelayed(this, 1000);
        }
    }
}
