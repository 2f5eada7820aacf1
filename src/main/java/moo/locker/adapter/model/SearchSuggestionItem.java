/*
 * Wraps one AppSuggestion as a search-suggestion row and parses its JSON into a Search up front.
 * bindViewHolder has two modes. History rows show the suggestion's raw body with a history icon.
 * Other rows pick an icon from the parsed type and show the title with the part that matches the
 * query wrapped in a grey font tag. In both modes the text goes through Html.fromHtml, and the
 * container is tagged with the row position.
 */
package moo.locker.adapter.model;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.App;

public class SearchSuggestionItem {

    public static final int LAYOUT_ID = R.layout.search_suggestion_item;
    private final Search mSearchSuggestion;
    private final AppSuggestion mAppSuggestion;
    private final String mQuery;
    /**
     * Set only in the constructor; it selects the history branch of bindViewHolder, which ignores
     * the parsed title and the query.
     */
    private boolean mIsHistory;

    public SearchSuggestionItem(AppSuggestion appSuggestion, boolean isHistory, String query) {
        this.mSearchSuggestion = App.gson().fromJson(appSuggestion.getJson(), Search.class);
        this.mAppSuggestion = appSuggestion;
        this.mQuery = query;
        this.mIsHistory = isHistory;
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        String title;
        if (mIsHistory) {
            title = mAppSuggestion.getBody();
            App.picasso().load(R.drawable.ico_history).into(holder.icon);
        } else {
            // The type is compared as a string; "offer" and "web" get their own icons, and any
            // other value falls through to the cashback icon.
            switch (mSearchSuggestion.type) {
                case "offer":
                    App.picasso().load(R.drawable.ico_playstore).into(holder.icon);
                    break;
                case "web":
                    App.picasso().load(R.drawable.ico_google).into(holder.icon);
                    break;
                default:
                    App.picasso().load(R.drawable.ico_cashback).into(holder.icon);
            }
            // highlight the part of the title that matches the query
            int index = mSearchSuggestion.title.toUpperCase().indexOf(mQuery.toUpperCase());
            String bold = null;
            if (index >= 0) {
                // The substring comes from the title, so it keeps the title's own casing ("Fli" in
                // the example) and replace() can find it; replace() wraps every occurrence of that
                // exact text, not only the first.
                bold = mSearchSuggestion.title.substring(index, index + mQuery.length());
                title = mSearchSuggestion.title.replace(bold, "<font color=\"#787878\">" + bold + "</font>");
            } else {
                title = mSearchSuggestion.title;
            }
        }
        // Html.fromHtml turns the font tag into a coloured span; history text is passed through
        // the same call.
        holder.title.setText(Html.fromHtml(title));
        holder.container.setTag(position);
    }

    public AppSuggestion getSuggestion() {
        return mAppSuggestion;
    }

    public static class ViewHolder {
        public View container;
        public TextView title;
        public ImageView icon;

        public ViewHolder(View view) {
            container = view.findViewById(R.id.content);
            title = (TextView) view.findViewById(R.id.body);
            icon = (ImageView) view.findViewById(R.id.left_icon);
        }
    }

}
