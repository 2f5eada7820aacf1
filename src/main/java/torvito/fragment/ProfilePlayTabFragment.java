/*
 * Shows the play page in a WebView and connects it to native code through a JavaScript bridge
 * named "play", an affiliate dialog and video-watched broadcasts. The static prepareAffiliate
 * stores a URL-encoded keyword and a request flag that the next onResume of an instance consumes
 * by running the "play_webview.affiliate" background task. That task's result fills a MooDialog,
 * and confirming the dialog opens affiliateUrl. When a video-watched broadcast lacks the prompt
 * flag, the count update is deferred through videoCountPending. onResume applies it only once
 * pageLoaded is true, which the custom WebView client clears on page start and sets on page
 * finish.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AffiliateResponse;
import torvito.backend.model.NoticeResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ProfilePlayTabFragment extends ExtendWebViewFragment implements View.OnClickListener, BackgroundWorker.Callbacks, SwipeRefreshLayout.OnRefreshListener, MooDialog.Listener {

    private View rootView;
    private WebView webView;
    private ProfileBackend backend;
    private BackgroundWorker worker;

    private SharedPreferencesUtil prefs;
    /**
     * False from onPageStarted until onPageFinished, so a deferred setVideoCount call in onResume
     * is only sent to a page that has finished loading.
     */
    private boolean pageLoaded;

    /**
     * Set by the receiver when a broadcast arrives without the prompt flag, and cleared in
     * onResume right before the count is pushed, so a deferred update is applied once.
     */
    private boolean videoCountPending;
    /**
     * True between onPause and onResume; a finished affiliate task does not show its dialog while
     * this is set.
     */
    private boolean paused;

    /**
     * Static so prepareAffiliate can fill it before any fragment exists; it holds the URL-encoded
     * keyword, or null if encoding failed.
     */
    private static String affiliateQuery;
    /**
     * Static one-shot flag: set by prepareAffiliate and cleared by the first onResume that sees
     * it.
     */
    private static boolean affiliateRequested;
    /**
     * Filled from the last successful affiliate response and opened when the affiliate dialog is
     * confirmed.
     */
    private String affiliateUrl;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the base client with one that also tracks pageLoaded; the JavaScript interface
        // is exposed to the page under the object name "play".
        webView.setWebViewClient(new ProfilePlayTabFragment.PlayTabWebViewClient(rootView, null, "play_webview.init"));
        webView.addJavascriptInterface(new ProfilePlayTabFragment.PlayJavascriptInterface(), "play");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        webView = rootView.findViewById(R.id.web);

        if(getActivity() != null) {

            worker = new BackgroundWorker(getActivity());

            prefs = new SharedPreferencesUtil(getActivity());

            backend = (ProfileBackend) worker.getObject("profile_backend");
            /* backend may already be registered with the BackgroundWorker
             * backend registered    -> reuse it
             * backend not register  -> create new
            */
            if (backend == null) {

                backend = new ProfileBackend(getContext());
                worker.putObject("profile_backend", backend);
            }
        }

        shouldReload = true;

        return rootView;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Registered on attach and removed on detach, so broadcasts also arrive while the fragment
        // is paused, which is why the receiver can defer the update instead of touching the page.
        LocalBroadcastManager.getInstance(context).registerReceiver(videoWatchedReceiver, new IntentFilter("play_video_watched_receiver"));
    }

    @Override
    public void onDetach() {

        super.onDetach();
        if(getContext() != null) {

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoWatchedReceiver);
        }
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onConfirmed(String dialogType) {

        // affiliateUrl is still null if no affiliate response has succeeded, in which case
        // confirming does nothing.
        if(dialogType.equals("dialog_affiliate") && affiliateUrl != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(affiliateUrl));
            startActivity(intent);
        }
    }

    @Override
    public Result executeTaskInBackground(String worker, Bundle taskExtra) {

        // Only the affiliate task is handled here; every other task name goes to the base class.
        if (worker.equals("play_webview.affiliate")) {

            return backend.fetchAffiliate(affiliateQuery);
        }
        else {

            return super.executeTaskInBackground(worker, taskExtra);
        }
    }

    @Override
    public void onTaskCompleted(String worker, Result result) {

        // A failed affiliate result is dropped silently, and because onResume already cleared
        // affiliateRequested it is not retried.
        if(worker.equals("play_webview.affiliate")) {

            if (result.isSuccess() ) {

                AffiliateResponse affiliate = (AffiliateResponse) result.getPayload();

                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", "dialog_affiliate");
                bundle.putString("dialog_affiliate_title", affiliate.title);
                bundle.putString("dialog_affiliate_disclaimer", affiliate.disclaimer);
                bundle.putString("cashout_image_url", affiliate.logo);
                // The benefits array is wrapped in an ArrayList because Bundle stores string lists
                // only as ArrayList.
                bundle.putStringArrayList("dialog_affiliate_content", new ArrayList<>(Arrays.asList(affiliate.benefits)));

                affiliateUrl = affiliate.url;

                MooDialog dialog = MooDialog.newInstance(this, bundle);

                // While paused the dialog is skipped, and the response is not queued for a later
                // resume.
                if(!dialog.isAdded() && !paused) {

                    dialog.show(getChildFragmentManager(), "affiliate_dialog");
                }
            }
        }
        else {

            // Before any other task's result reaches the base class, currentUrl is rebuilt, so the
            // mc and mb flags reflect the packages installed at that moment.
            currentUrl = buildPageUrl();
            super.onTaskCompleted(worker, result);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {

        super.onResume();

        paused = false;

        // All three conditions are needed: a pending count, an existing WebView and a page that
        // has finished loading; otherwise the flag stays set for a later resume.
        if(videoCountPending && webView != null && pageLoaded) {

            videoCountPending = false;

            updateVideoCount(webView, 1);
        }

        if(affiliateRequested) {

            // Cleared before the task is started, so one prepareAffiliate call leads to at most
            // one fetch.
            affiliateRequested = false;

            worker.executeTask("play_webview.affiliate", null,this);
        }
    }

    /**
     * Builds the play URL. While "profile.first" is true (the default), "mc=1" is added if any
     * moocash id is installed and "mb=1" if any moobucks id is. With both it gives "mc=1&mb=1".
     * The flags are appended to Link.playUrl with no separator of their own.
     */
    private String buildPageUrl(){

        String queryString = "";
        // With no cached notice, or a finishing activity, the query stays empty and the plain
        // Link.playUrl is returned.
        NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();
        if(getActivity() != null && !getActivity().isFinishing()) {

            // prefs is normally created in onCreateView, but it is created here if that did not
            // happen with an activity present.
            if(prefs == null) {

                prefs = new SharedPreferencesUtil(getActivity());
            }

            if(noticeResponse != null && prefs.getBoolean("profile.first", true)){

                if(noticeResponse.moocash_id != null) {

                    // Every installed moocash id assigns the same "mc=1", so one or several
                    // installed ids give the same result.
                    for (String id : noticeResponse.moocash_id) {

                        if (Utils.isPackageInstalled(id)) {
                            queryString = "mc=1";
                        }
                    }
                }

                if(noticeResponse.moobucks_id != null) {

                    for (String id : noticeResponse.moobucks_id) {

                        if (Utils.isPackageInstalled(id)) {

                            queryString += queryString.isEmpty() ? "mb=1" : "&mb=1";
                        }
                    }
                }
            }
        }

        return Link.playUrl + queryString;
    }

    /**
     * A null bundle is replaced by an empty one, so getArguments is non-null for fragments made
     * here.
     */
    public static ProfilePlayTabFragment newInstance(Bundle bundle) {
        ProfilePlayTabFragment fragment;

        if(bundle == null)
            bundle = new Bundle();


        fragment = new ProfilePlayTabFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private class PlayTabWebViewClient extends CustomWebViewClient {

        PlayTabWebViewClient(View toRemove, String type, String tag) {

            super(toRemove, type, tag);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            pageLoaded = false;
        }
    }

    public class PlayJavascriptInterface extends CustomJavascriptInterface {

        @Override
        @JavascriptInterface
        public void performClick(String data) {

            if (data.contains("moo.cash")) {
                if (!data.startsWith("http://") && !data.startsWith("https://"))
                    data = "http://" + data;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                startActivity(intent);
            } else {
                super.performClick(data);
            }
        }

        /**
         * Shows the claim-gem snackbar only when p1 is positive and the page asks for it; the
         * value is logged in every case.
         */
        @JavascriptInterface
        public void popUp(int p1, boolean isShowSnackbar) {

            Logger.logMessage("gem:isShowSnackbar:" + p1);

            if (p1 > 0 && isShowSnackbar) {

                Utils.showSnackbar(ResourcesUtil.getString(R.string.claim_gem), getActivity());
            }
        }
    }

    /**
     * listen for video watched events
     */
    private BroadcastReceiver videoWatchedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // With the prompt flag the count is pushed at once if a WebView exists, without
            // checking pageLoaded; without it the push waits for the next qualifying onResume.
            if(intent.getBooleanExtra("play_vip_dialog_prompt", false)) {

                if(webView != null)
                    updateVideoCount(webView, 1);
            }
            else {

                videoCountPending = true;
            }
        }
    };

    /**
     * Without a cached notice nothing changes. affiliateRequested becomes true only for a non-null
     * keyword when the notice allows gambling ads. A null keyword clears the flag but keeps the
     * previous affiliateQuery.
     */
    public static void prepareAffiliate(boolean debug, String kw) {

        NoticeResponse notice = NoticeBackend.loadCachedUpdate();

        if (notice != null) {

            affiliateRequested = kw != null && notice.allow_gambling_ads;

            if (kw != null) {

                try {

                    // Form encoding with UTF-8 turns spaces into "+", so "red shoes" becomes
                    // "red+shoes".
                    kw = URLEncoder.encode(kw, "utf-8");
                } catch (UnsupportedEncodingException e) {

                    // On an encoding failure the query becomes null while affiliateRequested may
                    // still be true, so the fetch runs with a null keyword.
                    kw = null;

                    e.printStackTrace();
                }

                affiliateQuery = kw;
            }
        }
    }

    /**
     * If the stored reset time has passed, the watched-left counter is refilled and the reset time
     * removed before the page is told. Then setVideoCount is called with addValue and the
     * remaining reset time.
     */
    private void updateVideoCount(WebView webView, int addValue) {

        int restTime = prefs.getInt("video_set_reset_time", 0);
        if(restTime > 0) {

            Calendar now = Calendar.getInstance();
            Calendar restTimeDate = Utils.toCalendar(restTime);

            if(now.after(restTimeDate)) {

                // 40 is used when there is no cached notice or its video limit is not positive; a
                // cached limit of 25 would store 25.
                int limit = 40;
                NoticeResponse responseUpdate = NoticeBackend.loadCachedUpdate();
                if(responseUpdate != null && responseUpdate.video.limit > 0) {

                    limit = responseUpdate.video.limit;
                }

                prefs.putInt("viedo_watched_left", limit);

                prefs.remove("video_set_reset_time");
            }
        }

        Logger.logMessage("setVideoCount");

        // Both values are sent as quoted strings; the reset time is 0 when it was never set or has
        // just been cleared above.
        webView.loadUrl("javascript:setVideoCount('" + addValue + "','" + prefs.getInt("video_set_reset_time", 0) + "')");
    }
}
