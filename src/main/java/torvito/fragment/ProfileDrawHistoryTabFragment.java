/*
 * Shows the cashback history page in a WebView tab. onCreateView stores the URL built from
 * Link.rewardsProfileUrl in the inherited currentUrl, and onViewCreated passes it to a web client
 * tagged "history_tab_webview.init", turns on JavaScript and DOM storage and exposes a script
 * interface as "history_cashback". The web client and the interface only forward to their base
 * classes.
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

public class ProfileDrawHistoryTabFragment extends ExtendWebViewFragment implements View.OnClickListener,
        BackgroundWorker.Callbacks, SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private WebView webView;

    /**
     * No separator is added before "ty", so Link.rewardsProfileUrl must already end in "?" or "&".
     * With a base ending in "?" and debug on, the result ends "?ty=history&htype=cashback&dbg=1".
     */
    private String buildPageUrl() {
        String url = Link.rewardsProfileUrl;
        url += "ty=history&htype=cashback";
        url += (Config.debug ? "&dbg=1" : "");

        return url;
    }

    /**
     * A null bundle becomes an empty one; no argument is read later, so the bundle does not change
     * the page.
     */
    public static ProfileDrawHistoryTabFragment newInstance(Bundle bundle) {
        ProfileDrawHistoryTabFragment fragment = new ProfileDrawHistoryTabFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        webView = rootView.findViewById(R.id.web);
        // Kept in the inherited currentUrl, which onViewCreated passes to the web client, so it
        // must be set before that callback runs.
        currentUrl = buildPageUrl();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new HistoryWebViewClient(rootView, currentUrl,
                "history_tab_webview.init"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page script reaches the base interface methods under the name "history_cashback".
        webView.addJavascriptInterface(new HistoryJavascriptInterface(), "history_cashback");
    }

    /**
     * Only forwards its constructor arguments; all page handling comes from CustomWebViewClient.
     */
    private class HistoryWebViewClient extends CustomWebViewClient {
        public HistoryWebViewClient(View rootView, String redirectUrl, String tag) {
            super(rootView, redirectUrl, tag);
        }
    }

    private class HistoryJavascriptInterface extends CustomJavascriptInterface {
        private HistoryJavascriptInterface() {
        }
    }
}
