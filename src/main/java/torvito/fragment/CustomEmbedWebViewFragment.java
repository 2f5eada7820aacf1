package torvito.fragment;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;

import com.moo.booster.thor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A landscape page that fetches video HTML through GigsBackend and shows it in a WebView. Playback
 * is paused and resumed through the page's JavaScript.
 */
public class CustomEmbedWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BackgroundWorker.Callbacks {
    private String url;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler;
    private View rootView;
    private GigsBackend gigsBackend;
    private SharedPreferencesUtil preferences;
    private BackgroundWorker backgroundWorker;

    private class OtherWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // The refresh layout has its gesture turned off and serves only as a loading indicator
            // between page start and page finish.
            swipeRefreshLayout.setRefreshing(false);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefreshLayout.setRefreshing(true);
        }

        /**
         * Both overloads load the link in this WebView with the extra headers and return true, so
         * the WebView does not load it a second time. The WebResourceRequest form is used from
         * Lollipop on, the String form before that.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString(), buildHeaders());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url, buildHeaders());
            return true;
        }
    }

    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "com.android.browser");
        NoticeResponse updateResponse = NoticeBackend.loadCachedUpdate();
        // App-Key is sent only when the cached notice has one; otherwise only X-Requested-With is
        // sent.
        if (updateResponse != null && updateResponse.app_key != null) {
            headers.put("App-Key", updateResponse.app_key);
        }
        return headers;
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }

    public class OtherWebViewJavascriptInterface {

        /**
         * Closes the hosting activity.
         */
        @JavascriptInterface
        public void onFinish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Bundle options = getArguments();
        if (options != null) {
            url = options.getString("url");
        }
        // A main-looper handler makes the JavaScript calls in onPause and onResume run on the UI
        // thread. onDestroy drops any that are still pending.
        handler = new Handler(Looper.getMainLooper());
        if (getActivity() != null) {
            preferences = new SharedPreferencesUtil(getActivity());
            backgroundWorker = new BackgroundWorker(getActivity());
            // This uses the same cache key as EmbedVideoFragment, so both share one GigsBackend.
            gigsBackend = (GigsBackend) backgroundWorker.getObject("gigs_backend.video");
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                backgroundWorker.putObject("gigs_backend.video", gigsBackend);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_embed_webview, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Pull-to-refresh is off; see OtherWebViewClient for how the indicator is driven.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.main_solid_color);
        webView = (WebView) rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.post(() -> {
                webView.loadUrl("javascript:pauseVideo()");
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(() -> {
                webView.loadUrl("javascript:playVideo()");
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings settings = webView.getSettings();
        // Lets the embedded video start without a tap. Before Jelly Bean MR1, plugins are switched
        // on instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        } else {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        String dbmKey = preferences.getString("moo_dbm", (String) null);
        // The dbm parameters are joined with "&", so url is expected to already carry a query
        // string. This must run before the task below, which reads url.
        if(dbmKey != null && !dbmKey.isEmpty()) {
            String dbm = preferences.getString("dbm", (String) null);
            url = url + "&dbm="+dbm+"&dbm_key="+dbmKey;
        }
        backgroundWorker.executeTask("task_request_url", null, this);
        webView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "PlayerBridge");
        webView.setWebViewClient(new OtherWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle data) {
        if ("task_request_url".equals(taskName)) {
            return gigsBackend.loadUrl(url);
        }
        return null;
    }

    @Override
    public void onTaskCompleted(String taskName, Result result) {
        // On failure nothing is loaded. On success the HTML is loaded with the video's url as its
        // base, so relative links and the page origin resolve against it.
        if ("task_request_url".equals(taskName) && result.isSuccess()) {
            String videoInfo = (String) result.getPayload();
            YoutubeGigsResponse videoInfoResponse = App.getGson().fromJson(videoInfo, YoutubeGigsResponse.class);
            webView.loadDataWithBaseURL(videoInfoResponse.video_info.url, videoInfoResponse.video_html, "text/html", "utf-8", null);
        }
    }

    public static CustomEmbedWebViewFragment newInstance(Bundle options) {
        CustomEmbedWebViewFragment fragment = new CustomEmbedWebViewFragment();
        if (options == null) options = new Bundle();
        fragment.setArguments(options);
        return fragment;
    }
}
