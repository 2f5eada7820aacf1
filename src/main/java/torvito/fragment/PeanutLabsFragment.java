/*
 * Loads the page given as the "pl_url" argument into a WebView with JavaScript and DOM storage,
 * under a toolbar titled "PeanutLabs". onCreateView finds the views, onActivityCreated makes the
 * toolbar the action bar, and onStart loads the URL only once per fragment instance. The web
 * client switches between the progress bar, the page and an error panel: a load error stores its
 * URL in failedUrl, which the retry button reloads and clears. Cookies are accepted on each resume
 * and synced after each finished page.
 */
package torvito.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import torvito.core.Logger;

import com.moo.booster.thor.R;

public class PeanutLabsFragment extends Fragment implements View.OnClickListener {
    private Button retryButton;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private String url;
    private TextView errorLabel;
    private WebView webView;
    /**
     * Set by onReceivedError and cleared by a retry; while set, onPageFinished keeps the page
     * hidden so the error panel stays visible.
     */
    private String failedUrl;
    private Toolbar toolbar;

    /**
     * onStart loads the URL only while this is false, so later starts keep the WebView's current
     * page.
     */
    private boolean urlLoaded;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("PeanutLabs");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("pl_url");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peanutlabs, container, false);
        webView = view.findViewById(R.id.web);
        webView.setWebViewClient(new PeanutLabsWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        progressBar = view.findViewById(R.id.loading_indicator);
        errorLayout = view.findViewById(R.id.error);
        errorLabel = view.findViewById(R.id.error_label);
        retryButton = view.findViewById(R.id.retry);
        toolbar = view.findViewById(R.id.toolbar);

        return view;
    }

    /**
     * Steps back through the WebView's history first; false means it has no earlier page and
     * leaves the back press to the caller.
     */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Cleared right after loadUrl is called; the load itself runs later, so the next
            // onPageFinished sees null unless the retry fails and onReceivedError sets it again.
            webView.loadUrl(failedUrl);
            failedUrl = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The retry listener is removed on pause and set again in onStart.
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager needs createInstance before the getInstance calls in
        // onPause and onPageFinished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);

        // Later starts only reattach the retry listener.
        if (urlLoaded) {
            return;
        }
        urlLoaded = true;
        webView.loadUrl(url);
    }

    /**
     * A null bundle is replaced by an empty one, which leaves url null in onCreate.
     */
    public static PeanutLabsFragment newInstance(Bundle bundle) {
        PeanutLabsFragment fragment = new PeanutLabsFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public class PeanutLabsWebViewClient extends WebViewClient {
        public PeanutLabsWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();
            // When an error was recorded, the WebView stays hidden and the error panel stays shown
            // even though the load has finished.
            if (failedUrl == null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logMessage("peanutlab:onPageStarted:" + url);
            super.onPageStarted(view, url, favicon);
            // The progress bar appears at the start of every navigation, including retries and
            // in-page redirects.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the latest failing URL is kept, and the retry button reloads that one.
            failedUrl = failingUrl;
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorLabel.setText(R.string.connection_problem);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }
}
