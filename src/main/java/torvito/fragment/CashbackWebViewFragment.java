package torvito.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.dialog.MooDialog;
import moo.locker.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.Map;

/**
 * Two modes are chosen from the arguments. With neither url nor title set, this is a cashback
 * search page with a search menu and the query as its title. With both set, it shows the redeem
 * layout with an empty title. With only one set, it shows the offer layout without the search
 * menu.
 */
public class CashbackWebViewFragment extends ExtendWebViewFragment implements
        BackgroundWorker.Callbacks,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener,
        View.OnFocusChangeListener, MooDialog.Listener {
    private WebView webView;
    private SearchView searchView;
    private String url;
    private String title;
    private NestedScrollView scrollView;
    private View rootView;
    private String query;
    private MenuItem searchMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item is never inflated.
        setHasOptionsMenu(true);
        Bundle options = getArguments();
        if (options != null) {
            url = options.getString("url");
            title = options.getString("title");
            query = options.getString("query");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu and its listeners exist only in search mode, so searchView and
        // searchMenuItem stay null otherwise.
        if (url == null && title == null) {
            inflater.inflate(R.menu.menu_cashback, menu);
            searchMenuItem = menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                if (searchView != null) {
                    AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete) searchView.
                            findViewById(R.id.search_src_text);
                    if (searchAutoComplete != null) {
                        searchAutoComplete.setHintTextColor(Color.WHITE);
                    }
                    searchView.setIconifiedByDefault(true);
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnQueryTextFocusChangeListener(this);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (url != null && title != null) {
            rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
            scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_offer_webview, container, false);
        }
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        if (compatActivity != null) {
            compatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            if (actionBar != null) {
                if (url == null && title == null) {
                    actionBar.setTitle(query);
                    actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                } else {
                    actionBar.setTitle(null);
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        webView = (WebView) rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // This is reached only in search mode, where searchView was set before this listener was
        // registered. Losing focus collapses the item back to its icon.
        if (hasFocus) {
            searchView.setQueryHint(getString(R.string.search));
        } else {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        String newURl = buildUrl(query);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // An empty query shows the cashback string. The title is set again from the kw
            // parameter once the page finishes loading.
            actionBar.setTitle(query.isEmpty() ? getString(R.string.cashback) : query);
        }
        loadNewUrl(newURl);
        MenuItemCompat.collapseActionView(searchMenuItem);
        // Returning true marks the submit as handled, so the SearchView takes no default action.
        return true;
    }

    private String getDefaultUrl() {
        return buildUrl(query);
    }

    // Without an explicit url this builds the cashback search url; otherwise the explicit url is used,
    // with dbg=1 appended when debugging is on.
    private String buildUrl(String queryString) {
        String urlString = url;
        // For example, query "shoes" gives Link.cashbackUrl + "?kw=shoes", and a null query gives
        // Link.cashbackUrl unchanged. The query is ignored when url is set.
        if (url == null) {
            if (queryString == null) {
                queryString = "";
            } else {
                queryString = "?kw=" + Uri.encode(queryString);
            }
            return Link.cashbackUrl + queryString;
        }
        if (Config.debug) {
            // For example, "x?a=1" becomes "x?a=1&dbg=1" and "x" becomes "x?dbg=1".
            if (url.contains("?")) {
                urlString = url + "&dbg=1";
            } else {
                urlString = url + "?dbg=1";
            }
        }
        return urlString;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapsing on stop keeps the search field from staying expanded when the fragment
        // returns. The item is null outside search mode.
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This relies on onCreateView having assigned webView and on onCreate having read the
        // arguments that give the default url.
        webView.setWebViewClient(new CustomWebViewClient(rootView, getDefaultUrl(), "cashback_webview.init"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Pages can reach this object from JavaScript under the name "cashback".
        webView.addJavascriptInterface(new CashbackJavascriptInterface(), "cashback");
    }

    public static CashbackWebViewFragment newInstance(Bundle options) {
        CashbackWebViewFragment fragment = new CashbackWebViewFragment();
        // Arguments are never null afterwards, so onCreate always reads them.
        if (options == null) options = new Bundle();
        fragment.setArguments(options);
        return fragment;
    }

    private class CashbackJavascriptInterface extends CustomJavascriptInterface {
    }

    public class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public CustomWebViewClient(View rootView, String url, String tag) {
            super(rootView, url, tag);
        }

        @Override
        public void onPageFinished(WebView view, String s) {
            super.onPageFinished(view, s);
            // Flushes WebView cookies to storage after every page.
            CookieSyncManager.getInstance().sync();
            // Only the redeem layout has a scroll view; in the offer layout it stays null.
            if (scrollView != null) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
            webView.setVisibility(View.VISIBLE);
            // In search mode the title follows the kw parameter of the finished url, so searches
            // made inside the page update it too. A missing or empty kw shows the cashback string.
            if (url == null && title == null) {
                if (getActivity() != null) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        String kwTitle = null;
                        Map<String, String> parameters = Utils.parseUrlParams(s);
                        if (parameters.containsKey("kw")) {
                            String kw = parameters.get("kw");
                            if (kw != null && !kw.isEmpty()) {
                                kwTitle = kw;
                            }
                        }
                        actionBar.setTitle(kwTitle != null ? kwTitle : getString(R.string.cashback));
                    }
                }
            }
        }
    }
}
