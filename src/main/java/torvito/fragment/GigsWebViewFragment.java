package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.GigsActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsCreatedResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Logger;
import torvito.dialog.MooDialog;
import moo.locker.util.ResourcesUtil;

import com.google.gson.JsonParseException;
import com.moo.booster.thor.R;
import com.screenshot.ScreenshotController;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GigsWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, MooDialog.Listener {

    private View coinContainer;
    private TextView coinText2;
    private TextView titleText;
    private WebView webView;
    private GigsCreatedResponse response;
    private int gigsId;
    private String gigsTitle;
    private String gigsLink;

    private AppCompatActivity activity;
    private ActionBar actionBar;
    private View rootView;

    private Map<String, String> headers = new HashMap<>();

    // type 0 opens the given gigs link, type 1 opens the task by its id
    private String buildUrl(int type) {
        String mUrl = Link.taskUrl;

        if (gigsLink != null && !gigsLink.isEmpty() && (type == 0)) {
            mUrl = gigsLink;
        } else if (gigsId > 0 && type == 1) {
            mUrl = mUrl + "tid=" + gigsId;
        }

        mUrl += String.format("&app_sc=%s", ScreenshotController.hasAnyPermission(getContext()) ? 1 : 0);

        return mUrl;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            gigsId = args.getInt("gigs_id");
            gigsLink = args.getString("gigs_link");
            gigsTitle = args.getString("gigs_title");
            gigFilterLink = args.getString("gigs_cat_link");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gigs, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_webview, container, false);

        Toolbar t = (Toolbar) rootView.findViewById(R.id.toolbar);

        activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(t);

        actionBar = activity.getSupportActionBar();
        webView = (WebView) rootView.findViewById(R.id.web);
        coinContainer = rootView.findViewById(R.id.coin_container);
        coinText2 = (TextView) rootView.findViewById(R.id.coin);
        titleText = (TextView) rootView.findViewById(R.id.title);

        if (actionBar != null) {
            if (gigsTitle != null && !gigsTitle.isEmpty()) {
                titleText.setText(gigsTitle);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setTitle("");
                titleText.setText("");
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_gigs_edit) {
            setHasOptionsMenu(false);

            webView.loadUrl(buildUrl(1), headers);

            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new GigsCustomWebViewClient(rootView,
                buildUrl(0),
                "gigs_webview_fragment.init"));

        webView.setWebChromeClient(new CustomWebChromeClient());

        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    public static GigsWebViewFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        GigsWebViewFragment fragment = new GigsWebViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private class GigsCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public GigsCustomWebViewClient(View view, String trackingUrl, String flow) {
            super(view, trackingUrl, flow);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The page exposes its result as JSON in "gigs_result"
            evaluateJs("gigs_result", new EvalCallback() {
                @Override
                public void onResult(String value) {
                    Logger.logUrl("value:" + value);
                    if (value != null && !value.isEmpty() && value.startsWith("{")) {
                        try {
                            response = App.getGson().fromJson(value, GigsCreatedResponse.class);
                            titleText.setText(response.title);

                            gigsId = response.task_id;
                            if (gigsId > 0) {
                                coinContainer.setVisibility(View.GONE);
                            } else {
                                if (response.coin > 0) {
                                    titleText.setVisibility(View.VISIBLE);
                                    titleText.setText(ResourcesUtil.getString(R.string.gigs_new));
                                    coinContainer.setVisibility(View.VISIBLE);
                                    coinText2.setText(NumberFormat.getNumberInstance(Locale.US).format(response.coin));

                                    ProfileBackend.updateCoin(NumberFormat.getNumberInstance(Locale.US).format(response.coin));
                                }
                                if (response.current_coin > 0) {
                                    ProfileBackend.updateCoin(
                                            NumberFormat.getNumberInstance(Locale.US).format(response.current_coin));
                                }
                            }

                            setHasOptionsMenu(gigsId > 0);

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (response.submitted_id != null && !response.submitted_id.isEmpty()) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(response.submitted_id);
                                    if (response.automated) {
                                        sb.append("-1");
                                    }

                                    Intent intent = new Intent("gigs_task_id_receiver");
                                    intent.putExtra("submitted_task_id", sb.toString());

                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                                    getActivity().finish();
                                } else if (webView != null && webView.canGoBack() && response.automated) {
                                    Intent intent = new Intent("gigs_force_refresh_receiver");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }
                        } catch (IllegalStateException | JsonParseException e) {
                            Analytics.sendErrorEvent("GigsWebViewFragment", "onPageFinished", value);

                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }

                    if (value != null && !value.isEmpty() && !value.startsWith("{")) {
                        Analytics.sendErrorEvent("GigsWebViewFragment",
                                "onPageFinished",
                                value + ", " + url);
                    }
                }
            });
        }
    }

    public class GigsJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {
        public GigsJavascriptInterface() {
            super();
        }

        @Override
        @JavascriptInterface
        public void popUp(final String message) {
            // The page calls in on the WebView's own thread; the dialog is built on the main one.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok, null);

                        builder.create().show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void onActionComplete(String task) {
            GigsActivity.refreshTabs(task);
        }
    }

    @Override
    public void onConfirmed(String id) {

    }

    @Override
    public void onDismissed() {

    }
}
