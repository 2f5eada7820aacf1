package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import torvito.core.BackgroundWorker;
import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

public class FaqWebViewFragment extends ExtendWebViewFragment implements
        View.OnClickListener, BackgroundWorker.Callbacks,
        SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private String trackingUrl;
    private WebView webView;

    private boolean focusPendingCoin;
    private boolean focusReferral;
    private boolean focusInstall;
    private boolean focusRetention;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            focusPendingCoin = arguments.getBoolean("focus_pending_coin", false);
            focusReferral = arguments.getBoolean("focus_referral", false);
            focusInstall = arguments.getBoolean("focus_install", false);
            focusRetention = arguments.getBoolean("focus_retention", false);

            if (arguments.getString("tracking_url", null) != null) {
                trackingUrl = arguments.getString("tracking_url", null);
            }
        }
    }

    // Builds the FAQ page url, anchored at the requested section
    private String buildFaqUrl() {
        String trackingUrl = Link.profileUrl + "ty=faq";

        if (focusPendingCoin) {
            trackingUrl = trackingUrl + "#nocoin";
        } else if (focusReferral) {
            trackingUrl = trackingUrl + "#referral";
        } else if (focusInstall) {
            trackingUrl = trackingUrl + "#install";
        } else if (focusRetention) {
            trackingUrl = trackingUrl + "#retention";
        }

        return trackingUrl;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_faq_webview, container, false);

        Toolbar t = (Toolbar) rootView.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(t);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) rootView.findViewById(R.id.web);
        if (trackingUrl == null) {
            trackingUrl = buildFaqUrl();
        }

        return rootView;
    }

    public static FaqWebViewFragment newInstance(Bundle args) {
        FaqWebViewFragment fragment = new FaqWebViewFragment();
        fragment.setArguments(args != null ? args : new Bundle());

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new FaqCustomWebViewClient(rootView,
                trackingUrl,
                "faq_webview.init"));

        webView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    private class FaqCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public FaqCustomWebViewClient(View view, String trackingUrl, String flow) {
            super(view, trackingUrl, flow);
        }
    }

    private class FaqCustomJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {
        private FaqCustomJavascriptInterface() {
            super();
        }
    }
}
