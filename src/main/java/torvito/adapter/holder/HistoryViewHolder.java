/*
 * Lets one RecyclerView holder type serve every history list row by building each of its
 * sub-holders over the same root view at construction. An adapter can then bind the sub-holder
 * that matches the row's item, and the others stay unused for that row.
 */
package torvito.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferOverflowScroll;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder headerHolder;
    public HistoryOverflowScroll.ViewHolder overflowScrollHolder;
    public HistoryCompletedApp.ViewHolder completedAppHolder;
    public HistoryPendingApp.ViewHolder pendingAppHolder;
    public OfferOverflowScroll.ViewHolder offerOverflowScrollHolder;
    public HistoryMore.ViewHolder moreHolder;

    public HistoryViewHolder(View v) {
        super(v);
        headerHolder = new OfferHeader.ViewHolder(v);
        overflowScrollHolder = new HistoryOverflowScroll.ViewHolder(v);
        completedAppHolder = new HistoryCompletedApp.ViewHolder(v);
        pendingAppHolder = new HistoryPendingApp.ViewHolder(v);
        offerOverflowScrollHolder = new OfferOverflowScroll.ViewHolder(v);
        moreHolder = new HistoryMore.ViewHolder(v);
    }
}
