/*
 * Represents a tappable "more" card of a given type; bindView only tags the tap area with the row
 * position, and getType tells the caller which kind it is.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.moo.booster.thor.R;

public class OfferMore {

    private int type;

    public OfferMore(int type) {
        this.type = type;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            // Only the tag changes per bind; the card view is looked up but not touched.
            holder.tapView.setTag(position);
        }
    }

    public int getType() {
        return type;
    }

    public static class ViewHolder {
        public CardView cardView;
        public RelativeLayout tapView;

        public ViewHolder(View view) {
            this.cardView = (CardView) view.findViewById(R.id.card);
            this.tapView = (RelativeLayout) view.findViewById(R.id.tap);
        }
    }
}
