/*
 * Fills a VIP card from the profile: a progress bar of clicks left out of a maximum, and a title.
 * The title shows the remaining percentage or, once the limit is reached, a countdown to the next
 * reset that refreshes each second. The Handler and runnable are static and shared by all
 * instances, and bind() cancels the pending one before posting any new one. Non-VIP profiles also
 * show the sub-content and tag the container with the row position.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.Locale;

public class OfferVip {

    private static Handler handler;
    private static UpdateTimerThread timerThread;
    private boolean limitReached = false;
    private ProfileResponse profile;
    private int percent;

    public static void cancelTimer() {
        if (handler != null) handler.removeCallbacks(timerThread);
    }

    public OfferVip(ProfileResponse profile) {
        this.profile = profile;
    }

    public void bind(ViewHolder viewHolder, int position) {
        if (profile == null) return;

        cancelTimer();
        // Both counts arrive as encoded strings and are decoded with Utils.decrypt before parsing.
        // The percentage uses integer division: a maximum of 20 with 5 used leaves 15, which gives
        // 75.
        int total = Integer.parseInt(Utils.decrypt(profile.profile.max_vpn_click));
        int clicked = Integer.parseInt(Utils.decrypt(profile.profile.current_vpn_click));
        int left = total - clicked;
        percent = 100 * left / total;

        // When used clicks meet or exceed the maximum, left is zero or negative and the countdown
        // replaces the percentage text. Otherwise no timer is started and the title stays fixed.
        if (total <= clicked) {
            limitReached = true;
            handler = new Handler();
            timerThread = new UpdateTimerThread(viewHolder);
            handler.postDelayed(timerThread, 0);
        } else {
            limitReached = false;
            viewHolder.title.setText(String.format(ResourcesUtil.getString(R.string.vip_roaming_click), percent));
        }
        if (viewHolder.progressBar != null) {
            // Max is the click total and progress is the clicks left, so the bar empties as clicks
            // are used.
            viewHolder.progressBar.setMax(total);
            viewHolder.progressBar.setProgress(left);
        }
        if (viewHolder.subContent != null) {
            viewHolder.subContent.setVisibility(profile.profile.is_vip ? View.GONE : View.VISIBLE);
        }
        if (viewHolder.container != null && !profile.profile.is_vip) {
            viewHolder.container.setTag(position);
        }
    }

    public long getRemainingReset() {
        if (profile == null) return -1;
        // The reset time is widened to long, then scaled from seconds to milliseconds. Returns -1
        // when no profile is held.
        return ((long) profile.profile.next_vpn_click_reset - Utils.getCurrentTimeSeconds()) * 1000;
    }

    public static class ViewHolder {
        public View container;
        public TextView title;
        private TextView subContent;
        public ProgressBar progressBar;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.vip_container);
            title = view.findViewById(R.id.vip_title);
            progressBar = view.findViewById(R.id.vip_progress);
            subContent = view.findViewById(R.id.vip_sub_content);
        }
    }

    private class UpdateTimerThread implements Runnable {

        private ViewHolder viewHolder;

        private UpdateTimerThread(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void run() {
            long remaining = getRemainingReset();
            // Once the reset moment passes, the runnable stops reposting but leaves the last
            // countdown text in place until the card is bound again.
            if (remaining <= 0) return;

            if (viewHolder.title != null) {
                // Hours are kept modulo 24 and no day field is shown; for example, 3723000 ms
                // prints 01:02:03.
                int seconds = (int) (remaining / 1000) % 60;
                int minutes = (int) ((remaining / (60 * 1000) % 60));
                int hours = (int) ((remaining / (60 * 60 * 1000)) % 24);

                String string = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

                if (limitReached) {
                    viewHolder.title.setText(String.format(ResourcesUtil.getString(R.string.vip_roaming_limit), string));
                }
            }

            handler.postDelayed(this, 1000);
        }
    }


}
