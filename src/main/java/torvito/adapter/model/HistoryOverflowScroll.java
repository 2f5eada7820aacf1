/*
 * Backs a horizontally scrolling row inside the history list. The constructor sorts a mixed list
 * into Ad and Referrer lists. The first bind builds one HistoryOverflowScrollAdapter from them and
 * attaches it, with a horizontal layout manager, to the holder's RecyclerView. Later binds reuse
 * that adapter, so a recycled row shows the same data again.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;
import torvito.common.CustomLinearLayoutManager;
import torvito.database.SyncTable;

import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScroll {
    private List<Ad> ads;
    private List<Referrer> referrers;
    private Map<String, SyncTable> syncTables;
    private Context context;
    private HistoryOverflowScrollAdapter adapter;
    private HistoryOverflowScrollAdapter.Listener listener;
    private boolean enabled;

    public HistoryOverflowScroll(Context context, List items, boolean enabled, HistoryOverflowScrollAdapter.Listener listener, Map<String, SyncTable> syncTables) {
        this.context = context;

        // Items of any other type are dropped; each list stays null until its first match, so a
        // null or empty input leaves both null.
        if (items != null) {
            for (Object item : items) {
                if (item instanceof Ad) {
                    if (this.ads == null) {
                        this.ads = new ArrayList<>();
                    }

                    this.ads.add((Ad) item);
                } else if (item instanceof Referrer) {
                    if (this.referrers == null) {
                        this.referrers = new ArrayList<>();
                    }

                    this.referrers.add((Referrer) item);
                }
            }
        }

        this.syncTables = syncTables;

        this.listener = listener;

        this.enabled = enabled;
    }

    public void bind(HistoryOverflowScroll.ViewHolder holder, int position) {
        // Ads win when both kinds were given, and only the ads path receives the syncTables map.
        // If neither list exists, no adapter is built and the list view is left as it was.
        if (adapter == null) {
            if (ads != null) {
                adapter = new HistoryOverflowScrollAdapter(context, ads, listener, enabled, syncTables);
            } else if (referrers != null) {
                adapter = new HistoryOverflowScrollAdapter(context, referrers, listener, enabled);
            }
        }

        if (holder.list != null && adapter != null) {
            holder.list.setAdapter(adapter);
            // A fresh layout manager is attached on each bind, together with the adapter.
            holder.list.setLayoutManager(new CustomLinearLayoutManager(this.context, OrientationHelper.HORIZONTAL, false));
            holder.list.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView list;

        public ViewHolder(View view) {
            this.list = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
