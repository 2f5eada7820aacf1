/*
 * Wraps one item view with both a pending-app sub-holder and a more sub-holder, each built over
 * the same root view; the adapter that uses this holder decides which one to bind.
 */
package torvito.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferMore;

public class HistoryOverflowScrollViewHolder extends RecyclerView.ViewHolder {
    public HistoryPendingApp.ViewHolder pendingAppHolder;
    public OfferMore.ViewHolder moreHolder;

    public HistoryOverflowScrollViewHolder(View v) {
        super(v);
        pendingAppHolder = new HistoryPendingApp.ViewHolder(v);
        moreHolder = new OfferMore.ViewHolder(v);
    }
}
