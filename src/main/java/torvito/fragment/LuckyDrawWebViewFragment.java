/*
 * Hosts one lucky draw page in a WebView under its own toolbar, loading the "lucky_draw_link"
 * argument plus optional debug and flavor parameters. After each page load it reads the page's
 * "lucky_draw_result" JSON: a non-empty win message opens a win dialog, while the ticket count,
 * payment flag and provably-fair link are stored, the link also deciding whether the options menu
 * appears. The menu item opens that link in WebviewActivity. On resume it shows the ticket
 * onboarding dialog while the "dialog_ticket_on_boarding" preference reads false, and a tag
 * attached from page script broadcasts "webview.receiver", which LuckyDrawTabFragment listens for
 * and answers with a reload.
 */
package torvito.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.WebviewActivity;
import torvito.backend.model.LuckDrawWonResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.dialog.MooDialog;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.google.gson.JsonParseException;
import com.moo.booster.thor.R;

public class LuckyDrawWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private ActionBar actionBar;
    private AppCompatActivity activity;
    private WebView webView;
    /**
     * True between onPause and onResume; the win dialog is shown only while this is false, so a
     * result that arrives while the screen is paused opens no dialog.
     */
    private boolean paused;
    /**
     * Holds the raw argument after onCreate; onCreateView then replaces it with the full URL from
     * buildPageUrl, which onViewCreated passes to the web client.
     */
    private String linkUrl;
    private View rootView;

    /**
     * Extra parameters are joined with "&", so the link is expected to carry a query already.
     * Example: a link ending "?id=5" with both flags on gives "?id=5&dbg=1&rua=google"; with both
     * flags off the link comes back unchanged.
     */
    private String buildPageUrl() {
        String url = null;
        if (linkUrl != null && !linkUrl.isEmpty()) {
            url = linkUrl;
        }
        if (Config.debugWeb) {
            url += "&dbg=1";
        }
        if (Config.isGoogleFlavor) {
            url += "&rua=google";
        }

        return url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            linkUrl = bundle.getString("lucky_draw_link");
        }
    }

    /**
     * Opens the provably-fair link stored from the last page result, marking the target page type
     * as "lucky_draw_page".
     */
    private void openLuckyDrawPage() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "lucky_draw_page");
        intent.putExtra("lucky_draw_link", luckyDrawLink);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_lucky_draw, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true even when no link is stored, so the tap is consumed without opening
        // anything.
        if (id == R.id.menu_lucky_draw_link) {
            if (luckyDrawLink != null) {
                openLuckyDrawPage();
            }
            return true;
        }

        // Any other item is reported as unhandled.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lucky_draw_webview, container, false);
        webView = rootView.findViewById(R.id.web);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The cast requires an AppCompatActivity host; with no activity the toolbar setup is
        // skipped.
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The layout's own toolbar becomes the action bar, with empty title and subtitle, the
            // primary color as background and an up arrow.
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ResourcesUtil.getColor(R.color.primary)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Must run before onViewCreated, which hands linkUrl to the web client.
        linkUrl = buildPageUrl();

        return rootView;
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
    public void onResume() {
        super.onResume();
        paused = false;
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
        // A missing preference reads as false, so the onboarding dialog appears on every resume
        // until true is stored under this key.
        boolean showDialog = prefs.getBoolean("dialog_ticket_on_boarding", false);
        if (!showDialog) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_ticket_on_boarding");
            MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(),
                    "dialog_ticket_on_boarding");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The web client receives the full URL built in onCreateView and a fixed tag.
        webView.setWebViewClient(new LuckDrawCustomWebViewClient(rootView, linkUrl,
                "lucky_draw_webview_fragment.init"));
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new LuckyDrawJavascriptInterface(), "luckyDraw");
    }

    public static LuckyDrawWebViewFragment newInstance(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        LuckyDrawWebViewFragment fragment = new LuckyDrawWebViewFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private class LuckDrawCustomWebViewClient extends CustomWebViewClient {
        public LuckDrawCustomWebViewClient(View rootView, String redirectUrl, String tag) {
            super(rootView, redirectUrl, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, so a reload or in-page navigation repeats the result
            // check and can show the dialog again.
            evaluateJs("lucky_draw_result", new EvalCallback() {
                @Override
                public void onResult(String s) {
                    // A null, empty or unreadable result is ignored.
                    if (s != null && !s.isEmpty()) {
                        LuckDrawWonResponse drawWonResponse;
                        try {
                            drawWonResponse = App.getGson().fromJson(s, LuckDrawWonResponse.class);
                        } catch (JsonParseException e) {
                            return;
                        }
                        if (drawWonResponse == null) {
                            return;
                        }
                        // Paused or finishing states skip only the dialog and its tracking link;
                        // the fields below are still updated from the same result.
                        if (drawWonResponse.content != null && !drawWonResponse.content.isEmpty()
                                && !paused && getActivity() != null && !getActivity().isFinishing()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_type", "dialog_ticket_win");
                            bundle.putString("dialog_content", drawWonResponse.content);
                            MooDialog.newInstance(LuckyDrawWebViewFragment.this, bundle).show(
                                    getActivity().getSupportFragmentManager(), "lucky_draw_win_dialog");
                            // The tracking link is replaced only when the win dialog is shown.
                            redeemTrackingUrl = drawWonResponse.link;
                        }
                        ticketTotal = drawWonResponse.totalTicket;
                        luckyDrawLink = drawWonResponse.provablyFairLink;
                        paymentEnabled = drawWonResponse.enablePayment;
                        // A null provably-fair link turns the options menu off; any non-null
                        // value, even an empty one, turns it on.
                        setHasOptionsMenu(luckyDrawLink != null);
                    }
                }
            });
        }
    }

    /**
     * Page script reaches this interface under the name "luckyDraw".
     */
    public class LuckyDrawJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void attachTag(String tag, String value) {
            super.attachTag(tag, value);
            // The broadcast reaches the LuckyDrawTabFragment receivers registered on
            // "webview.receiver", and each of them reloads its page.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("webview.receiver"));
        }

        @JavascriptInterface
        public void performClick(String url) {
            // A URL containing "/cashout" anywhere closes the hosting activity before the base
            // click handling runs with the same URL.
            if (url.contains("/cashout") && getActivity() != null) {
                getActivity().finish();
            }
            super.performClick(url);
        }
    }
}
