/*
 * Binds one offer ad to a tall grid card and remembers the holder it last bound, so the loading
 * spinner can be toggled later without a rebind. bind marks this item as the holder's owner and
 * reapplies the stored loading flag. setLoadingVisible only changes the view while that ownership
 * still holds. The coin icon comes from the stored profile unless the ad is low performance.
 */
package torvito.adapter.model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import moo.locker.util.ResourcesUtil;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

public class OfferAdTall {
    private Ad ad;

    /**
     * The holder from the latest bind; it may since have been recycled to another item, which its
     * owner field reveals.
     */
    private ViewHolder holder;

    /**
     * Kept across rebinds, so a spinner turned on before the card is bound appears once it is.
     */
    private boolean loadingVisible;

    public OfferAdTall(Context context, Ad ad) {
        // ResourcesUtil is set up from the context here, before any bind uses its getColor.
        ResourcesUtil.init(context);

        this.ad = ad;
    }

    public Ad getAd() {
        return this.ad;
    }

    /**
     * Stores the state for the next bind. Afterwards it acts on the holder last bound to this
     * item, unless that holder has since been bound to another item.
     */
    public void setLoadingVisible(boolean visible) {
        this.loadingVisible = visible;

        if (this.holder != null && this.holder.owner == this) {
            if (this.holder.loading != null) {
                this.holder.loading.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void bind(OfferAdTall.ViewHolder holder, int position) {
        this.holder = holder;
        // Taking ownership stops any item previously bound to this holder from changing its
        // spinner.
        this.holder.owner = this;

        if (this.holder.loading != null) {
            this.holder.loading.setVisibility(this.loadingVisible ? View.VISIBLE : View.GONE);
        }

        if (this.holder.container != null) {
            this.holder.container.setTag(position);
        }

        if (this.holder.icon != null) {
            // A null or empty icon loads nothing; any pending load is cancelled and the image cleared.
            if (this.ad.icon != null && !this.ad.icon.isEmpty()) {
                RequestCreator p = App.getPicasso().load(this.ad.icon);

                // With no placeholder, Picasso leaves the view's current image in place until the
                // new one arrives.
                p.noPlaceholder();

                p.into(this.holder.icon);
            } else {
                // Cancelling keeps an earlier load for another ad from filling this recycled view
                // later.
                App.getPicasso().cancelRequest(this.holder.icon);
                this.holder.icon.setImageDrawable(null);
            }
        }

        if (this.holder.title != null) {
            this.holder.title.setText(this.ad.title);
        }

        if (this.holder.coin != null) {
            this.holder.coin.setText(this.ad.coin);
        }

        if (this.holder.coinImage != null) {
            // Low-performance ads show the unknown-coin image. Others load the profile's
            // coin_image with img_coin_add passed as both error and placeholder, or img_coin_add alone when no
            // profile is stored.
            if (this.ad.low_performance) {
                App.getPicasso().load(R.drawable.img_coin_unknown).into(this.holder.coinImage);
            } else {
                ProfileResponse profile = ProfileBackend.loadProfile();

                if (profile != null && profile.profile != null) {
                    RequestCreator p = App.getPicasso().load(profile.profile.coin_image);
                    p.error(R.drawable.img_coin_add);
                    p.placeholder(R.drawable.img_coin_add);
                    p.into(this.holder.coinImage);
                } else {
                    App.getPicasso().load(R.drawable.img_coin_add).into(this.holder.coinImage);
                }
            }
        }

        if (this.holder.options != null) {
            // SRC_ATOP tints the options icon grey while keeping its shape; the position tag lets
            // its click handler find the item.
            this.holder.options.setColorFilter(ResourcesUtil.getColor(R.color.text_grey), PorterDuff.Mode.SRC_ATOP);

            this.holder.options.setTag(position);
        }

        if (this.holder.doubleBonusIndicator != null) {
            if (this.ad.double_bonus) {
                this.holder.doubleBonusIndicator.setVisibility(View.VISIBLE);
            } else {
                this.holder.doubleBonusIndicator.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder {
        public RippleView container;
        public ImageView icon;
        public ImageView coinImage;
        public TextView title;
        public TextView coin;
        public ImageView options;
        public View loading;
        public TextView doubleBonusIndicator;
        /**
         * Private, but bind can set it because the outer class can reach its nested class's
         * private fields; setLoadingVisible compares it by identity.
         */
        private OfferAdTall owner;

        public ViewHolder(View view) {
            this.container = (RippleView) view.findViewById(R.id.offer_ad_container);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title);
            this.coin = (TextView) view.findViewById(R.id.coin);
            this.options = (ImageView) view.findViewById(R.id.offer_ad_options);
            this.loading = view.findViewById(R.id.offer_ad_loading);
            this.coinImage = (ImageView) view.findViewById(R.id.coin_image);
            this.doubleBonusIndicator = (TextView) view.findViewById(R.id.doble_bonus_indicator);
        }
    }
}
