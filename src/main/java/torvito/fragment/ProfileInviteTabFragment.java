/*
 * Shows the referrer history page in a WebView and reloads it whenever a local "webview.receiver"
 * broadcast arrives. The receiver is registered in onAttach and unregistered in onDetach. The page
 * URL is built in onCreateView, and the client and the "invite" JavaScript interface are installed
 * in onViewCreated. When a page finishes loading, the client asks the parent ProfileFragment to
 * select the invite tab once the "invite_chart" timestamp check passes.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import torvito.util.Utils;

import com.moo.booster.thor.R;

public class ProfileInviteTabFragment extends ExtendWebViewFragment {

    private View rootView;
    private WebView webView;
    private String url;
    /**
     * Reloads only while a context is present, so broadcasts that arrive while detached are
     * ignored.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() != null) {
                reloadPage();
            }
        }
    };

    public ProfileInviteTabFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered against the attaching context; onDetach removes it.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("webview.receiver"));
    }

    public static ProfileInviteTabFragment newInstance(Bundle args) {
        ProfileInviteTabFragment fragment = new ProfileInviteTabFragment();
        Bundle bundle = args;
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        // The URL has to exist before onViewCreated hands it to the web view client.
        url = buildPageUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new InviteCustomWebViewClient(rootView, url, "profile_invite_webview.init"));
        // Exposed to page scripts under the name "invite"; it adds nothing to
        // CustomJavascriptInterface.
        webView.addJavascriptInterface(new InviteCustomJavascriptInterface(), "invite");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
        }
    }

    /**
     * Called by ProfileFragment when ProfileActivity was opened with "profile.invite": shares the
     * member's invite code, once a profile is stored.
     */
    public void onInviteRequested() {
        ProfileResponse profile = ProfileBackend.loadProfile();
        if (getContext() != null && profile != null && profile.profile != null) {
            // Sharing needs both a stored profile response and its profile object; otherwise
            // nothing happens.
            Utils.shareInvite(getContext(), profile);
        }
    }

    private String buildPageUrl() {
        // Outside debug this yields Link.rewardsProfileUrl + "ty=history&htype=referrer&ll=1". Debug
        // builds insert "&dbg=1" before "&ll=1".
        return Link.rewardsProfileUrl + "ty=history&htype=referrer"+ (Config.debug ? "&dbg=1" : "") + "&ll=1";
    }

    private class InviteCustomJavascriptInterface extends CustomJavascriptInterface {

    }

    private class InviteCustomWebViewClient extends CustomWebViewClient {

        /**
         * expiredKey receives "profile_invite_webview.init" from onViewCreated and is passed on
         * unchanged.
         */
        InviteCustomWebViewClient(View rootView, String url, String expiredKey) {
            super(rootView, url, expiredKey);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The tab switch happens only while the activity is alive and a parent exists; the
            // parent is cast to ProfileFragment.
            if (getActivity() != null && !getActivity().isFinishing()
                    && getParentFragment() != null && hasTimestampPassed("invite_chart")) {
                ((ProfileFragment) getParentFragment()).selectTabByName("invite", true, "invite_chart");
            }
        }
    }

}
