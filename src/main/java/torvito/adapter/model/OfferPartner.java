/*
 * Represents one offer-partner row, built either from an Affiliate or from a numeric type code,
 * and fills a recycled ViewHolder with its icon, coin artwork and coin estimate. The Affiliate
 * constructor leaves type at 0 and the type constructor leaves affiliate null. As a result, bind()
 * treats codes 1 to 5 as built-in partners and otherwise falls back to the affiliate. The coin
 * artwork comes from the stored profile and the estimate from the cached notice response, and both
 * are read again on every bind.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Affiliate;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

public class OfferPartner {
    private Affiliate affiliate;
    private int type;

    public OfferPartner(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    public OfferPartner(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public void bind(ViewHolder viewHolder, int position) {
        RelativeLayout container = viewHolder.container;
        if (container != null) {
            // Recycled containers get the current position, which overwrites the tag left by
            // whichever row used this holder before.
            container.setTag(position);
        }
        if (viewHolder.icon != null) {
            // Each bind starts with the round icon shown and the square one hidden. iconSquare
            // must exist whenever icon does, because it is used here without a null check.
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.iconSquare.setVisibility(View.GONE);
            if (type == 1) {
                App.getPicasso().load(R.drawable.pt_trialpay).into(viewHolder.icon);
            } else if (type == 2) {
                App.getPicasso().load(R.drawable.pt_peanutlabs).into(viewHolder.icon);
            } else if (type == 3) {
                App.getPicasso().load(R.drawable.pt_adscend).into(viewHolder.icon);
            } else if (type == 4) {
                App.getPicasso().load(R.drawable.pt_ironsrc).into(viewHolder.icon);
            } else if (type == 5) {
                App.getPicasso().load(R.drawable.pt_pollfish).into(viewHolder.icon);
            } else if (affiliate != null) {
                viewHolder.iconSquare.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
                App.getPicasso().load(affiliate.image).into(viewHolder.iconSquare);
            }
        }
        if (viewHolder.coinImage != null) {
            ProfileResponse response = ProfileBackend.loadProfile();
            if (response != null && response.profile != null) {
                // The same bundled drawable serves as the placeholder while loading and as the
                // fallback on error. If no profile is stored, the view keeps whatever image it
                // already had.
                RequestCreator creator = App.getPicasso().load(response.profile.coin_add_image);
                creator.error(R.drawable.img_coin_add);
                creator.placeholder(R.drawable.img_coin_add);
                creator.into(viewHolder.coinImage);
            }
        }
        NoticeResponse response = NoticeBackend.loadCachedUpdate();
        if (response != null && viewHolder.coin != null) {
            // Visibility is reset here because an earlier affiliate row may have hidden the coin
            // area of this recycled holder.
            viewHolder.coinContainer.setVisibility(View.VISIBLE);
            int coin = 0;
            if (type == 1 && response.trialpay.coin_estimate > 0) {
                coin = response.trialpay.coin_estimate;
            } else if (type == 2 && response.peanutlab.coin_estimate > 0) {
                coin = response.peanutlab.coin_estimate;
            } else if (type == 3 && response.adscendmedia.coin_estimate > 0) {
                coin = response.adscendmedia.coin_estimate;
            } else if (type == 4 && response.ironsource.coin_estimate > 0) {
                coin = response.ironsource.coin_estimate;
            } else if (type == 5 && response.pollfish.coin_estimate > 0) {
                coin = response.pollfish.coin_estimate;
            } else if (affiliate != null) {
                viewHolder.coinContainer.setVisibility(View.GONE);
            }
            // Text is set only for a positive estimate; otherwise the view keeps its previous
            // text. For example, a type-2 row with estimate 0 shows whatever the recycled row last
            // displayed.
            if (coin > 0) {
                viewHolder.coin.setText(String.valueOf(coin));
            }
        }
    }

    public static class ViewHolder {
        public View coinContainer;
        public TextView coin;
        public RippleView container;
        public ImageView coinImage;
        public ImageView icon;
        public ImageView iconSquare;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.offer_partner_container);
            icon = view.findViewById(R.id.icon);
            iconSquare = view.findViewById(R.id.icon_square);
            coin = view.findViewById(R.id.coin);
            coinContainer = view.findViewById(R.id.coin_container);
            coinImage = view.findViewById(R.id.coin_image);
        }
    }
}
