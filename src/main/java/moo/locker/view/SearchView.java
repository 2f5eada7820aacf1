/*
 * Hosts a floating search bar over a results list on the lock screen and sends each typed query or
 * chosen suggestion to the owning LockScreenActivity. initView inflates the layout, builds the
 * SearchBackend, wires the bar's listeners and the results list, then runs an Update check against
 * the notice response. That check's onComplete and onPlayStoreComplete callbacks set mEnableOffer,
 * which gates both backend queries and the history shown on focus. Typed text flows from
 * onSearchTextChanged through SearchBackend.query into the adapter, and adapter taps come back
 * through onClick. A HomeWatcher lives from attach to detach and, like Back pressed outside the
 * bar, returns to the lock screen view.
 */
package moo.locker.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.Util;
import com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;
import com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter;

import common.R;

import java.util.List;

import moo.locker.activity.LockScreenActivity;
import moo.locker.adapter.SearchResultsListAdapter;
import moo.locker.adapter.layout.AppSuggestionSpanSizeLookup;
import moo.locker.backend.Link;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import moo.locker.common.CustomGridLayoutManager;
import moo.locker.common.HomeWatcher;
import moo.locker.common.Update;
import moo.locker.core.Analytics;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.listener.OnHomePressedListener;
import moo.locker.service.LogSearchService;
import moo.locker.util.Utils;

/**
 * Handle floating search bar in the lockscreen.
 */
public class SearchView extends RelativeLayout implements SearchResultsListAdapter.OnItemClickListener,
        Update.Listener {
    /**
     * Type tags given to SearchBackend.insertHistory, SearchBackend.getParams and Analytics;
     * SEARCH_APP marks the pick of an installed app.
     */
    public static final String SEARCH_APP = "installed";
    public static final String SEARCH_OFFER_TYPE ="offer";
    public static final String SEARCH_CASHBACK_TYPE = "cashback";
    public static final String SEARCH_WEB_TYPE = "web";
    /**
     * Passed as the delay argument of every SearchBackend.query call made while typing.
     */
    public static final long FIND_SUGGESTION_SIMULATED_DELAY = 0;
    private static final String TAG = "SearchView";
    private static final String TASK_SEARCH_LOG = "searchview_log";
    /**
     * Length of each dim fade started by fadeDimBackground, in milliseconds.
     */
    private static final long ANIM_DURATION = 350;
    private FloatingSearchView mSearchView;
    private boolean mIsDarkSearchTheme = false;
    private String mLastQuery;
    private Activity mActivity;
    private View mDimSearchViewBackground;
    private ColorDrawable mDimDrawable;
    private HomeWatcher mHomeWatcher;
    private RecyclerView mSearchResultsList;
    private SearchResultsListAdapter mSearchResultsAdapter;
    private SearchBackend mSearchBackend;
    /**
     * Fetched once in initView; when it is null, no Update check is started here and mEnableOffer
     * keeps its default of true.
     */
    private NoticeResponse mNoticeResponse;
    /**
     * Passed to each SearchBackend.query and required before history is shown on focus; the Update
     * callbacks can switch it off.
     */
    private boolean mEnableOffer = true;

    /**
     * Every constructor stores mActivity. onScroll checks mActivity for null before using it.
     */
    public SearchView(Activity activity) {
        super(activity);
        mActivity = activity;
        initView();
    }

    public SearchView(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        mActivity = activity;
        initView();
    }

    public SearchView(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
        mActivity = activity;
        initView();
    }

    public void setSearchFocus(boolean focused) {
        if (focused) {
            mSearchView.setSearchFocused(true);
        } else {
            mSearchView.clearSearchFocus();
        }
    }

    /***
     * Fade Dim background for search input
     */
    private void fadeDimBackground(int start, int end, Animator.AnimatorListener listener) {
        // Animates an int from start to end over ANIM_DURATION; the focus listener passes 0 to 150
        // and the clear listener passes 150 to 0. The optional listener is attached only when it
        // is not null.
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int dim = (Integer) animation.getAnimatedValue();
            }
        });
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.setDuration(ANIM_DURATION);
        anim.start();
    }

    /***
     * Init search view: search bar, suggestion list
     */
    private void initView() {
        // Inflated with attachToRoot false so the views can be wired before addView attaches them
        // to this layout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lockscreen_search, this, false);

        mSearchView = (FloatingSearchView) view.findViewById(R.id.floating_search_view);
        mSearchResultsList = (RecyclerView) view.findViewById(R.id.search_results_list);
        // Both setup calls only register listeners, but the backend and the adapter that
        // setupResultsList creates must exist before the first query or focus event arrives.
        mSearchBackend = new SearchBackend(getContext());
        setupFloatingSearch();
        setupResultsList();

        addView(view);
        mNoticeResponse = NoticeBackend.getNoticeResponse();
        if (mNoticeResponse != null) {
            // This view is the Update listener, so its onComplete and onPlayStoreComplete decide
            // mEnableOffer.
            Update.check(getContext(), mNoticeResponse, this);
        }
    }

    /***
     * Setup Floating Search
     */
    private void setupFloatingSearch() {
        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(final String oldQuery, final String newQuery) {
                // Clearing the text after a non-empty query empties the list; any other change
                // runs a backend query for newQuery. For example, going from "ab" to "" clears,
                // while going from "" to "a" queries.
                if (!oldQuery.equals("") && (newQuery.equals("") || newQuery.length() == 0)) {
                    mSearchResultsAdapter.clearSuggestions();
                } else {
                    mSearchBackend.query(getContext(), newQuery, 5, FIND_SUGGESTION_SIMULATED_DELAY,
                            new SearchBackend.OnFindSuggestionsListener() {
                        @Override
                        public void onResults(List<AppSuggestion> results) {
                            // A null result leaves the current list in place; newQuery is handed
                            // to the adapter along with the results.
                            if (results != null) {
                                mSearchResultsAdapter.swapSuggestions(results, newQuery);
                            }
                        }
                    }, mEnableOffer);
                }

            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String query) {
                // Empty submissions are ignored; a non-empty one is saved to history as web type,
                // reported to Analytics and opened as Link.SEARCH_URL followed by the params.
                if (query.length() > 0) {
                    mSearchBackend.insertHistory(query, SEARCH_WEB_TYPE, null);
                    Bundle data = new Bundle();
                    data.putString("search_query", query);
                    // The params string has its braces stripped and each ", " turned into "&".
                    // For example, "{a=1, b=2}" becomes "a=1&b=2".
                    String params = SearchBackend.getParams(SEARCH_WEB_TYPE, data).toString().replaceAll("[{}]", "").replace(", ", "&");
                    Analytics.sendEvent("Search", SEARCH_WEB_TYPE, query);
                    ((LockScreenActivity) mActivity).searchSuggestionOnClick(Link.SEARCH_URL + params);
                    Log.d(TAG, "onSearchAction():" + query);
                }
            }

            // Left empty; taps in this view's results list reach onClick through the adapter's
            // item listener instead.
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) { }
        });

        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                fadeDimBackground(0, 150, null);
                // History appears only when the bar text is empty and offers are enabled.
                if (mSearchView.getQuery() != null && mSearchView.getQuery().length() == 0 && mEnableOffer) {
                    // Show search history
                    mSearchResultsAdapter.swapSuggestions(mSearchBackend.getHistory());
                }
                Log.d(TAG, "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                // Reverses the focus fade, from 150 back to 0.
                fadeDimBackground(150, 0, null);

                // hide keyboard when focus clear.
                InputMethodManager imm = (InputMethodManager) App.getInstance().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                Log.d(TAG, "onFocusCleared()");
            }
        });

        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                Log.d(TAG, "onHomeClicked()");
            }
        });
    }

    /***
     * Setup suggestions list view.
     */
    private void setupResultsList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        mSearchResultsList.setLayoutManager(linearLayoutManager);
        // With no item animator, swapped suggestions show up without change animations.
        mSearchResultsList.setItemAnimator(null);

        // Any scroll gesture over the list closes the soft keyboard; onScroll returns false so the
        // gesture is not consumed.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetectorListenerAdapter() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mActivity != null) {
                    Util.closeSoftKeyboard(mActivity);
                }
                return false;
            }
        });
        mSearchResultsList.addOnItemTouchListener(new OnItemTouchListenerAdapter() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Every touch goes to the detector, and returning false lets the list keep
                // handling its own scrolls and item taps.
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });
        mSearchResultsAdapter = new SearchResultsListAdapter();
        mSearchResultsAdapter.setItemsOnClickListener(this);
        mSearchResultsList.setAdapter(mSearchResultsAdapter);

        // The lookup reads the adapter to size each item's span, and its getSpanSize value is
        // passed to the grid manager that replaces the linear one set above.
        AppSuggestionSpanSizeLookup lookup = new AppSuggestionSpanSizeLookup(mSearchResultsAdapter);

        CustomGridLayoutManager lim = new CustomGridLayoutManager(getContext(),lookup.getSpanSize());
        lim.setSpanSizeLookup(lookup);
        mSearchResultsList.setLayoutManager(lim);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Logger.e("dispatchKeyEventPreIme");
        // On ACTION_DOWN of Back, this scrolls to the lockscreen view only when the search bar is not
        // focused. The event is passed to super in every case.
        if(!mSearchView.isSearchBarFocused()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ((LockScreenActivity) mActivity).scrollToLockscreenView();
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new HomeWatcher is made on each attach and stopped in onDetachedFromWindow, so
        // watchers are paired with attach and detach.
        mHomeWatcher = new HomeWatcher(getContext());
        mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {

            // Both home events return to the lock screen view and drop focus from the bar.
            @Override
            public void onHomeLongPressed() {
                ((LockScreenActivity) mActivity).scrollToLockscreenView();
                mSearchView.clearSearchFocus();
            }

            @Override
            public void onHomePressed() {
                ((LockScreenActivity) mActivity).scrollToLockscreenView();
                mSearchView.clearSearchFocus();
            }
        });
        mHomeWatcher.startWatch();
    }

    /**
     * Three cases: JSON naming an installed app opens that app; JSON naming an app that is not
     * installed opens a search URL built from search.type; no JSON searches the suggestion body as
     * web text.
     */
    @Override
    public void onClick(SearchSuggestion suggestion) {
        // User clicks 'suggestion' or 'user input'
        mSearchView.clearFocus();
        // The adapter must deliver AppSuggestion instances, since any other SearchSuggestion would
        // fail this cast.
        AppSuggestion appSuggestionResult = (AppSuggestion) suggestion;
        if (appSuggestionResult.getJson() != null) {
            // App suggestion
            Search search = App.gson().fromJson(appSuggestionResult.getJson(), Search.class);
            // JSON that parses to null leads to nothing beyond the focus clear above.
            if (search != null) {
                if (Utils.isAppInstalled(search.app_id)) {

                    // Update search history
                    mSearchBackend.insertHistory(appSuggestionResult.getBody(), SEARCH_APP, appSuggestionResult.getJson());

                    Analytics.sendEvent("Search", "installed_app", search.title);

                    // Log app name and app id
                    Intent intent = new Intent(mActivity.getApplicationContext(), LogSearchService.class);
                    intent.putExtra("installed_app_title", search.title);
                    intent.putExtra("installed_app_id", search.app_id);
                    mActivity.startService(intent);

                    // Open searched installed app
                    ((LockScreenActivity) mActivity).searchSuggestionOnClick(
                            search.app_id, SEARCH_APP);
                } else {
                    // Update search history
                    mSearchBackend.insertHistory(appSuggestionResult.getBody(), SEARCH_WEB_TYPE, appSuggestionResult.getJson());

                    Bundle data = new Bundle();
                    data.putString("search_query_title", search.title);
                    data.putString("search_query_app_id", search.app_id);
                    data.putString("search_query", search.title);
                    // Uses the same brace stripping as onSearchAction, with the title as the query
                    // and search.type choosing the params.
                    String params = SearchBackend.getParams(search.type, data).toString().replaceAll("[{}]", "").replace(", ", "&");
                    Analytics.sendEvent("Search", search.type, search.title);
                    ((LockScreenActivity) mActivity).searchSuggestionOnClick(Link.SEARCH_URL + params, search.type);
                }
            }
        } else {
            // Query search
            Bundle data = new Bundle();
            data.putString("search_query", appSuggestionResult.getBody());
            // Uses the literal "web", the same value as SEARCH_WEB_TYPE; unlike onSearchAction,
            // this path writes no history entry.
            String params = SearchBackend.getParams("web", data).toString().replaceAll("[{}]", "").replace(", ", "&");
            Analytics.sendEvent("Search", SEARCH_WEB_TYPE, appSuggestionResult.getBody());
            ((LockScreenActivity) mActivity).searchSuggestionOnClick(Link.SEARCH_URL + params);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Null if the view was never attached.
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onComplete(boolean hasUpdate, boolean fromPlayStore, boolean playStoreNotAvailable) {
        // Offers go off only when an update exists and the notice forces it for that channel:
        // force_migrate on the Play Store path, force_upgrade otherwise. For example, hasUpdate
        // true, fromPlayStore false and force_upgrade true gives false; hasUpdate false gives
        // true.
        if (hasUpdate) {
            if (fromPlayStore && mNoticeResponse.force_migrate || !fromPlayStore && mNoticeResponse.force_upgrade) {
                mEnableOffer = false;
            } else {
                mEnableOffer = true;
            }
        } else {
            mEnableOffer = true;
        }
    }

    @Override
    public void onPlayStoreComplete() {
        // Can only switch offers off, never back on.
        if (mNoticeResponse != null && mNoticeResponse.force_upgrade) {
            mEnableOffer = false;
        }
    }

    /**
     * The remaining Update callbacks need no action from this view.
     */
    @Override
    public void onClickPlayStoreComplete() {

    }

    @Override
    public void onProgress(int downloaded, int total, boolean indeterminate) {

    }

    @Override
    public void onForceDismiss() {

    }

    @Override
    public void onCallbackDismiss(Update.UpdateCallback callback) {

    }

    @Override
    public void onCallbackDismiss(Update.ContactCallback callback) {

    }
}
