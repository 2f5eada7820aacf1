/*
 * Shows a redeem page in a WebView whose address is the url argument plus query parameters for
 * dial code, carrier, device ID, app name, device info, package and version, time zone and build
 * source. onCreate must run first to set url, since onCreateView builds the full address from it.
 * onViewCreated then turns off caching, gives fullUrl to the custom client and registers a
 * JavaScript interface named "cashout". After each page load the client reads a JavaScript value
 * and parses it as a RedeemResponse. When its redeem flag is true, two local broadcasts are sent
 * and the screen either finishes the host WebviewActivity or reloads the page.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParseException;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.model.RedeemResponse;
import torvito.common.Countries;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.HashMap;
import java.util.Map;

public class RedeemWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener, BackgroundWorker.Callbacks,
        SwipeRefreshLayout.OnRefreshListener {
    private String url;
    private WebView webView;
    /**
     * Set to true on page finish and never set back to false here, so it only records that some
     * page has loaded at least once.
     */
    public boolean loaded = false;
    private View rootView;
    /**
     * Computed once per view creation, so the parameters in it are fixed until the view is
     * rebuilt; the reload after a redeem calls buildPageUrl again and gets current values.
     */
    private String fullUrl;
    private boolean hideToolbar;
    private class CashoutCustomWebViewClient extends CustomWebViewClient {

        public CashoutCustomWebViewClient(View rootView, String initialContent, String onInitError) {
            super(rootView, initialContent, onInitError);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logMessage("url:" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // WebviewActivity.onDestroy asks the tabs to reload once this page has loaded.
            loaded = true;
            // Once the page finishes loading, this reads its norvario value. A redeem result
            // either closes this screen or reloads the redeem URL.
            evaluateJs("norvario", new EvalCallback() {
                // Lives in this callback object, so once one result sets it, any later call on the
                // same callback is parsed even if that result is empty.
                boolean sawResult;

                @Override
                public void onResult(String result) {
                    // An empty result or one containing "undefined" means the page set no value;
                    // for example "undefined" leaves sawResult false and nothing else runs.
                    if (!result.isEmpty() && !result.contains("undefined")) {
                        sawResult = true;
                    }

                    if (sawResult) {
                        Logger.logMessage("redeem:\n" + result);
                        RedeemResponse resp;
                        try {
                            // Malformed JSON returns quietly; a literal "null" passes the checks
                            // above, parses to null and is skipped by the resp != null test below.
                            resp = App.getGson().fromJson(result, RedeemResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }

                        if (resp != null && resp.redeem) {
                            Intent i = new Intent("webview.receiver");
                            i.putExtra("redeem_tab_scroll_top", true);
                            // If the fragment is detached there is no activity, so no broadcast is
                            // sent and the page is not reloaded.
                            if (getActivity() != null) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("luck_draw_finish"));
                                if (getActivity() instanceof WebviewActivity) {
                                    getActivity().finish();
                                } else if (webView != null) {
                                    // Reloads with a freshly built address and the base class's
                                    // requestHeaders, keeping the user on the redeem page when the
                                    // host is not a WebviewActivity.
                                    webView.loadUrl(buildPageUrl(), requestHeaders);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds no members, so the "cashout" name exposes only what the base interface class defines.
     */
    private class CashoutCustomJavascriptInterface extends CustomJavascriptInterface {
    }

    // Appends device and app parameters to the redeem URL.
    private String buildPageUrl() {
        // A HashMap, so the order of the parameters in the query string is not fixed.
        Map<String, String> params = new HashMap<>();
        String countryCode = Utils.getCountryCode();
        int index = Countries.indexOf(countryCode);

        // Each contains check searches the whole url text, so the parameter is skipped whenever
        // that string appears anywhere in it, not only as a parameter name.
        if (index >= 0 && !url.contains("dc")) {
            params.put("dc", "+" + Countries.dialCodes[index]);
        }
        if (!url.contains("sp")) {
            String spName = Utils.getCarrierName();
            params.put("sp", spName);
        }
        if (Config.debug && !url.contains("dbg")) {
            params.put("dbg", "1");
        }
        if (!url.contains("imei")) {
            String deviceId = Utils.getDeviceId();
            // A null device ID leaves the imei parameter out.
            if (deviceId != null) {
                params.put("imei", deviceId);
            }
        }
        if (!url.contains("shw")) {
            String appName = Utils.getAppName().toLowerCase();
            params.put("shw", appName);
        }
        // These four have no contains check and are always added, even if the url already carries
        // them.
        params.put("pms", Utils.getDeviceInfo());
        params.put("coapp", Utils.getPackageName() + "(" + Utils.getVersionName() + ")");
        params.put("tz", Utils.getTimeZoneName());
        // "app" is used only for an UploadHub build that is not a partner build; any other build
        // sends the configured app name.
        String from = (Config.isUploadHubBuild && !Config.isMoocashPartnerBuild) ? "app" : Config.getAppName();
        params.put("from", from);
        // The url is joined with "&", so it must already contain a query part; for example
        // "…/redeem?a=1" becomes "…/redeem?a=1&tz=…&from=…".
        return url + "&" + Utils.buildQueryString(params);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url stays null and hideToolbar stays false; newInstance always
        // supplies a bundle, so this is skipped only for fragments created some other way.
        Bundle b = getArguments();
        if (b != null) {
            // Without a url argument the screen opens the redeem page itself.
            url = b.getString("url", Link.cashoutUrl);
            hideToolbar = b.getBoolean("is_hide_toolbar", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (hideToolbar) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            // The cast requires the host to be an AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                    // The up arrow is shown only when a url is set.
                    if(url != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setDisplayShowHomeEnabled(true);
                    }
                }
            }
        }
        webView = rootView.findViewById(R.id.web);
        Logger.logMessage("redeem:" + buildPageUrl());
        // A second buildPageUrl call, so the logged address and fullUrl come from separate builds.
        fullUrl = buildPageUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on webView having been found in onCreateView.
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(false);
        // LOAD_NO_CACHE makes every load go to the network, so the page always shows current
        // redeem state.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new CashoutCustomWebViewClient(rootView, fullUrl, "redeem_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new CashoutCustomJavascriptInterface(), "cashout");
    }

    public static RedeemWebViewFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        RedeemWebViewFragment fragment = new RedeemWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
