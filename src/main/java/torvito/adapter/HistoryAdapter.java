/*
 * Turns a HistoryResponse and a map of SyncTable rows keyed by app id into a flat RecyclerView
 * list of models, and rebuilds that list on the main looper each time updateItems supplies new
 * data. With type 1 it lists the pending Ads newest first. With any other type it shows a header
 * and a strip of at most five pending Ads, followed by a header and all completed Ads, newest
 * first. Retention Ads that have a pid and whose package Utils.isPackageAvailable rejects are
 * never listed as pending; their pids are joined with commas and sent to
 * Listener.onUnqualifiedApps. Clicks from this list's ripple views, and from the nested strip
 * through HistoryOverflowScrollAdapter.Listener, end in onHistoryPendingAppClick or
 * Listener.onOfferItemClick.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.holder.HistoryViewHolder;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferOverflowScroll;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moo.booster.thor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The view holder carries one sub-holder per layout kind, and binding picks the sub-holder that
 * matches the item's class, so a new model class needs a branch in getItemViewType,
 * onBindViewHolder and onCreateViewHolder alike.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> implements View.OnClickListener, HistoryOverflowScrollAdapter.Listener {
    /**
     * Callbacks to the hosting screen; every call site in this adapter checks for a null listener
     * first, because destroy clears it.
     */
    public interface Listener {
        void openRetentionApp(Ad ad);

        void openPendingApp(Ad ad);

        void onFocusRequested(String focusMe);

        void onOfferItemClick(int type);

        void onUnqualifiedApps(String params);
    }

    private Listener mListener;
    /**
     * Selects what updateItems builds: 1 gives the plain pending list, and any other value gives
     * the pending strip plus the completed section.
     */
    private int mType;
    private Context mContext;
    private List<Object> mItems = new ArrayList<>();

    /**
     * Latest data from updateItems(response, pendingApps); the posted rebuild reads these fields
     * when it runs, not when it was posted, so two quick calls both render the newer data.
     */
    private HistoryResponse mResponse;
    private Map<String, SyncTable> mPendingApps;

    /**
     * Cap on pending Ads shown in the strip when mType is not 1; having more than this turns on
     * the showMore flag of the header and the strip.
     */
    private static final int MAX_OVERFLOW_ITEMS = 5;

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * TYPE_COMPLETED_REFERRER (4) is also the argument given to the completed section's
     * OfferHeader.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_OVERFLOW_SCROLL = 2;
    private static final int TYPE_COMPLETED_APP = 3;
    private static final int TYPE_COMPLETED_REFERRER = 4;
    private static final int TYPE_PENDING_APP = 5;
    private static final int TYPE_PENDING_REFERRER = 6;
    private static final int TYPE_OFFER_OVERFLOW_SCROLL = 7;
    private static final int TYPE_NATIVE_AD = 8;
    private static final int TYPE_CASHBACK = 9;
    private static final int TYPE_COMPLETED_CASHBACK = 10;
    private static final int TYPE_MORE = 11;

    public HistoryAdapter(Context context, Listener listener, int type) {
        mContext = context;
        mListener = listener;
        mType = type;
    }

    /**
     * The item list is cleared together with its refresh, posted to the main looper, so the list
     * never holds a count the adapter no longer has. Nulling the listener makes every later click
     * a no-op, because onClick and the pending-app callbacks all check it first.
     */
    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mItems.clear();
                notifyDataSetChanged();
            }
        });

        mListener = null;
    }

    /**
     * Bounds-checked lookup used by click handling: a stale tag position at or past the end, or
     * any position in an empty list, yields null, which the instanceof checks in onClick then
     * ignore.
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

    /**
     * Maps the model class to a view-type code; an object of any other class falls through to the
     * RecyclerView default.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = mItems.get(position);
        if (item instanceof OfferHeader) {
            return TYPE_HEADER;
        } else if (item instanceof HistoryOverflowScroll) {
            return TYPE_OVERFLOW_SCROLL;
        } else if (item instanceof HistoryCompletedApp) {
            return TYPE_COMPLETED_APP;
        } else if (item instanceof HistoryPendingApp) {
            return TYPE_PENDING_APP;
        } else if (item instanceof OfferOverflowScroll) {
            return TYPE_OFFER_OVERFLOW_SCROLL;
        } else if (item instanceof HistoryMore) {
            return TYPE_MORE;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks the type up again from the position and hands the model its own sub-holder; a type
     * without a branch here, such as the RecyclerView default, binds nothing.
     */
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Object object = mItems.get(position);
        int itemViewType = getItemViewType(position);
        if (itemViewType == TYPE_HEADER) {
            OfferHeader header = (OfferHeader) object;
            header.bindView(holder.headerHolder, position);
        } else if (itemViewType == TYPE_COMPLETED_APP) {
            HistoryCompletedApp completedApp = (HistoryCompletedApp) object;
            completedApp.bind(holder.completedAppHolder, position);
        } else if (itemViewType == TYPE_PENDING_APP) {
            HistoryPendingApp pendingApp = (HistoryPendingApp) object;
            pendingApp.bind(holder.pendingAppHolder, position);
        } else if (itemViewType == TYPE_OVERFLOW_SCROLL) {
            HistoryOverflowScroll overflowScroll = (HistoryOverflowScroll) object;
            overflowScroll.bind(holder.overflowScrollHolder, position);
        } else if (itemViewType == TYPE_OFFER_OVERFLOW_SCROLL) {
            OfferOverflowScroll overflowScroll = (OfferOverflowScroll) object;
            overflowScroll.bindView(holder.offerOverflowScrollHolder, position);
        } else if (itemViewType == TYPE_MORE) {
            HistoryMore offerMore = (HistoryMore) object;
            offerMore.bind(holder.moreHolder, position);
        }
    }

    /**
     * Shared handler for the ripple completions wired in onCreateViewHolder; a null listener or a
     * view without a tag ends the click silently.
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
        // The tag must hold the item's position as an Integer; a tag of another type would throw
        // ClassCastException on this unboxing cast.
        int position = (int) object;
        Object item = getItem(position);

        switch (view.getId()) {
            // The help area and the spin view both count as the help button.
            case R.id.help_container:
            case R.id.spin: {
                if (item instanceof HistoryPendingApp) {
                    onHistoryPendingAppClick((HistoryPendingApp) item, HistoryOverflowScrollAdapter.BTN_HELP);
                }
            }
            break;

            case R.id.open_container: {
                if (item instanceof HistoryPendingApp) {
                    onHistoryPendingAppClick((HistoryPendingApp) item, HistoryOverflowScrollAdapter.BTN_OPEN);
                }
            }
            break;

            // One tap id serves both headers and the more row; each reports an int to
            // onOfferItemClick, the header its getType value and the more row its getPosition
            // value.
            case R.id.tap: {
                if (item instanceof OfferHeader) {
                    mListener.onOfferItemClick(((OfferHeader) item).getType());
                } else if (item instanceof HistoryMore) {
                    mListener.onOfferItemClick(((HistoryMore) item).getPosition());
                }
            }
            break;
        }
    }

    @Override
    public void onHistoryHeaderClick(OfferHeader header) {
        if (mListener != null) {
            mListener.onOfferItemClick(header.getType());
        }
    }

    @Override
    public void onHistoryMoreClick(OfferMore offerMore) {
        if (mListener != null) {
            mListener.onOfferItemClick(offerMore.getType());
        }
    }

    /**
     * Also receives clicks from the nested strip through HistoryOverflowScrollAdapter.Listener, so
     * both lists share this routing.
     */
    @Override
    public void onHistoryPendingAppClick(HistoryPendingApp pendingApp, int btn) {
        if (mListener != null) {
            // Open: if usage access is missing and the Ad has not been opened yet, the user is
            // sent to the usage-access settings instead; otherwise unqualified Ads go to
            // openRetentionApp and the rest go to openPendingApp. Example: usage access granted,
            // ad.opened false and isUnqualified true gives openRetentionApp.
            if (btn == HistoryOverflowScrollAdapter.BTN_OPEN) {
                Ad ad = pendingApp.getAd();

                if (!AppUsageStateManager.hasUsageAccess(mContext) && !ad.opened) {
                    AppUsageStateManager.openUsageAccessSettings(mContext);
                } else if (pendingApp.isUnqualified()) {
                    mListener.openRetentionApp(ad);
                } else {
                    mListener.openPendingApp(ad);
                }
            } else if (btn == HistoryOverflowScrollAdapter.BTN_HELP) {
                // Help: the focus key is chosen in this order: an unqualified app gives
                // focus_pending_coin, a pending postback gives an empty key, and anything else
                // gives focus_retention.
                if (pendingApp.isUnqualified()) {
                    mListener.onFocusRequested("focus_pending_coin");
                } else {
                    if (pendingApp.isPostbackPending()) {
                        mListener.onFocusRequested("");
                    } else {
                        mListener.onFocusRequested("focus_retention");
                    }
                }
            }

        }
    }

    /**
     * Chooses the layout from the view type; the two overflow-scroll types share one layout.
     */
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        if (viewType == TYPE_HEADER) {
            layout = R.layout.layout_history_header;
        } else if (viewType == TYPE_COMPLETED_APP) {
            layout = R.layout.layout_history_complete_app;
        } else if (viewType == TYPE_PENDING_APP) {
            layout = R.layout.layout_history_pending_app;
        } else if (viewType == TYPE_OVERFLOW_SCROLL) {
            layout = R.layout.layout_history_overflow_scroll;
        } else if (viewType == TYPE_OFFER_OVERFLOW_SCROLL) {
            layout = R.layout.layout_history_overflow_scroll;
        } else if (viewType == TYPE_MORE) {
            layout = R.layout.layout_history_more;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        HistoryViewHolder holder = new HistoryViewHolder(view);
        // A HistoryViewHolder is built for every layout, so its sub-holder views can be null. Only
        // the ripple views present in this layout get a listener, and each calls onClick once its
        // ripple animation completes.
        if (holder.headerHolder.tapView != null) {
            holder.headerHolder.tapView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    onClick(rippleView);
                }
            });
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

    /**
     * Empties the list on the main looper, as destroy does, but keeps the listener, so later
     * updateItems calls still report unqualified apps.
     */
    public void reset() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mItems.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Entry point for new data: it stores both inputs and schedules the rebuild on the main
     * looper.
     */
    public void updateItems(HistoryResponse response, Map<String, SyncTable> pendingApps) {
        mResponse = response;
        mPendingApps = pendingApps;
        updateItems();
    }

    /**
     * Each posted run rebuilds mItems from scratch: it clears the list, appends the models section
     * by section, and notifies again at the end.
     */
    private void updateItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mItems.clear();
                // Notifying right after the clear lets the RecyclerView see the emptied list
                // before any new items are appended.
                notifyDataSetChanged();

                // Plain pending list: only the Ad entries of response.pending are used, newest
                // first, with one HistoryPendingApp per qualifying Ad.
                if (mType == 1) {
                    if (mResponse != null && mResponse.pending != null && mResponse.pending.length > 0) {
                        //collect pending apps and sort these apps by time
                        List<Ad> pendingAds = new ArrayList<>();
                        for (Object object : mResponse.pending) {
                            if (object instanceof Ad) {
                                pendingAds.add((Ad) object);
                            }
                        }
                        // Descending by timestamp. For timestamps 100 and 250, compare(100, 250)
                        // returns 150, so the Ad with 250 comes first.
                        Collections.sort(pendingAds, (o1, o2) -> o2.timestamp - o1.timestamp);

                        ArrayList<String> unqualifiedApps = new ArrayList<>();
                        for (Ad ad : pendingAds) {
                            SyncTable syncTable = null;
                            if (mPendingApps != null) {
                                // A null map, or one with no row for this app id, leaves syncTable
                                // null.
                                syncTable = mPendingApps.get(ad.app_id);
                            }

                            //unqualified apps are reported instead of listed
                            if (ad.retention && ad.pid != null && !Utils.isPackageAvailable(ad.app_id, ad.title)) {
                                unqualifiedApps.add(ad.pid);
                                continue;
                            }

                            // The third HistoryPendingApp argument is true here and false in the
                            // strip adapter; the fourth comes from the recent-usage check against
                            // the Ad's timestamp.
                            AppUsageStateManager usageStateManager = new AppUsageStateManager(mContext);

                            HistoryPendingApp pendingApp = new HistoryPendingApp(ad, syncTable
                                    , true, usageStateManager.isAppUsedRecently(ad.app_id, ad.timestamp)
                            );

                            mItems.add(pendingApp);
                        }

                        // All skipped pids go out in one comma-joined string, for example pids a1
                        // and b2 give "a1,b2". Without a listener, these Ads are neither listed
                        // nor reported.
                        if (unqualifiedApps.size() > 0 && mListener != null) {
                            Logger.logMessage("unqualifiedApps:" + TextUtils.join(",", unqualifiedApps));
                            mListener.onUnqualifiedApps(TextUtils.join(",", unqualifiedApps));
                        }
                    }

                } else {
                    //Only show 5 pending items
                    List<Ad> pendingApps = new ArrayList<>();
                    List<Ad> unqualifiedApps = new ArrayList<>();
                    // Strip layout: unqualified retention Ads are split off first, and the rest
                    // become candidates for the strip.
                    if (mResponse != null && mResponse.pending != null && mResponse.pending.length > 0) {
                        for (Object object : mResponse.pending) {
                            if (object instanceof Ad) {
                                Ad ad = (Ad) object;

                                // Collect all unqualified apps
                                if (ad.retention && ad.pid != null && !Utils.isPackageAvailable(ad.app_id, ad.title)) {
                                    unqualifiedApps.add(ad);
                                } else {
                                    pendingApps.add(ad);
                                }
                            }
                        }

                        if (!pendingApps.isEmpty()) {
                            Collections.sort(pendingApps, new Comparator<Ad>() {
                                @Override
                                public int compare(Ad o1, Ad o2) {
                                    return o2.timestamp - o1.timestamp;
                                }
                            });

                            // Example: 7 pending Ads are sorted newest first, showMore becomes
                            // true, and only the newest 5 remain. With exactly 5, showMore stays
                            // false and all 5 are kept.
                            boolean showMore = pendingApps.size() > MAX_OVERFLOW_ITEMS;
                            if (showMore) {
                                pendingApps = pendingApps.subList(0, MAX_OVERFLOW_ITEMS);
                            }

                            if (!pendingApps.isEmpty()) {
                                // The pending header is type 1 and is told whether there are more
                                // Ads than the strip shows.
                                mItems.add(new OfferHeader(1, showMore));
                                // The strip gets the trimmed Ads, the same map for SyncTable
                                // lookups, and this adapter as its click target, since it
                                // implements HistoryOverflowScrollAdapter.Listener.
                                mItems.add(new HistoryOverflowScroll(mContext, pendingApps, showMore, HistoryAdapter.this, mPendingApps));
                            }
                        }
                    }

                    // If there are unqualified apps, move them into the completed list
                    if (unqualifiedApps.size() > 0 && mListener != null) {
                        // Unqualified Ads are appended to a copy of the completed array, and their
                        // pids are reported together. mResponse is non-null here because
                        // unqualifiedApps is filled only from it. When the listener is null, these
                        // Ads appear in neither section.
                        ArrayList<String> unqualifiedsAds = new ArrayList<>();

                        ArrayList<Object> completed = new ArrayList<>();
                        if (mResponse.completed != null) {
                            completed.addAll(Arrays.asList(mResponse.completed));
                        }
                        for (Ad unqualifiedsAd : unqualifiedApps) {
                            completed.add(unqualifiedsAd);
                            unqualifiedsAds.add(unqualifiedsAd.pid);
                        }

                        // Replaces the response's completed array, so the caller's HistoryResponse
                        // now holds these Ads as well.
                        mResponse.completed = completed.toArray(new Object[completed.size()]);

                        Logger.logMessage("unqualifiedApps:" + TextUtils.join(",", unqualifiedsAds));
                        mListener.onUnqualifiedApps(TextUtils.join(",", unqualifiedsAds));
                    }

                    // Completed section: the header is added whenever the array is non-empty,
                    // followed by one HistoryCompletedApp per Ad entry.
                    if (mResponse != null && mResponse.completed != null && mResponse.completed.length > 0) {
                        mItems.add(new OfferHeader(TYPE_COMPLETED_REFERRER));
                        List<Object> tempList = new ArrayList<>();

                        for (Object object : mResponse.completed) {
                            if (object instanceof Ad) {
                                Ad ad = (Ad) object;
                                tempList.add(new HistoryCompletedApp(ad));
                            }
                        }

                        // sort completed apps
                        Collections.sort(tempList, new Comparator<Object>() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                int timestamp1 = 0;
                                if (o1 instanceof HistoryCompletedApp) {
                                    timestamp1 = ((HistoryCompletedApp) o1).getAd().timestamp;
                                }
                                int timestamp2 = 0;
                                if (o2 instanceof HistoryCompletedApp) {
                                    timestamp2 = ((HistoryCompletedApp) o2).getAd().timestamp;
                                }
                                // Every entry in tempList is a HistoryCompletedApp, so the zero
                                // defaults are never used; the result is ordered newest first, as
                                // in the pending sort.
                                return timestamp2 - timestamp1;
                            }
                        });

                        mItems.addAll(tempList);
                    }
                }
                // A single final notify after all sections are appended; with no data the list
                // simply stays empty.
                notifyDataSetChanged();
            }
        });
    }
}
