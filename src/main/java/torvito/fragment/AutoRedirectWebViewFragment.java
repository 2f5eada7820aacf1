/*
 * Runs a timed page-viewing cycle in a WebView. The server supplies a page and a minimum watch
 * time; the page loads, a one-second countdown runs on the main thread, and at the minimum the
 * view is sent for verification, whose reply carries the next page. Requests run on a
 * BackgroundWorker keyed by task name, and the GigsBackend is kept in the worker's object store. A
 * touch on the page stops automatic chaining, so the next page then waits for a tap on the
 * floating button. If no page is available or a request fails, a non-cancelable dialog finishes
 * the activity.
 */
package torvito.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import torvito.backend.GigsBackend;
import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.backend.model.YoutubeVideoInfo;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import moo.locker.util.ResourcesUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.moo.booster.thor.R;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment implements BackgroundWorker.Callbacks, View.OnTouchListener {
    private WebView webView;
    private BackgroundWorker backgroundWorker;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private View rootView;
    private ActionBar actionBar;
    /**
     * Set by onPause; while it is true the timer runnable returns without rescheduling, and
     * onResume posts the runnable again.
     */
    private boolean paused;
    /**
     * Stays null until the first finished page load starts the countdown; the pause and resume
     * null checks rely on this.
     */
    private Handler handler;
    // -1 marks the countdown as stopped
    private int elapsedSeconds;
    /**
     * Minimum seconds to stay on the page, taken from the response's page_info at the start of
     * each cycle.
     */
    private int watchTimeSeconds;
    private AutoRedirectGigsResponse redirectResponse;
    /**
     * Set on any ACTION_DOWN on the page. It is cleared when a new cycle starts or when the
     * no-page dialog is requested.
     */
    private boolean userTouched;
    private GigsBackend gigsBackend;
    private TextView countdownText;
    private UpdateTimerRunnable timerRunnable;
    private AlertDialog noPageDialog;
    /**
     * Set when verification reports no further page after the user touched the page; the next fab
     * tap then shows the no-page dialog instead of loading a page.
     */
    private boolean retryPending;

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        webView = rootView.findViewById(R.id.web);
        webView.setOnTouchListener(this);
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure that arrived while the user was touching the page is reported only on
                // this next tap; the flag is cleared so it is reported once.
                if (retryPending) {
                    showNoPageDialog();
                    retryPending = false;
                } else {
                    startWatchCycle();
                }
            }
        });
        countdownText = rootView.findViewById(R.id.fab_countdown);
        progressBar = rootView.findViewById(R.id.fab_progress);
        // Tints the spinner on the fab with the primary colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.primary),
                        PorterDuff.Mode.SRC_IN);
        return rootView;
    }

    public static AutoRedirectWebViewFragment newInstance(Bundle bundle) {
        AutoRedirectWebViewFragment f = new AutoRedirectWebViewFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
                actionBar.setBackgroundDrawable(
                        new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        // The worker and backend are created only when missing; the backend is looked up under the
        // gigs_backend.getPage key and stored there when new.
        if (backgroundWorker == null) {
            backgroundWorker = new BackgroundWorker(getActivity());
            gigsBackend = (GigsBackend) backgroundWorker.getObject("gigs_backend.getPage");
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                backgroundWorker.putObject("gigs_backend.getPage", gigsBackend);
            }
        }
        // Requests the first page without arguments; executeTaskInBackground adds is_featured, and
        // onTaskCompleted handles the reply.
        backgroundWorker.replaceTask("gigs_backend.getRedirectPage", null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // currentUrl comes from ExtendWebViewFragment; this client starts the countdown when a
        // titled page finishes loading.
        webView.setWebViewClient(new AutoRedirectCustomWebViewClient(rootView, currentUrl, "autoRedirectWebview_fragment.init"));
        webView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
    }

    /**
     * Needs redirectResponse from a successful request. It sets the countdown to 0, which
     * onPageFinished takes as the cue to start the timer, loads the page, and greys out and
     * disables the fab while the countdown text replaces its icon.
     */
    private void startWatchCycle() {
        userTouched = false;
        YoutubeVideoInfo page_info = redirectResponse.page_info;
        watchTimeSeconds = page_info.min_watch_time;
        elapsedSeconds = 0;
        loadNewUrl(page_info.url);
        fab.setBackgroundTintList(ColorStateList.valueOf(
                ResourcesUtil.getColor(R.color.light_grey2)));
        fab.setClickable(false);
        countdownText.setVisibility(View.VISIBLE);
        fab.setImageResource(0);
    }

    @Override
    public void onTaskCompleted(String taskName, Result result) {
        super.onTaskCompleted(taskName, result);
        switch (taskName) {
            case "gigs_backend.getRedirectPage":
            case "gigs_backend.verifyRedirectPage":
                // A failed request (offline, network) ends in the no-page dialog.
                if (result.isSuccess()) {
                    redirectResponse = (AutoRedirectGigsResponse) result.getPayload();
                    // The user touched the page: -1 stops the countdown, and the fab becomes a
                    // tappable primary-coloured button, so the next page waits for a tap.
                    // Otherwise the next cycle starts at once.
                    if (redirectResponse.success) {
                        fab.setVisibility(View.VISIBLE);
                        if (userTouched) {
                            elapsedSeconds = -1;
                            fab.setClickable(true);
                            fab.setBackgroundTintList(ColorStateList.valueOf(
                                    ResourcesUtil.getColor(R.color.primary)));
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            startWatchCycle();
                        }
                    } else {
                        // With no page available, the dialog appears at once unless the user
                        // touched the page; in that case retryPending defers it to the next fab
                        // tap.
                        if (!userTouched) {
                            showNoPageDialog();
                        } else {
                            retryPending = true;
                            fab.setClickable(true);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    showNoPageDialog();
                }
                break;
        }
    }

    /**
     * Skips the dialog when the activity is finishing or a copy is already showing; OK finishes
     * the activity. userTouched is cleared in every case, even when no dialog is shown.
     */
    public void showNoPageDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (noPageDialog == null || !noPageDialog.isShowing()) {
                noPageDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                        .setCancelable(false)
                        .setMessage(R.string.no_page_retry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).show();
            }
        }
        userTouched = false;
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle bundle) {
        // Each task gets is_featured copied from the fragment arguments, defaulting to false.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (getArguments() != null) {
            bundle.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
        }
        switch (taskName) {
            case "gigs_backend.getRedirectPage":
                return gigsBackend.getRedirectPage(bundle);
            case "gigs_backend.verifyRedirectPage":
                return gigsBackend.verifyRedirectPage(bundle);
            default:
                // Any other task name is passed to ExtendWebViewFragment.
                return super.executeTaskInBackground(taskName, bundle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending tick freezes the countdown at its current value until onResume.
        paused = true;
        if (handler != null && timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (handler != null && timerRunnable != null) {
            // A delay of 0 resumes ticking at once; a stopped countdown (-1) returns on its first
            // run.
            handler.postDelayed(timerRunnable, 0);
        }
    }

    /**
     * Each run either ends the countdown or advances it one second and posts itself again. With
     * watchTimeSeconds 3, successive runs show 2s, 1s and 0s, and the fourth run finds 3 >= 3 and
     * requests verification. Returning without posting again ends the loop.
     */
    class UpdateTimerRunnable implements Runnable {
        @Override
        public void run() {
            if (paused || elapsedSeconds == -1) {
                return;
            }
            if (elapsedSeconds >= watchTimeSeconds) {
                fab.setImageResource(R.drawable.ic_next);
                countdownText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                // Verification sends the response's gid and ts. Its reply goes through the same
                // onTaskCompleted branch as a page request, which can start the next cycle.
                bundle.putString("tid", redirectResponse.gid);
                bundle.putInt("ts", redirectResponse.ts);
                backgroundWorker.replaceTask("gigs_backend.verifyRedirectPage", bundle, AutoRedirectWebViewFragment.this);
                return;
            }
            elapsedSeconds++;
            countdownText.setText(String.format(Locale.US, "%ds", watchTimeSeconds - elapsedSeconds));
            handler.postDelayed(this, 1000);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            userTouched = true;
        }
        // Returning false leaves the event to the WebView, so scrolling and clicks on the page
        // still work.
        return false;
    }

    public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {
        AutoRedirectCustomWebViewClient(View rootView, String pageUrl, String get) {
            super(rootView, pageUrl, get);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // about:blank loads are ignored. A new handler and runnable are created only while
            // elapsedSeconds is still 0; once ticking has begun or the countdown is stopped,
            // further loads such as redirects only update the title.
            if (actionBar != null && !view.getTitle().equals("about:blank")) {
                actionBar.setTitle(view.getTitle());
                if (elapsedSeconds == 0) {
                    handler = new Handler(Looper.getMainLooper());
                    timerRunnable = new UpdateTimerRunnable();
                    handler.postDelayed(timerRunnable, 0);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Registered under the name webview for page scripts; it adds nothing, so every method it
     * exposes comes from CustomJavascriptInterface.
     */
    private class AutoRedirectWebViewJavascriptInterface extends CustomJavascriptInterface {

    }
}
