/*
 * Shows a shop page in a WebView whose address comes from the "url" argument when given, or
 * otherwise from Link.cashbackUrl. onCreate reads the "url" and "title" arguments, onCreateView
 * fills in the default address, and onViewCreated gives that address to the client. onViewCreated
 * also turns on JavaScript and DOM storage and exposes a bridge named "cashback".
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import torvito.core.Config;

import com.moo.booster.thor.R;

public class ProfileShopTabFragment extends ExtendWebViewFragment implements BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private WebView webView;
    /**
     * Taken from the "url" argument in onCreate; when absent it is set to the default cashback
     * address in onCreateView.
     */
    private String url;


    public static ProfileShopTabFragment newInstance() {
        ProfileShopTabFragment fragment;

        Bundle bundle = new Bundle();
        fragment = new ProfileShopTabFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();

        if (arguments != null) {

             url = arguments.getString("url");
             // pageTitle is an inherited field, set only when arguments exist.
             pageTitle = arguments.getString("title");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        webView = rootView.findViewById(R.id.web);

        // Only filled when no "url" argument was given, so the debug flag branch in buildShopUrl
        // never applies to this default address.
        if(url == null) {

            url = buildPageUrl();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new ProfileShopTabFragment.CustomWebViewClient(rootView, url, "profile_tab_shop_webview.init"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new ProfileShopTabFragment.CashbackJavascriptInterface(), "cashback");
    }

    private String buildPageUrl(){

        return buildShopUrl(null);
    }

    /**
     * Without an argument URL the keyword is appended unencoded, so "abc" gives Link.cashbackUrl +
     * "?kw=abc" and null gives the bare address. With an argument URL and shopDebug on, "path?a=1"
     * becomes "path?a=1&dbg=1" and "path" becomes "path?dbg=1".
     */
    private String buildShopUrl(String keyword) {

        String url;

        if(this.url == null) {

            keyword = keyword == null ? "" : ("?kw=" + keyword);

            url = Link.cashbackUrl + keyword;
        }
        else {

            url = this.url;

            if(Config.shopDebug)
                url += (url.contains("?") ? "&" : "?") + "dbg=1";
        }


        return url;
    }

    /**
     * Shares its name with the base class's client type, so
     * ProfileShopTabFragment.CustomWebViewClient in onViewCreated refers to this subclass.
     */
    public class CustomWebViewClient extends torvito.fragment.ExtendWebViewFragment.CustomWebViewClient {

        public CustomWebViewClient(View loadingView, String type, String tag) {

            super(loadingView, type, tag);
        }
    }

    public class CashbackJavascriptInterface extends torvito.fragment.ExtendWebViewFragment.CustomJavascriptInterface {

    }
}
