/*
 * Shows the community chart page from Link.profileChartUrl as a tab inside a ProfileFragment.
 * onCreateView builds the URL, and onViewCreated gives it to the web client with the
 * "chart_webview.init" tag, turns on JavaScript and DOM storage and exposes a script interface as
 * "community". After each page load, if the inherited "community_chart" timestamp check passes,
 * the parent ProfileFragment is asked to select its "community" tab.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import torvito.backend.Link;

import com.moo.booster.thor.R;

public class ProfileCommunityTabFragment extends ExtendWebViewFragment {
    private View rootView;
    /**
     * Set in onCreateView and read in onViewCreated, which the framework calls after it.
     */
    private String url;
    private WebView webView;

    private String buildPageUrl() {
        return Link.profileChartUrl;
    }

    public static ProfileCommunityTabFragment newInstance(Bundle bundle) {
        ProfileCommunityTabFragment fragment = new ProfileCommunityTabFragment();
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
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = rootView.findViewById(R.id.web);
        url = buildPageUrl();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new CommunityCustomWebViewClient(rootView, url, "chart_webview.init"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new CommunityJavascriptInterface(), "community");
    }

    private class CommunityCustomWebViewClient extends CustomWebViewClient {
        public CommunityCustomWebViewClient(View rootView, String redirectUrl, String tag) {
            super(rootView, redirectUrl, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The parent must be a ProfileFragment or the cast fails; the activity checks skip the
            // tab switch while the screen is closing.
            if (getActivity() != null && !getActivity().isFinishing() && getParentFragment() != null
                    && hasTimestampPassed("community_chart")) {
                ((ProfileFragment) getParentFragment()).selectTabByName("community", true, "community_chart");
            }
        }
    }

    /**
     * Page script gets only the base interface methods, under the name "community".
     */
    private class CommunityJavascriptInterface extends CustomJavascriptInterface {
        private CommunityJavascriptInterface() {
        }
    }
}
