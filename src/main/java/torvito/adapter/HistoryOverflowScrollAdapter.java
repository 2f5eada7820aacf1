/*
 * Backs the strip of pending apps nested in the history list. The constructor turns each Ad of the
 * given list into a HistoryPendingApp, looking up its SyncTable row by app id, and appends a
 * trailing more tile when asked. Ripple completions on the open and help areas and plain clicks on
 * the more tile all reach onClick. onClick reads the item position from the view's tag and reports
 * to the Listener with a button code. HistoryAdapter implements that Listener and applies the same
 * routing as its own list.
 */
package torvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.holder.HistoryOverflowScrollViewHolder;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.backend.model.Ad;
import torvito.common.AppUsageStateManager;
import torvito.database.SyncTable;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScrollAdapter extends RecyclerView.Adapter<HistoryOverflowScrollViewHolder> implements View.OnClickListener {
    /**
     * Button codes passed to onHistoryPendingAppClick; onClick sends only BTN_HELP and BTN_OPEN.
     */
    public static final int BTN_HELP = 2;
    public static final int BTN_OPEN = 1;
    public static final int BTN_SPIN = 3;

    public interface Listener {
        void onHistoryHeaderClick(OfferHeader header);

        void onHistoryMoreClick(OfferMore offerMore);

        void onHistoryPendingAppClick(HistoryPendingApp pendingApp, int btn);
    }

    private Listener mListener;

    /**
     * Filled only by the constructor and not changed afterwards, so positions stay fixed for the
     * adapter's lifetime.
     */
    private List<Object> mItems = new ArrayList<>();

    /**
     * Type codes for the two item kinds; any other object gets the RecyclerView default type.
     */
    private static final int TYPE_PENDING_APP = 1;
    private static final int TYPE_MORE = 3;

    /**
     * Without a map, every HistoryPendingApp gets a null SyncTable.
     */
    public HistoryOverflowScrollAdapter(Context context, List list, Listener listener, boolean showMore) {
        this(context, list, listener, showMore, null);
    }

    /**
     * Non-Ad entries in the list are skipped, and a null list yields at most the more tile.
     * Example: three Ads with showMore true give four items, with the tile at position 3.
     */
    public HistoryOverflowScrollAdapter(Context context, List list, Listener listener, boolean showMore, Map<String, SyncTable> pendingApps) {
        if (list != null) {
            for (Object object : list) {
                if (object instanceof Ad) {
                    Ad ad = (Ad) object;
                    SyncTable syncTable = null;
                    if (pendingApps != null) {
                        syncTable = pendingApps.get(ad.app_id);
                    }

                    // A new AppUsageStateManager per Ad supplies the recent-usage flag checked
                    // against the Ad's timestamp; the false third argument differs from
                    // HistoryAdapter's pending list.
                    AppUsageStateManager stateManager = new AppUsageStateManager(context);
                    mItems.add(new HistoryPendingApp(ad, syncTable
                            , false, stateManager.isAppUsedRecently(ad.app_id, ad.timestamp)
                    ));
                }
            }
        }
        // The "more" tile ends the strip; like the header above it, it opens the pending list (type 1).
        if (showMore) {
            mItems.add(new OfferMore(1));
        }
        mListener = listener;
    }

    /**
     * Returns null for a position at or past the end, which getItemViewType and onBindViewHolder
     * both tolerate.
     */
    public Object getItem(int position) {
        int size = mItems.size();
        if (size > 0 && position < size) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        if (item != null) {
            if (item instanceof HistoryPendingApp) {
                return TYPE_PENDING_APP;
            } else if (item instanceof OfferMore) {
                return TYPE_MORE;
            }
        }

        return super.getItemViewType(position);
    }

    /**
     * A null item returns early and binds nothing.
     */
    @Override
    public void onBindViewHolder(HistoryOverflowScrollViewHolder holder, int position) {
        Object object = getItem(position);
        if (object == null) {
            return;
        }

        int itemViewType = getItemViewType(position);
        if (itemViewType == TYPE_PENDING_APP) {
            HistoryPendingApp pendingApp = (HistoryPendingApp) object;
            pendingApp.bind(holder.pendingAppHolder, position);
        } else if (itemViewType == TYPE_MORE) {
            OfferMore offerMore = (OfferMore) object;
            offerMore.bindView(holder.moreHolder, position);
        }
    }

    /**
     * The view's tag carries the item position as an Integer; a null listener or a view without a
     * tag ends the click here.
     */
    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        Object object = view.getTag();
        if (object == null) {
            return;
        }

        int position = (int) object;
        Object item = getItem(position);

        switch (view.getId()) {
            case R.id.help_container: {
                if (item instanceof HistoryPendingApp) {
                    mListener.onHistoryPendingAppClick((HistoryPendingApp) item, BTN_HELP);
                }
            }
            break;

            case R.id.open_container: {
                if (item instanceof HistoryPendingApp) {
                    mListener.onHistoryPendingAppClick((HistoryPendingApp) item, BTN_OPEN);
                }
            }
            break;

            case R.id.tap: {
                if (item instanceof OfferHeader) {
                    mListener.onHistoryHeaderClick((OfferHeader) item);
                } else if (item instanceof OfferMore) {
                    mListener.onHistoryMoreClick((OfferMore) item);
                }
            }
            break;
        }
    }

    /**
     * The more tile uses an ordinary click listener and reacts at once, while the open and help
     * areas report only after their ripple completes. The null checks skip views the inflated
     * layout lacks.
     */
    @Override
    public HistoryOverflowScrollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        if (viewType == TYPE_PENDING_APP) {
            layout = R.layout.layout_history_pending_app;
        } else if (viewType == TYPE_MORE) {
            layout = R.layout.layout_offer_more;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        HistoryOverflowScrollViewHolder holder = new HistoryOverflowScrollViewHolder(view);

        if (holder.moreHolder.tapView != null) {
            holder.moreHolder.tapView.setOnClickListener(this);
        }
        if (holder.pendingAppHolder.openContainer != null) {
            holder.pendingAppHolder.openContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.pendingAppHolder.helpContainer != null) {
            holder.pendingAppHolder.helpContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        return holder;
    }
}
