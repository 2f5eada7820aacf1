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

import moo.locker.util.ResourcesUtil;

import com.moo.booster.thor.R;

/**
 * Plain page of WebviewActivity ("other_page", "offer.page"): loads "url" with the shared page
 * handling. "webview.title" titles the toolbar; "webview.hide_actionbar" hides it.
 */
public class WebviewFragment extends ExtendWebViewFragment {
    private View rootView;
    private WebView webView;
    private String url;
    private String title;
    private boolean hideActionBar;

    public static WebviewFragment newInstance(Bundle args) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            url = arguments.getString("url", "");
            title = arguments.getString("webview.title", null);
            hideActionBar = arguments.getBoolean("webview.hide_actionbar", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (hideActionBar) {
            toolbar.setVisibility(View.GONE);
        } else if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        webView = (WebView) rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new PageWebViewClient(rootView, url, "webview_fragment.init"));
        webView.addJavascriptInterface(new PageJavascriptInterface(), "webview");
    }

    private class PageWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {
        PageWebViewClient(View view, String url, String flow) {
            super(view, url, flow);
        }
    }

    private class PageJavascriptInterface extends ExtendWebViewFragment.CustomJavascriptInterface {
    }
}
