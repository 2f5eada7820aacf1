/*
 * Shows the redeem page in a WebView with caching off, loading Link.cashoutUrl plus query
 * parameters for dial code, device id, carrier, debug flag and app name. onCreateView builds the
 * URL before onViewCreated hands it to the custom client, so that order is needed. A local
 * broadcast on "webview.receiver" reloads the page and may set redeemScrollTop, which the client
 * consumes after the next page finish by scrolling to the top after a short delay.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.Link;
import torvito.common.Countries;
import torvito.core.Config;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.util.HashMap;
import java.util.Map;

public class ProfileRedeemTabFragment extends ExtendWebViewFragment {

    private View rootView;
    private WebView webView;
    /**
     * Built once in onCreateView; later reloads do not rebuild it, so carrier or country changes
     * are not picked up until the view is recreated.
     */
    private String redeemUrl;

    /**
     * Set from each broadcast and cleared in onPageFinished, so at most one scroll follows a
     * reload.
     */
    public boolean redeemScrollTop;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        // Cache off in both settings, so every load, including broadcast reloads, fetches the page
        // again.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // redeemUrl must already be set here, which holds because onCreateView runs before
        // onViewCreated.
        webView.setWebViewClient(new ProfileRedeemTabFragment.RedeemCustomWebViewClient(rootView, redeemUrl, "profile_redeem_webview.init"));
        webView.addJavascriptInterface(new ProfileRedeemTabFragment.RedeemCustomJavascriptInterface(), "redeem");
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = rootView.findViewById(R.id.web);

        redeemUrl = buildPageUrl();

        return rootView;
    }
    @Override
    public void onDetach() {

        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scrollReceiver);
    }
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(scrollReceiver, new IntentFilter("webview.receiver"));
    }

    public static ProfileRedeemTabFragment newInstance(Bundle bundle) {
        ProfileRedeemTabFragment fragment;

        if(bundle == null)
            bundle = new Bundle();


        fragment = new ProfileRedeemTabFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private String buildPageUrl(){

        String url = Link.cashoutUrl;
        // A HashMap does not keep insertion order, so the parameter order in the final URL is not
        // fixed.
        Map<String, String> queries = new HashMap<>();
        queries.put("ty", "redeem");

        String countryCode = Utils.getCountryCode();
        if(countryCode != null) {

            // The dial code at the same index as the country code is sent with a "+" prefix; an
            // unknown country or a null code leaves "dc" out.
            int index = Countries.indexOf(countryCode);
            if(index >= 0)
                queries.put("dc", "+" + Countries.dialCodes[index]);
        }

        String deviceId = Utils.getDeviceId();
        // The "imei" parameter is only added when a device id is available.
        if(deviceId != null)
            queries.put("imei", deviceId);

        queries.put("sp", Utils.getCarrierName());
        if(Config.redeemDebug)
            queries.put("dbg", "1");

        // The app name is lower-cased before being sent as "shw".
        queries.put("shw", Utils.getAppName().toLowerCase());

        url += Utils.buildQueryString(queries);

        return url;
    }

    /**
     * listen for the scroll top flag and reload the page
     */
    private BroadcastReceiver scrollReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra sets the flag to false, cancelling a scroll requested
            // by an earlier broadcast whose page has not finished.
            redeemScrollTop = intent.getBooleanExtra("redeem_tab_scroll_top", false);

            // The reload only runs while the fragment has a context.
            if(getContext() != null) {

                reloadPage();
            }
        }
    };

    private class RedeemCustomJavascriptInterface extends CustomJavascriptInterface {
    }

    private class RedeemCustomWebViewClient extends CustomWebViewClient {

        public RedeemCustomWebViewClient(View toRemove, String type, String tag) {

            super(toRemove, type, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            if(redeemScrollTop) {

                // Cleared before posting, so later page finishes without a new broadcast do not
                // scroll.
                redeemScrollTop = false;

                // The scroll runs 500 ms after the page finishes, on the thread that calls
                // onPageFinished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        webView.scrollTo(0, 0);
                    }
                }, 500);
            }
        }
    }
}
