/*
 * Renders a header row that, for type 1 while a double bonus is offered, counts the bonus down in
 * its title once a second. bindView cancels any earlier countdown, then posts an UpdateTimerThread
 * on a new Handler. Each tick rewrites the title, decrements the seconds and posts itself again.
 * At zero it restores the plain title and broadcasts "force_refresh". cancelTimer removes the
 * pending tick from the latest handler.
 */
package torvito.adapter.model;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

import java.util.Locale;

public class OfferHeaderCountDown {

    private int type;
    /**
     * The handler and runnable of the latest countdown; a type-1 bind replaces both, which is why
     * cancelTimer runs first.
     */
    private UpdateTimerThread timerThread;
    private Handler handler;

    public OfferHeaderCountDown(int type) {
        this.type = type;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.moreView != null) {
            holder.moreView.setVisibility(View.INVISIBLE);
        }

        if (type == 1) {
            // Without this, the previous runnable would keep ticking and writing into the same
            // name view beside the new one.
            cancelTimer();
            if (holder.nameView != null) {
                if (ProfileBackend.shouldShowDoubleBonus()) {
                    ProfileResponse profile = ProfileBackend.loadProfile();
                    handler = new Handler();
                    // The starting value is the profile's double bonus countdown, read as seconds.
                    timerThread = new UpdateTimerThread(holder, profile.profile.double_bonus_dialog.countdown, ResourcesUtil.getString(R.string.earn_title_install));
                    // A zero delay runs the first tick as soon as the handler's queue reaches it.
                    handler.postDelayed(timerThread, 0);
                } else {
                    holder.nameView.setText(ResourcesUtil.getString(R.string.earn_title_install));
                }
            }
        }
    }

    public void cancelTimer() {
        if (handler != null) {
            handler.removeCallbacks(timerThread);
        }
    }

    public static class ViewHolder {
        public LinearLayout containerView;
        public TextView nameView;
        public AppCompatTextView moreView;

        public ViewHolder(View parent) {
            View view = parent.findViewById(R.id.tap);
            // The tap id may name a view that is not a LinearLayout; then containerView stays null
            // and the cast is never tried.
            if (view != null && view instanceof LinearLayout) {
                this.containerView = (LinearLayout) view;
            }
            this.nameView = (TextView) parent.findViewById(R.id.name);
            this.moreView = (AppCompatTextView) parent.findViewById(R.id.more);
        }
    }

    private class UpdateTimerThread implements Runnable {
        private ViewHolder holder;
        private int seconds;
        private final String text;

        private UpdateTimerThread(ViewHolder holder, int seconds, String text) {
            this.holder = holder;
            this.seconds = seconds;
            this.text = text;
        }

        @Override
        public void run() {
            // At zero the runnable does not post itself again, so this is the last tick.
            if (seconds <= 0) {
                holder.nameView.setText(text);
                if (App.getInstance() != null) {
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("force_refresh"));
                }
                return;
            }

            if (holder.nameView != null) {
                int mMills = seconds;
                // Hours wrap at 24, so whole days are dropped: 3725 seconds gives 01:02:05 and
                // 90000 gives 01:00:00.
                int mSec = mMills % 60;
                int mMinutes = (mMills / 60) % 60;
                int mHours = (mMills / 3600) % 24;
                String time = String.format(Locale.US, "%02d:%02d:%02d", mHours, mMinutes, mSec);

                String timer = String.format(ResourcesUtil.getString(R.string.double_coin_countdown), time);
                holder.nameView.setText(text + " " + timer);
            }
            seconds--;
            handler.postDelayed(this, 1000);
        }
    }
}
