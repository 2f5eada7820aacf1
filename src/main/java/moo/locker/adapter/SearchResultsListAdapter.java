/*
 * Turns a list of AppSuggestion entries into RecyclerView rows of two kinds: app rows and search
 * rows. swapSuggestions clears the rows, stores the new list and an optional query, then swapData
 * parses each entry's JSON and rebuilds the rows. Installed "offer" apps go to the top. Entries
 * whose app appears in the notice's moocash_id list are dropped when any app from that list is
 * installed. Search rows appear only when the notice response enables torvito. Taps on a row's
 * container are turned back into that row's suggestion through the view's Integer position tag and
 * passed to the registered listener.
 */
package moo.locker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.Util;

import common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moo.locker.adapter.holder.SuggestionViewHolder;
import moo.locker.adapter.model.AppSuggestionItem;
import moo.locker.adapter.model.SearchSuggestionItem;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.util.Utils;

public class SearchResultsListAdapter extends RecyclerView.Adapter<SuggestionViewHolder> implements View.OnClickListener {

    /**
     * Receives the underlying suggestion of the row that was tapped, whichever row type it is.
     */
    public interface OnItemClickListener {
        void onClick(SearchSuggestion item);
    }

    private OnItemClickListener mItemsOnClickListener;

    /**
     * Row view types returned by getItemViewType and used to choose the layout in
     * onCreateViewHolder.
     */
    private final static int TYPE_APP = 2;
    private final static int TYPE_SEARCH = 1;

    private List<Object> mDataSet = new ArrayList<>();
    private String mQuery;
    private int mLastAnimatedItemPosition = -1;
    /**
     * Holds the list object passed to swapSuggestions itself, not a copy.
     */
    private List<AppSuggestion> mSearachSuggestion = new ArrayList<>();

    private void animateItem(final View view) {

        view.setTranslationY(Util.getScreenHeight((AppCompatActivity) view.getContext()));
        view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(3.f)).setDuration(700).start();
    }

    private void swapData() {

        // With no suggestions the row list stays empty, but observers are still notified below.
        if (mSearachSuggestion.size() > 0) {

            // First pass: true if at least one package id from the notice's moocash_id list is
            // installed.
            boolean isAnyMoocashInstalled = false;

            final NoticeResponse n = NoticeBackend.getNoticeResponse();

            if (n != null && n.moocash_id != null && n.moocash_id.length > 0) {

                for (final String id : n.moocash_id) {

                    if (Utils.isAppInstalled(id)) {
                        isAnyMoocashInstalled = true;
                    }
                }
            }

            final NoticeResponse noticeResponse = NoticeBackend.getNoticeResponse();

            for (final AppSuggestion x : mSearachSuggestion) {

                final Search search = App.gson().fromJson(x.getJson(), Search.class);
                final boolean isHistory = x.isHistory();

                if (search != null) {

                    final String packageName = search.app_id;

                    // Installed offers are inserted at index 0, so they come out in reverse order
                    // ahead of everything else; offers A then B give rows B, A, then the search
                    // rows.
                    if (Utils.isAppInstalled(packageName) && search.getType().equals("offer")) {

                        mDataSet.add(0, new AppSuggestionItem(x));
                    }
                    else {

                        // n is non-null here, because isAnyMoocashInstalled only becomes true
                        // inside the n != null check above.
                        if (isAnyMoocashInstalled && n.moocash_id != null
                                && Arrays.<String> asList(n.moocash_id).contains(packageName)) {
                            continue;
                        }

                        // Search rows appear only when a notice response exists and torvito is
                        // enabled.
                        if (noticeResponse != null && noticeResponse.torvito.enable) {
                            mDataSet.add(new SearchSuggestionItem(x, isHistory, mQuery));

                        }
                    }
                }
                else {

                    // When the JSON does not parse to a Search, only history entries are kept, and
                    // they are always shown as history rows.
                    if (isHistory) {

                        if (noticeResponse != null && noticeResponse.torvito.enable) {
                            mDataSet.add(new SearchSuggestionItem(x, true, mQuery));
                        }
                    }
                }
            }
        }

        // Runs on every path, so a cleared or empty list also refreshes the view.
        notifyDataSetChanged();
    }

    public void clearSuggestions() {
        mDataSet.clear();
        mSearachSuggestion.clear();
        swapData();
    }

    public Object getItem(final int position) {

        // Returns null when the list is empty or the position is at or past its end, instead of
        // throwing.
        final int size = mDataSet.size();

        if (size > 0 && position < size) {
            return mDataSet.get(position);
        }
        else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(final int position) {

        final Object o = getItem(position);

        if (o instanceof SearchSuggestionItem) {
            return TYPE_SEARCH;
        }
        else if (o instanceof AppSuggestionItem) {
            return TYPE_APP;
        }

        // A row that is neither item type falls back to the base class's default view type.
        return super.getItemViewType(position);
    }

    @Override
    public void onClick(final View v) {

        if (mItemsOnClickListener == null) {
            return;
        }

        // The tag is read as an Integer row position; a view without a tag is ignored.
        if (v.getTag() == null) {
            return;
        }

        final Object item = getItem((Integer) v.getTag());
        final int id = v.getId();

        // Only taps on the content container are forwarded; the row's item type decides which
        // getSuggestion is called.
        if (id == R.id.content) {

            Logger.e("search view onClick");

            if (item instanceof AppSuggestionItem) {
                mItemsOnClickListener.onClick(((AppSuggestionItem) item).getSuggestion());
            }
            else if (item instanceof SearchSuggestionItem) {
                mItemsOnClickListener.onClick(((SearchSuggestionItem) item).getSuggestion());
            }
        }
    }

    @Override
    public void onBindViewHolder(final SuggestionViewHolder viewHolder, final int position) {

        final Object item = getItem(position);
        // The view type decides which cast and which of the holder's two sub-holders is bound.
        final int type = getItemViewType(position);

        if (type == TYPE_SEARCH) {

            final SearchSuggestionItem searchSearachSuggestionItem = (SearchSuggestionItem) item;
            searchSearachSuggestionItem.bindViewHolder(viewHolder.searchSuggestion, position);
        }
        else if (type == TYPE_APP) {

            final AppSuggestionItem appSearachSuggestionItem = (AppSuggestionItem) item;
            appSearachSuggestionItem.bindViewHolder(viewHolder.appSuggestion, position);
        }
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        int layoutId = 0;

        if (viewType == TYPE_SEARCH) {
            layoutId = SearchSuggestionItem.LAYOUT_ID;
        }
        else if (viewType == TYPE_APP) {
            layoutId = AppSuggestionItem.LAYOUT_ID;
        }

        final View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final SuggestionViewHolder h = new SuggestionViewHolder(v);

        // Both sub-holders are built over every row view, so each container gets the listener only
        // if it is non-null.
        if (h.searchSuggestion.container != null) {
            h.searchSuggestion.container.setOnClickListener(this);
        }

        if (h.appSuggestion.container != null) {
            h.appSuggestion.container.setOnClickListener(this);
        }

        return h;
    }

    public void setItemsOnClickListener(final OnItemClickListener onClickListener) {
        mItemsOnClickListener = onClickListener;
    }

    /**
     * Leaves the previous mQuery unchanged; the two-argument overload replaces it as well.
     */
    public void swapSuggestions(final List<AppSuggestion> suggestions) {

        mDataSet.clear();
        mSearachSuggestion = suggestions;
        swapData();
    }

    public void swapSuggestions(final List<AppSuggestion> suggestions, final String query) {

        mDataSet.clear();
        mSearachSuggestion = suggestions;
        mQuery = query;
        swapData();
    }
}
