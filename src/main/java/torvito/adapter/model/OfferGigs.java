/*
 * Wraps one featured gigs response for a card. bind shows the title, the maximum coin reward and
 * the profile's coin image, and tags the container with the position. The open field is exposed as
 * two checks, one for the value page and one for video, alongside the url.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

import java.text.NumberFormat;
import java.util.Locale;

public class OfferGigs {
    private GigsFeaturedResponse gigs;

    public OfferGigs(GigsFeaturedResponse gigs) {
        this.gigs = gigs;
    }

    public void bind(OfferGigs.ViewHolder holder, int position) {
        if (holder.title != null) {
            holder.title.setText(this.gigs.title);
        }

        if (holder.coin != null) {
            // max_coin is formatted with US grouping, e.g. 2500 becomes "2,500".
            holder.coin.setText(String.valueOf(NumberFormat.getNumberInstance(Locale.US).format(this.gigs.max_coin)));
        }

        if (holder.container != null) {
            holder.container.setTag(position);
        }

        if (holder.coinImage != null) {
            ProfileResponse profile = ProfileBackend.loadProfile();

            // Without a stored profile no image is loaded and the view keeps what it had.
            // img_coin_add is passed as both error and placeholder.
            if (profile != null && profile.profile != null) {
                RequestCreator p = App.getPicasso().load(profile.profile.coin_add_image);
                p.error(R.drawable.img_coin_add);
                p.placeholder(R.drawable.img_coin_add);
                p.into(holder.coinImage);
            }
        }
    }

    public boolean isPageOpen() {
        // A null open field gives false rather than throwing, and any value other than page or
        // video makes both checks false.
        return this.gigs.open != null && this.gigs.open.equals("page");
    }

    public boolean isVideoOpen() {
        return this.gigs.open != null && this.gigs.open.equals("video");
    }

    public String  getUrl() { return this.gigs.url; }

    /**
     * Views are looked up once by id, and the container's tag carries the position for its click
     * handler.
     */
    public static class ViewHolder {
        public RippleView container;
        public TextView title;
        private TextView coin;
        public ImageView coinImage;

        public ViewHolder(View view) {
            this.container = (RippleView) view.findViewById(R.id.gig_tasks_container);
            this.title = (TextView) view.findViewById(R.id.title);
            this.coin = (TextView) view.findViewById(R.id.coin);
            this.coinImage = (ImageView) view.findViewById(R.id.coin_image);
        }
    }
}
