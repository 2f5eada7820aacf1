/*
 * Shows a spin-wheel page in a WebView with a toolbar titled after the loaded page, plus coin and
 * gem counters. The address comes from the "spin_url" argument or falls back to the wheel link.
 * onCreateView caches the activity, the WebView and the inherited coinText and gemsText views.
 * onViewCreated and onResume then use them to attach the client and a "play" JavaScript interface
 * and to fill the counters from the stored profile.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Analytics;

import com.moo.booster.thor.R;

public class SpinWheelWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private String spinUrl;
    private WebView webView;
    private View rootView;
    /**
     * Cached in onCreateView so the page-finished handler can update the action bar title.
     */
    private AppCompatActivity activity;
    private class PlayCustomWebViewClient extends CustomWebViewClient {

        PlayCustomWebViewClient(View rootView, String initialContent, String onInitError) {
            super(rootView, initialContent, onInitError);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // After every page load the toolbar shows that page's title, replacing the empty title
            // set in onCreateView.
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(view.getTitle());
            }
        }

    }

    /**
     * Adds no members, so the "play" name exposes only what the base interface class defines.
     */
    private class PlayJavascriptInterface extends CustomJavascriptInterface {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            spinUrl = b.getString("spin_url");
        }
        // Covers both a missing bundle and a bundle without "spin_url".
        if (spinUrl == null)
            spinUrl = Link.wheelUrl;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds menu_play items after whatever the base class inflated.
        inflater.inflate(R.menu.menu_play, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_spin_webview, container, false);
        // Records a screen view each time the view is created.
        Analytics.trackScreen(getActivity(), "SpinWheelWebViewFragment");
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        webView = rootView.findViewById(R.id.web);
        // coinText and gemsText are fields inherited from the base class and are filled in
        // onResume.
        rootView.findViewById(R.id.coin_container).setVisibility(View.VISIBLE);
        coinText = rootView.findViewById(R.id.total_coin);
        rootView.findViewById(R.id.gem_container).setVisibility(View.VISIBLE);
        gemsText = rootView.findViewById(R.id.total_gem);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the counters reflect changes made while the fragment was in
        // the background; a null profile leaves the current text unchanged.
        ProfileResponse res = ProfileBackend.loadProfile();
        if (res != null && res.profile != null) {
            if (coinText != null)
                coinText.setText(res.profile.coin);
            if (gemsText != null)
                gemsText.setText(res.profile.gems);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client is given spinUrl as its initial content and the label
        // "SpinWheelWebViewFragment.init" for init errors.
        webView.setWebViewClient(new PlayCustomWebViewClient(rootView, spinUrl, "SpinWheelWebViewFragment.init"));
        webView.addJavascriptInterface(new PlayJavascriptInterface(), "play");
    }

    /**
     * Always supplies a bundle so onCreate can read "spin_url" or fall back to the default.
     */
    public static SpinWheelWebViewFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        SpinWheelWebViewFragment fragment = new SpinWheelWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
