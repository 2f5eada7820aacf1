/*
 * Shows one lucky draw tab in a WebView, choosing the page by the integer "lucky_draw_tab_type"
 * argument. newInstance stores the type, onCreateView reads it back from the arguments and builds
 * the URL, and onViewCreated hands that URL and a per-tab tag to the web client. While attached,
 * the fragment listens on the local "webview.receiver" broadcast and reloads on each one. After
 * every finished load it reads the page's "lucky_draw_result" to update the payment flag, and a
 * tag attached from page script asks LuckyDrawActivity to refresh its tabs.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.LuckyDrawActivity;
import torvito.backend.Link;
import torvito.backend.model.LuckDrawWonResponse;
import torvito.core.App;
import torvito.core.BackgroundWorker;

import com.google.gson.JsonParseException;
import com.moo.booster.thor.R;

public class LuckyDrawTabFragment extends ExtendWebViewFragment implements View.OnClickListener,
        BackgroundWorker.Callbacks, SwipeRefreshLayout.OnRefreshListener {
    private String url;
    private View rootView;
    /**
     * Selects the page variant: 1 appends "vw=mmbr", 2 appends "vw=win", and any other value,
     * including 0, keeps the base URL.
     */
    private int tabType;
    private WebView webView;

    // Reloads the tab when another lucky draw screen broadcasts a change.
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only between onAttach and onDetach; this check also skips
            // the reload if the fragment has no context when the broadcast is delivered.
            if (getContext() != null) {
                reloadPage();
            }
        }
    };

    /**
     * No separator is added, so Link.redeemDrawsUrl must already end in "?" or "&". With a base
     * ending in "?" and tabType 2, the result ends "?vw=win".
     */
    public String buildPageUrl() {
        String url = Link.redeemDrawsUrl;
        if (tabType == 1) {
            url += "vw=mmbr";
        } else if (tabType == 2) {
            url += "vw=win";
        }
        return url;
    }

    /**
     * The bundle must be non-null: unlike the other factories, this one does not substitute an
     * empty Bundle. A missing "lucky_draw_tab_type" key reads as 0, which gives the default tag
     * and the plain base URL. The fragment keeps a copy, as the adapters reuse one bundle for
     * several tabs.
     */
    public static LuckyDrawTabFragment newInstance(Bundle bundle) {
        LuckyDrawTabFragment fragment = new LuckyDrawTabFragment();
        fragment.setArguments(new Bundle(bundle));
        fragment.tabType = bundle.getInt("lucky_draw_tab_type");
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach with the same receiver instance, so each attach
        // pairs with one unregister.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = rootView.findViewById(R.id.web);
        // A fragment recreated after a rotation or a restore has only its arguments.
        tabType = getArguments().getInt("lucky_draw_tab_type");
        // Built after tabType is restored, because the URL depends on it; onViewCreated, which
        // runs after this method, passes this field to the web client.
        url = buildPageUrl();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings settings = webView.getSettings();
        // Caching is off, so each load and each broadcast-driven reload goes to the network
        // instead of a stored copy.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String tag;
        // The tag follows the same tab types as buildPageUrl; type 0 and unknown values share the
        // plain default tag.
        switch (tabType) {
            case 1:
                tag = "lucky_draw_webview_tab.init.1";
                break;
            case 2:
                tag = "lucky_draw_webview_tab.init.2";
                break;
            default:
                tag = "lucky_draw_webview_tab.init";
        }

        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new LuckyDrawCustomWebViewClient(rootView, url, tag));
        // Page script reaches LuckyDrawJavascriptInterface under the name "luckyDraw".
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    public class LuckyDrawCustomWebViewClient extends CustomWebViewClient {
        public LuckyDrawCustomWebViewClient(View rootView, String redirectUrl, String tag) {
            super(rootView, redirectUrl, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after the base handling and reads the page's "lucky_draw_result" through
            // evaluateJs; the callback receives it as a string that is parsed as
            // LuckDrawWonResponse JSON.
            evaluateJs("lucky_draw_result", new EvalCallback() {
                @Override
                public void onResult(String s) {
                    // A null, empty or unreadable result is ignored. Only the payment flag is taken
                    // from it in this tab.
                    if (s != null && !s.isEmpty()) {
                        LuckDrawWonResponse drawWonResponse;
                        try {
                            drawWonResponse = App.getGson().fromJson(s, LuckDrawWonResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        if (drawWonResponse != null) {
                            paymentEnabled = drawWonResponse.enablePayment;
                        }
                    }
                }
            });
        }
    }

    /**
     * Each attachTag call from page script is first handled by the base interface, then triggers
     * LuckyDrawActivity.refreshTabs.
     */
    public class LuckyDrawJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void attachTag(String tag, String value) {
            super.attachTag(tag, value);
            LuckyDrawActivity.refreshTabs();
        }
    }
}
