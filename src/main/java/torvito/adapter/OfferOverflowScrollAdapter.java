/*
 * Feeds a RecyclerView with tall ad cards, partner cards and an optional trailing "more" card, all
 * built once in the private constructor from either a parameters Bundle or a list of ads.
 * getItemViewType maps each item's class to a type code, onCreateViewHolder inflates the matching
 * layout and makes this adapter the click listener of its click targets, and onBindViewHolder lets
 * the item bind its own sub-holder. A click is traced back to its item through the view's tag,
 * which is read as an adapter position, and then forwarded to the OfferAdapter.Listener. destroy
 * empties the list and drops the listener, so the adapter then shows nothing and ignores clicks.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.holder.OfferOverflowScrollViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;
import torvito.backend.model.Ad;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;

public class OfferOverflowScrollAdapter extends RecyclerView.Adapter<OfferOverflowScrollViewHolder>
        implements View.OnClickListener {

    private static final int TYPE_AD = 1;
    private static final int TYPE_CASHBACK = 2;
    private static final int TYPE_PARTNER = 3;
    private static final int TYPE_MORE = 4;
    private static final int TYPE_NATIVE_AD = 5;

    /**
     * Holds the items in display order; it is filled only by the private constructor and emptied
     * by destroy.
     */
    private List<Object> mItems = new ArrayList<>();
    private OfferAdapter.Listener mListener;

    /**
     * Builds an adapter with no listener and no items, since neither a Bundle nor a list is given
     * and no more card is requested.
     */
    public OfferOverflowScrollAdapter(Context context) {
        this(null, null, false, null, context);
    }

    /**
     * Builds a partner-only adapter whose cards depend on the Bundle; with a null Bundle and no
     * list, the adapter stays empty.
     */
    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, Bundle parameters) {
        this(listener, null, false, parameters, null);
    }

    /**
     * Builds an ad adapter: each Ad in listItems becomes a tall card, other entries are skipped,
     * and includeLoadMore appends a more card at the end.
     */
    public OfferOverflowScrollAdapter(Context context, OfferAdapter.Listener listener, List listItems, boolean includeLoadMore) {
        this(listener, listItems, includeLoadMore, null, context);
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(OfferOverflowScrollViewHolder holder, int position) {
        Object item = getItem(position);
        int itemViewType = getItemViewType(position);
        // Dispatches on the same type code that getItemViewType returns; any other type binds
        // nothing.
        if (itemViewType == TYPE_AD) {
            ((OfferAdTall) item).bind(holder.adTallHolder, position);
        } else if (itemViewType == TYPE_PARTNER) {
            ((OfferPartner) item).bind(holder.partnerHolder, position);
        } else if (itemViewType == TYPE_MORE) {
            ((OfferMore) item).bindView(holder.moreHolder, position);
        }
    }

    @Override
    public OfferOverflowScrollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutRes = 0;
        if (viewType == TYPE_AD) {
            layoutRes = R.layout.layout_offer_ad_tall;
        } else if (viewType == TYPE_PARTNER) {
            layoutRes = R.layout.layout_offer_partner;
        } else if (viewType == TYPE_MORE) {
            layoutRes = R.layout.layout_offer_more;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);

        OfferOverflowScrollViewHolder holder = new OfferOverflowScrollViewHolder(v);
        // One holder class serves all three layouts, so only the click targets that come back
        // non-null get this adapter as their listener.
        RelativeLayout adTallContainer = holder.adTallHolder.container;
        if (adTallContainer != null) {
            adTallContainer.setOnClickListener(this);
        }
        RelativeLayout partnerContainer = holder.partnerHolder.container;
        if (partnerContainer != null) {
            partnerContainer.setOnClickListener(this);
        }
        RelativeLayout moreTapView = holder.moreHolder.tapView;
        if (moreTapView != null) {
            moreTapView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof OfferAdTall) {
            return TYPE_AD;
        } else if (item instanceof OfferPartner) {
            return TYPE_PARTNER;
        } else if (item instanceof OfferMore) {
            return TYPE_MORE;
        }
        // An item of any other class, or a null item past the end, falls back to the default view
        // type.
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) return;

        // The tag is read as the item's adapter position; a view without a tag is ignored.
        Object tag = view.getTag();
        if (tag == null) return;

        Object item = getItem((Integer) tag);
        // Only clicks from the view with id card are reported: ads pass their Ad and partners pass
        // their type. Other view ids, and items that are neither ads nor partners, send nothing.
        if (view.getId() == R.id.card) {
            if (item instanceof OfferAdTall) {
                mListener.onOfferAdClicked(((OfferAdTall) item).getAd());
            } else if (item instanceof OfferPartner) {
                mListener.onPartnerClicked(((OfferPartner) item).getType());
            }
        }
    }

    /**
     * A non-null Bundle takes precedence, so listItems is ignored whenever parameters is given.
     */
    private OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List listItems,
                                       boolean includeLoadMore, Bundle parameters, Context context) {
        int adsType = 0;
        if (parameters != null) {
            // partner type 1 is only shown when the "trialpay" flag is set, type 2 always
            if (parameters.getBoolean("trialpay")) {
                mItems.add(new OfferPartner(1));
            }
            mItems.add(new OfferPartner(2));
        } else if (listItems != null) {
            for (Object item : listItems) {
                if (item instanceof Ad) {
                    adsType = TYPE_NATIVE_AD;
                    mItems.add(new OfferAdTall(context, (Ad) item));
                }
            }
        }
        // adsType tells the more card what came before it: it is TYPE_NATIVE_AD (5) once any Ad
        // was added and 0 otherwise. Partner lists, and lists that hold no Ad, therefore pass 0.
        if (includeLoadMore) {
            mItems.add(new OfferMore(adsType));
        }
        this.mListener = listener;
    }

    /**
     * Returns null when the list is empty or when position is at or past its end.
     */
    public Object getItem(int position) {
        int count = mItems.size();
        if (count > 0 && position < count) {
            return mItems.get(position);
        }
        return null;
    }

    public void destroy() {
        mItems.clear();
        mListener = null;
    }
}
