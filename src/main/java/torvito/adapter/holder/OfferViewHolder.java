/*
 * Gives the offer list one RecyclerView holder type for every kind of row by building each
 * sub-holder over the same root view, from the header and countdown header to gigs, quest and
 * loading. The adapter that binds a row picks the sub-holder matching the row's item and leaves
 * the others unused.
 */
package torvito.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferVip;

public class OfferViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder headerHolder;
    public OfferHeaderCountDown.ViewHolder headerCountDownHolder;
    public OfferMisc.ViewHolder miscHolder;
    public OfferVip.ViewHolder vipHolder;
    public OfferAdTall.ViewHolder adTallHolder;
    public OfferPartner.ViewHolder partnerHolder;
    public OfferLoading.ViewHolder loadingHolder;
    public OfferGigs.ViewHolder gigsHolder;
    public OfferGigsCategory.ViewHolder gigsCategoryHolder;
    public OfferQuest.ViewHolder questHolder;

    /**
     * Every sub-holder is created for every inflated row, whatever its layout, and each one is
     * given the same root view. The work done here therefore grows with the number of fields, not
     * with the kind of row.
     */
    public OfferViewHolder(View v) {
        super(v);
        headerHolder = new OfferHeader.ViewHolder(v);
        headerCountDownHolder = new OfferHeaderCountDown.ViewHolder(v);
        miscHolder = new OfferMisc.ViewHolder(v);
        vipHolder = new OfferVip.ViewHolder(v);
        adTallHolder = new OfferAdTall.ViewHolder(v);
        partnerHolder = new OfferPartner.ViewHolder(v);
        loadingHolder = new OfferLoading.ViewHolder(v);
        gigsHolder = new OfferGigs.ViewHolder(v);
        gigsCategoryHolder = new OfferGigsCategory.ViewHolder(v);
        questHolder = new OfferQuest.ViewHolder(v);
    }
}
