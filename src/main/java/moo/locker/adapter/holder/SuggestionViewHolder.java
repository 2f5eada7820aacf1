/*
 * Wraps one row view in both item-specific holders, so the adapter binds whichever row type it has
 * through the matching field.
 */
package moo.locker.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import moo.locker.adapter.model.AppSuggestionItem;
import moo.locker.adapter.model.SearchSuggestionItem;

public class SuggestionViewHolder extends RecyclerView.ViewHolder {

	public final SearchSuggestionItem.ViewHolder searchSuggestion;
	public final AppSuggestionItem.ViewHolder appSuggestion;

	public SuggestionViewHolder(View itemView) {

		super(itemView);

		// Both holders are built over the same itemView, whichever layout was inflated for it.
		searchSuggestion = new SearchSuggestionItem.ViewHolder(itemView);
		appSuggestion = new AppSuggestionItem.ViewHolder(itemView);
	}
}
