/*
 * Holder for OfferOverflowScrollAdapter, which binds only the sub-holder that matches the item
 * type. Each of the three sub-holders is built over the same root view, and the adapter wires
 * clicks only on the container views that turn out non-null.
 */
package torvito.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;

public class OfferOverflowScrollViewHolder extends RecyclerView.ViewHolder {
    public OfferAdTall.ViewHolder adTallHolder;
    public OfferPartner.ViewHolder partnerHolder;
    public OfferMore.ViewHolder moreHolder;

    public OfferOverflowScrollViewHolder(View v) {
        super(v);
        adTallHolder = new OfferAdTall.ViewHolder(v);
        partnerHolder = new OfferPartner.ViewHolder(v);
        moreHolder = new OfferMore.ViewHolder(v);
    }
}
