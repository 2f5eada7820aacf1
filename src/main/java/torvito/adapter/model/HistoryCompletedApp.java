/*
 * Fills a completed-offer history card from one Ad: its icon and title, then the reward as a coin
 * count and, when gems were earned, a gem count. The holder caches the views once, and bind skips
 * any of image, message or coin that the layout lacks. Inside the reward section both containers
 * are set visible or gone on every bind, so a recycled holder does not keep the previous item's
 * choice.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moo.booster.thor.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryCompletedApp {

    private Ad ad;

    public HistoryCompletedApp(Ad ad) {
        this.ad = ad;
    }

    public void bind(HistoryCompletedApp.ViewHolder holder, int position) {
        if (holder.image != null) {
            App.getPicasso().load(this.ad.icon).into(holder.image);
        }

        if (holder.message != null) {
            holder.message.setText(this.ad.title);
        }

        if (holder.coin != null) {
            holder.coinContainer.setVisibility(View.VISIBLE);
            App.getPicasso().load(R.drawable.img_coin_completed).into(holder.coinImage);

            // Locale.US fixes the grouping separator whatever the device locale, e.g. 12500 coins
            // show as "12,500".
            holder.coin.setText(NumberFormat.getNumberInstance(Locale.US).format(this.ad.coins));

            // gems may be null; null and zero both take the else branch and hide the gem row.
            if (this.ad.gems != null && this.ad.gems > 0) {
                holder.gemContainer.setVisibility(View.VISIBLE);

                App.getPicasso().load(R.drawable.img_gem).into(holder.gemImage);

                holder.gem.setText(String.valueOf(this.ad.gems));

                // Only gems were earned, so the coin part is hidden
                if (this.ad.coins == 0) {
                    holder.coinContainer.setVisibility(View.GONE);
                }
            } else {
                holder.gemContainer.setVisibility(View.GONE);
            }
        }
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * Looks up each view of the card by id once, so bind does no lookups; an id missing from the
     * inflated layout leaves its field null.
     */
    public static class ViewHolder {
        public CardView card;

        public View gemContainer;
        public View coinContainer;
        public ImageView image;
        public TextView message;
        public TextView coin;
        public ImageView coinImage;
        public TextView gem;
        public ImageView gemImage;

        public ViewHolder(View view) {
            this.card = (CardView) view.findViewById(R.id.card);

            this.gemContainer = view.findViewById(R.id.gem_container);
            this.coinContainer = view.findViewById(R.id.coin_container);
            this.image = (ImageView) view.findViewById(R.id.image);

            this.message = (TextView) view.findViewById(R.id.message);

            this.coin = (TextView) view.findViewById(R.id.coin);
            this.coinImage = (ImageView) view.findViewById(R.id.coin_image);

            this.gem = (TextView) view.findViewById(R.id.gem);
            this.gemImage = (ImageView) view.findViewById(R.id.gem_image);
        }
    }
}
