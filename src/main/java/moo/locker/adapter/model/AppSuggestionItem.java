/*
 * Wraps one AppSuggestion for display. The constructor parses the suggestion's JSON into a Search
 * once, and bindViewHolder fills a ViewHolder's icon and title from that parsed data and tags the
 * row container with its adapter position.
 */
package moo.locker.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.App;

public class AppSuggestionItem {

    public static final int LAYOUT_ID = R.layout.app_suggestion_item;
    private final AppSuggestion mSearchSuggestion;
    private final Search mAppSuggestion;

    public AppSuggestionItem(AppSuggestion searchSuggestion) {
        this.mSearchSuggestion = searchSuggestion;
        // Parsing happens here once rather than on every bind, so a JSON string that Gson cannot
        // read fails when the item is built.
        mAppSuggestion = App.gson().fromJson(searchSuggestion.getJson(), Search.class);
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        // A remote icon URL wins and is loaded through Picasso; without one, the icon is looked up
        // locally by the suggestion's app id.
        if (mAppSuggestion.getIcon() != null) {
            App.picasso().load(mAppSuggestion.getIcon()).into(holder.icon);
        } else {
            holder.icon.setImageDrawable(SearchBackend.getAppIcon(mAppSuggestion.getApp_id()));
        }
        holder.title.setText(mAppSuggestion.getTitle());
        // Storing the position on the container lets code that holds only the view recover the
        // item's index.
        holder.container.setTag(position);
    }

    public AppSuggestion getSuggestion() {
        return mSearchSuggestion;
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
