/*
 * Wraps one gig category record and fills a row holder with its title, icon and top coin value,
 * plus the coin image taken from the stored profile. ViewHolder looks up the row's views once by
 * id, and findViewById yields null for ids a layout lacks, so bindView guards every write.
 * isPageOpen and getUrl expose the record's opening mode and link.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.Locale;

public class OfferGigsCategory {

    private final GigsCatResponse category;

    public OfferGigsCategory(GigsCatResponse category) {
        this.category = category;
    }

    public void bindView(ViewHolder holder, int position) {
        if (holder.titleView != null) {
            holder.titleView.setText(category.title);
        }
        if (holder.iconView != null) {
            // noPlaceholder leaves the icon view empty while the image loads.
            RequestCreator request = App.getPicasso().load(category.icon);
            request.noPlaceholder();
            request.into(holder.iconView);
        }

        if (holder.containerView != null) {
            // The tag holds the adapter position, so code reading the container's tag can map it
            // back to this row.
            holder.containerView.setTag(position);
        }

        if (holder.maxCoinView != null) {
            // US grouping keeps the same separators on any device locale, e.g. 12500 shows as
            // "12,500".
            String format = NumberFormat.getNumberInstance(Locale.US).format(category.max_coin);
            holder.maxCoinView.setText(format);
        }

        if (holder.coinImageView != null) {
            // A response without a profile makes the method return here, and the coin view keeps
            // what it last showed; otherwise the bundled coin drawable shows while loading and on
            // error.
            ProfileResponse profileResponse = ProfileBackend.loadProfile();
            if (profileResponse != null) {
                if (profileResponse.profile == null) {
                    return;
                }
                RequestCreator request = App.getPicasso().load(profileResponse.profile.coin_add_image);
                request.error(R.drawable.img_coin_add);
                request.placeholder(R.drawable.img_coin_add);
                request.into(holder.coinImageView);
            }
        }
    }

    public boolean isPageOpen() {
        // Null-safe: true only when open is exactly "page", false for null or any other value.
        return category.open != null && category.open.equals("page");
    }

    public String getUrl() {
        return category.url;
    }

    public static class ViewHolder {

        public RippleView containerView;
        public TextView titleView;
        public ImageView iconView;
        public TextView maxCoinView;
        public ImageView coinImageView;

        public ViewHolder(View parent) {
            this.containerView = (RippleView) parent.findViewById(R.id.gig_cat_container);
            this.titleView = (TextView) parent.findViewById(R.id.title);
            this.iconView = (ImageView) parent.findViewById(R.id.icon);
            this.maxCoinView = (TextView) parent.findViewById(R.id.coin_max);
            this.coinImageView = (ImageView) parent.findViewById(R.id.coin_image);
        }

    }

}
