/*
 * Backs the "more" entry of the history list: bind stores the adapter position as the tag of the
 * tap area, so a click handler can tell which row was tapped.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.moo.booster.thor.R;

public class HistoryMore {
    private int position;

    public int getPosition() {
        return position;
    }

    public void bind(HistoryMore.ViewHolder holder, int position) {
        if (holder.tapContainer != null) {
            holder.tapContainer.setTag(position);
        }
    }

    public static class ViewHolder {
        public CardView card;
        public RelativeLayout tapContainer;

        public ViewHolder(View view) {
            this.card = (CardView) view.findViewById(R.id.card);

            View tap = view.findViewById(R.id.tap);
            // The tap view is kept only when it is a RelativeLayout; otherwise tapContainer stays
            // null and bind does nothing.
            if (tap != null && tap instanceof RelativeLayout) {
                this.tapContainer = (RelativeLayout) tap;
            }
        }
    }
}
