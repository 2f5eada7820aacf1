/*
 * Tells a GridLayoutManager how many columns each search result takes. AppSuggestionItem rows fill
 * one cell, while any other item, including a null one, spans the full width of four.
 */
package moo.locker.adapter.layout;

import androidx.recyclerview.widget.GridLayoutManager;

import moo.locker.adapter.SearchResultsListAdapter;
import moo.locker.adapter.model.AppSuggestionItem;

public class AppSuggestionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final SearchResultsListAdapter mAdapter;
    /**
     * Returned for every non-app row and by the no-argument getSpanSize, so a grid built with that
     * span count gives those rows a whole line.
     */
    private final int SPAN_SIZE = 4;

    public AppSuggestionSpanSizeLookup(SearchResultsListAdapter searchResultsListAdapter) {
        super();
        this.mAdapter = searchResultsListAdapter;
    }

    @Override
    public int getSpanSize(int position) {
        Object object = mAdapter.getItem(position);
        if (object == null || !(object instanceof AppSuggestionItem)) {
            return SPAN_SIZE;
        }
        return 1;
    }

    public int getSpanSize() {
        return SPAN_SIZE;
    }
}
