package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.common.AppUsageStateManager;
import torvito.core.Logger;

import com.moo.booster.thor.R;
import com.screenshot.ScreenshotController;

import java.util.Locale;

public class GigsTabFragment extends ExtendWebViewFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;

    private int gigsType;
    private String url;
    private String filterLink;
    private String submittedTaskId = "";
    private View rootView;
    private boolean refreshPending;

    // Receives the id of a task submitted from the gigs page
    private BroadcastReceiver submitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submittedTaskId = intent.getStringExtra("submitted_task_id");

            refreshPending = false;
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPending = true;
        }
    };

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public String buildTabUrl() {
        String url = Link.tasksUrl;

        String type = "ty=" + gigsType;

        String appUse = String.format(Locale.US, "&app_use=%d",
                AppUsageStateManager.canTrackUsage(getContext()) ? 1 : 0);

        String appScreenshot = String.format("&app_sc=%s", ScreenshotController.hasAnyPermission(getContext()) ? 1 : 0);

        // A filter link replaces the base url for the first tab
        if (filterLink != null && gigsType == 0) {
            return filterLink + appUse + appScreenshot;
        }

        return url + type + appUse + appScreenshot;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public static GigsTabFragment newInstance(Bundle args) {
        GigsTabFragment fragment = new GigsTabFragment();
        fragment.setArguments(args);
        fragment.gigsType = args.getInt("gigs_type");
        fragment.filterLink = args.getString("filter_link");

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (gigsType == 0) {
            LocalBroadcastManager.getInstance(context).registerReceiver(submitReceiver,
                    new IntentFilter("gigs_task_id_receiver"));
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
                new IntentFilter("gigs_force_refresh_receiver"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);

        url = buildTabUrl();
        Logger.logUrl("mUrl:" + url);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getContext() != null && gigsType == 0) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(submitReceiver);
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!submittedTaskId.isEmpty() && gigsType == 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setDraw(\"" + submittedTaskId + "\")");

                    submittedTaskId = "";
                }
            });
        } else if (refreshPending) {
            reloadPage();

            refreshPending = false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String flow;
        switch (gigsType) {
            case 1:
                flow = "gigs_webview_tab.init.1";
                break;
            case 2:
                flow = "gigs_webview_tab.init.2";
                break;
            case 3:
                flow = "gigs_webview_tab.init.3";
                break;
            default:
                flow = "gigs_webview_tab.init";
        }

        webView.setWebViewClient(new GigsCustomWebViewClient(rootView, url, flow));

        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    public class GigsCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        GigsCustomWebViewClient(View view, String trackingUrl, String flow) {
            super(view, trackingUrl, flow);
        }
    }

    public class GigsJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {
        public GigsJavascriptInterface() {
            super();
        }

        @JavascriptInterface
        public void performClick(final String link, final int gigsId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "gigs_page");
                    intent.putExtra("gigs_cat_link", webView.getUrl());
                    intent.putExtra("gigs_link", link);
                    intent.putExtra("gigs_id", gigsId);
                    startActivity(intent);
                }
            });
        }
    }
}
