/*
 * Shows the member's offer history as a swipe-to-refresh list, and turns the list adapter's
 * callbacks into background tasks, dialogs and screens. loadHistory runs
 * "profile_backend.get_history" on a BackgroundWorker. executeTaskInBackground makes sure a notice
 * and a profile are present, fetches the "offer" history, loads SyncTable rows for the pending app
 * ids, and stores the response and rows in pendingResponse and pendingTables. onTaskCompleted
 * hands them to the adapter unless the list is scrolling; in that case the scroll listener applies
 * them once scrolling goes idle. The static needsReset flag is shared by every instance and is
 * consumed in onResume by the tab whose type is -1.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.PendingActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryAdapter;
import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Response;
import torvito.common.CustomLinearLayoutManager;
import torvito.common.Update;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.dialog.MooDialog;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.booster.thor.R;
import com.onesignal.OneSignal;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileHistoryTabFragment extends Fragment
        implements BackgroundWorker.Callbacks, HistoryAdapter.Listener, View.OnClickListener, MooDialog.Listener {
    /**
     * Created in onActivityCreated; it also holds the ProfileBackend under the key
     * "profile_backend.history", which is read back before a new backend is made.
     */
    private BackgroundWorker worker;
    private HistoryAdapter adapter;
    private ProfileBackend backend;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Stays -1 unless the arguments carry "type". It picks the adapter mode, decides which tab
     * consumes needsReset, decides whether onResume reloads every time (type 1), and sets where
     * snackbars appear.
     */
    private int historyType;
    /**
     * scrolling is true while the list is not idle. pendingLoad records a loadHistory call made
     * before the adapter existed. dataUpdated records that onTaskCompleted already applied the
     * pending data, so the idle handler does not apply it a second time.
     */
    private boolean scrolling, pendingLoad, dataUpdated;
    /**
     * Written by the history task and read in onTaskCompleted and on scroll idle; the idle handler
     * clears it on every idle transition.
     */
    private HistoryResponse pendingResponse;
    private Map<String, SyncTable> pendingTables;
    /**
     * Static, so a single setNeedsReset call reaches whichever history tab with type -1 resumes
     * next.
     */
    private static boolean needsReset;

    public static void setNeedsReset(boolean needsReset) {
        ProfileHistoryTabFragment.needsReset = needsReset;
    }

    public ProfileHistoryTabFragment() {}

    /**
     * A null argument Bundle is replaced by an empty one, so getArguments in onCreate always finds
     * a Bundle.
     */
    public static ProfileHistoryTabFragment newInstance(Bundle args) {
        ProfileHistoryTabFragment fragment = new ProfileHistoryTabFragment();
        Bundle bundle = args;
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs the views from onCreateView and the worker from onActivityCreated. The error view is
     * hidden only when the list is empty, so existing items stay visible during a refresh; the
     * spinner is turned off in onTaskCompleted.
     */
    public void loadHistory() {
        if (adapter != null) {
            pendingLoad = false;
            if (adapter.getItemCount() == 0) {
                errorView.setVisibility(View.GONE);
            }
            swipeRefresh.setRefreshing(true);
            worker.executeTask("profile_backend.get_history", null, this);
        } else {
            // Deferred until onResume, which calls loadHistory again while pendingLoad is set.
            pendingLoad = true;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup for RecyclerView
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));

        worker = new BackgroundWorker(getActivity());
        // Reuses the backend stored under the key if the worker already has one; otherwise a new
        // backend is created and stored.
        backend = (ProfileBackend)worker.getObject("profile_backend.history");
        if (backend == null) {
            backend = new ProfileBackend(getContext());
            worker.putObject("profile_backend.history", backend);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // -1 is the type used when the arguments do not name one.
        historyType = -1; // default
        if (bundle != null && bundle.containsKey("type")) {
            historyType = bundle.getInt("type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_tab, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        // Keeps up to 20 off-screen item views cached so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        errorView = view.findViewById(R.id.error);
        errorLabel = view.findViewById(R.id.error_label);
        retryButton = view.findViewById(R.id.retry);

        // Adapter
        adapter = new HistoryAdapter(getContext(), this, historyType);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On idle, data left behind while scrolling is applied unless onTaskCompleted
                // already did it. All three fields are then cleared, so the same response is never
                // applied at a later idle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    if (!dataUpdated && pendingResponse != null && pendingTables != null) {
                        Logger.logMessage("onScrollStateChanged idle updated:");
                        adapter.updateItems(pendingResponse, pendingTables);
                    }
                    dataUpdated = false;
                    pendingResponse = null;
                    pendingTables = null;
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Swipe Refresh Layout
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner shows from the first frame; the get_history completion is what turns it off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setColorSchemeResources(R.color.main_solid_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });

        return view;
    }

    @Override
    public Result executeTaskInBackground(String action, Bundle args) {
        // Runs off the main thread. The order is notice, then profile, then history; a failed
        // notice or profile fetch is returned as is, and onTaskCompleted shows its message in the
        // error view.
        if (action.equals("profile_backend.get_history")) {
            Result noticeResult;
            NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();
            if (noticeResponse == null) {
                noticeResult = new NoticeBackend().fetchUpdateNotice();
                if (!noticeResult.isSuccess()) {
                    return noticeResult;
                }
            }

            if (backend == null) {
                backend = new ProfileBackend(getContext());
                worker.putObject("profile_backend.history", backend);
            }
            if (ProfileBackend.loadProfile() == null) {
                noticeResult = backend.fetchProfile((Bundle) null);
                if (!noticeResult.isSuccess()) {
                    return noticeResult;
                }
            }
            Result result = backend.fetchHistory("offer");

            if (result.isSuccess()) {
                HistoryResponse response = (HistoryResponse) result.getPayload();

                // Both arrays must be non-null and empty for this shortcut; if either is null, the
                // loop branch below decides.
                boolean noAds = false;
                if ((response.pending != null
                        && response.pending.length == 0)
                        && (response.completed != null
                        && response.completed.length == 0)) {
                    noAds = true;
                }
                if (!noAds) {
                    Map<String, SyncTable> pendingTable = new HashMap<>();
                    List<String> appids = new ArrayList<>();
                    // Assumed empty until an Ad instance turns up in either array; elements that
                    // are not Ad do not count. Example: pending [Ad] and completed [] gives false;
                    // pending null and completed [non-Ad] stays true.
                    noAds = true;

                    // Becomes 1 if any pending Ad has retention set, and is sent as the
                    // "retention" tag with value "0" or "1" on each fetch that reaches this
                    // branch.
                    int retention = 0;
                    if (response.pending != null && response.pending.length > 0) {
                        for (Object object : response.pending) {
                            if (object instanceof Ad) {
                                Ad ad = (Ad) object;
                                appids.add(ad.app_id);
                                if (ad.retention) {
                                    retention = 1;
                                }
                                noAds = false;
                            }
                        }
                    }

                    OneSignal.sendTag("retention", String.valueOf(retention));

                    if (response.completed != null && response.completed.length > 0) {
                        for (Object object : response.completed) {
                            if (object instanceof Ad) {
                                noAds = false;
                            }
                        }
                    }

                    if (!appids.isEmpty()) {
                        // For three ids this builds "?,?,?", and the ids are passed as bound
                        // arguments matching the placeholders.
                        String placeholders = TextUtils.join(",", Collections.nCopies(appids.size(), "?"));
                        List<SyncTable> tables = SugarRecord.find(SyncTable.class, "app_id IN (" + placeholders + ")",
                                appids.toArray(new String[0]));
                        for (SyncTable table : tables) {
                            pendingTable.put(table.getAppId(), table);
                        }
                    } else {
                        // With no pending app ids, every SyncTable row whose status is neither '6'
                        // nor '1' is deleted.
                        for (SyncTable table: SugarRecord.find(SyncTable.class, "status NOT IN ('6','1')")) {
                            table.delete();
                        }
                    }
                    if (adapter == null) {
                        adapter = new HistoryAdapter(getContext(), this, historyType);
                        recyclerView.setAdapter(this.adapter);
                    }

                    // keep the data so the list is updated once scrolling has stopped
                    if (!noAds) {
                        // If the history turns out empty, the fields are left as they were.
                        pendingResponse = response;
                        pendingTables = pendingTable;
                    }

                    // The context is null if the fragment was detached while the task ran, and
                    // then sync work is not queued.
                    if (getContext() != null) {
                        InstalledBackend.enqueueSyncWork(getContext());
                    }
                }

                // onTaskCompleted casts this payload to boolean and treats it as the noAds flag.
                return new Result(null, noAds);
            } else {
                return result;
            }
        } else if (action.equals("installed_backend.post_open_app")) {
            // The Ad arrives as JSON written by openPendingApp; the open time is passed in
            // seconds.
            Ad ad = App.getGson().fromJson(args.getString("ad"), Ad.class);
            InstalledBackend.postOpenedApp(ad, Utils.getCurrentTimeSeconds(), args.getBoolean("retention", false));

            return new Result(null);
        } else if (action.equals("profile_backend.update_gem")) {
            if (backend == null) {
                backend = new ProfileBackend(getContext());
                worker.putObject("profile_backend.history", backend);
            }
            // gem_url is put in by openRetentionApp.
            String url = args.getString("gem_url", null);
            return backend.requestUrl(url);
        } else if (action.equals("profile_backend.updatePostbackStatus")) {
            // ad_pid comes from onUnqualifiedApps; onTaskCompleted has no branch for this action,
            // so its result is not shown.
            String adPid = args.getString("ad_pid");
            return backend.updatePostbackStatus(adPid);
        }
        // Any other action yields null.
        return null;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The listener is only attached between onStart and onStop, so retries happen only while
        // the fragment is started.
        if (i == R.id.retry) {
            loadHistory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onConfirmed(String tag) {
        // The tag is the dialog_type that was put in the MooDialog arguments; other tags do
        // nothing.
        switch (tag) {
            case "dialog_gem":
                Update.openUrl(getContext(), "http://rewards.example/joy");
                break;
            case "dialog_give_tip":
                Utils.openSupportChat(getContext());
                break;
        }
    }

    @Override
    public void onFocusRequested(String target) {
        // An empty target opens the tip dialog. Any other target becomes a boolean extra on the
        // FAQ page, in the same way the empty-list link passes "focus_retention".
        if (target.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("dialog_type", "dialog_give_tip");
            MooDialog dialog = MooDialog.newInstance(this, args);
            dialog.show(getActivity().getSupportFragmentManager(), "give_tip_dialog");
        } else {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "faq.page");
            intent.putExtra(target, true);
            startActivity(intent);
        }
    }

    @Override
    public void onOfferItemClick(int type) {
        Intent intent = new Intent(getContext(), PendingActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the type -1 tab consumes the flag; it is cleared first, so a single request causes
        // a single reset.
        if (needsReset && historyType == -1) {
            needsReset = false;
            adapter.reset();
        }
        // Type 1 reloads on every resume; other types reload only when a load was deferred before
        // the adapter existed.
        if (pendingLoad || historyType == 1) {
            loadHistory();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and detached in onStop, so the button does nothing while the fragment is
        // stopped.
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onTaskCompleted(String action, Result result) {
        if (action.equals("profile_backend.get_history")) {
            swipeRefresh.setRefreshing(false);

            // A null or failed result hides the list (INVISIBLE) and shows the retry button, plus
            // the message when a result exists.
            if (result == null || !result.isSuccess()) {
                recyclerView.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                if (result != null) {
                    errorLabel.setText(result.getMessage());
                }
                errorView.setVisibility(View.VISIBLE);
            } else {
                boolean noAds = (boolean)result.getPayload();
                if (!noAds) {
                    recyclerView.setVisibility(View.VISIBLE);
                    dataUpdated = false;
                    // If the list is scrolling, the data stays in the pending fields for the idle
                    // handler. Example: the result lands mid-fling, so it is not applied here; the
                    // next idle sees dataUpdated false and applies it. Setting dataUpdated to true
                    // here stops the idle handler from applying it again.
                    if (!scrolling && pendingResponse != null && pendingTables != null) {
                        adapter.updateItems(pendingResponse, pendingTables);
                        dataUpdated = true;
                    }
                    errorView.setVisibility(View.GONE);
                } else {
                    retryButton.setVisibility(View.GONE);
                    String retentionStr = ResourcesUtil.getString(R.string.promotion_invite_content_2);
                    SpannableString retentionSpan = new SpannableString(retentionStr);
                    // The whole invite text is a single un-underlined link that opens the FAQ page
                    // focused on retention; LinkMovementMethod is what makes the span respond to
                    // taps.
                    retentionSpan.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(getContext(), WebviewActivity.class);
                            intent.putExtra("webview.type.page", "faq.page");
                            intent.putExtra("focus_retention", true);
                            startActivity(intent);
                        }
                    }, 0, retentionStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The empty-history text comes first, then a newline, then the clickable span
                    // is appended.
                    errorLabel.setText(ResourcesUtil.getString(R.string.history_tab_empty) + "\n");
                    errorLabel.append(retentionSpan);
                    errorLabel.setMovementMethod( LinkMovementMethod.getInstance());
                    errorLabel.setLinkTextColor(ResourcesUtil.getColor(R.color.primary));
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else if (action.equals("profile_backend.update_gem")) {
            // The list is reset and reloaded only when both the request and the response report
            // success. ProfileBackend.requestUrl makes a refused claim a failed result.
            if (result.isSuccess()) {
                Response response = (Response) result.getPayload();
                if (response.success) {
                    Utils.showSnackbar(ResourcesUtil.getString(R.string.success_claim_gem), getActivity());
                    adapter.reset();
                    loadHistory();
                } else {
                    Utils.showSnackbar(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
                }
            } else {
                Utils.showSnackbar(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
            }
        }

    }

    @Override
    public void onUnqualifiedApps(String adPid) {
        // Reports the unqualified ad by its pid on the worker.
        Bundle bundle = new Bundle();
        bundle.putString("ad_pid", adPid);
        worker.executeTask("profile_backend.updatePostbackStatus", bundle, this);
    }

    @Override
    public void openPendingApp(final Ad ad) {
        // If launching fails, a package-not-found snackbar naming the app id is shown instead.
        if (Utils.launchApp(ad.app_id, ad.title)) {
            // Example: day_left 1 with day_total 5 shows the gem dialog, unless the "dialog_gem"
            // preference is already true; day_total 3 never shows it.
            if (ad.day_left == 1 && ad.day_total >= 4) { // last day
                if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                    Bundle args = new Bundle();
                    args.putString("dialog_type", "dialog_gem");
                    MooDialog dialog = MooDialog.newInstance(ProfileHistoryTabFragment.this, args);
                    dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
                }
            }

            try {
                InstalledBackend.queueApp(getContext(), ad, SyncTable.STATUS_OPENED);

                // The open is posted only for ads with retention and active retention that pay
                // more than zero retention coins; the Ad travels as JSON in the task arguments.
                if (worker != null && (ad.retention && ad.retention_active && ad.retention_coin > 0)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ad", App.getGson().toJson(ad));
                    bundle.putBoolean("retention", true);
                    worker.replaceTask("installed_backend.post_open_app", bundle, this);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String message = getString(R.string.package_not_found) + "," + ad.app_id;
            if (getContext() != null) {
                // The type -1 tab shows the snackbar in its own view; other types use the
                // activity's container view.
                if (historyType == -1) {
                    Utils.showSnackbarInView(message, getView());
                } else {
                    Utils.showSnackbarInView(message,
                            getActivity().findViewById(R.id.container));
                }
            }
        }
    }


    @Override
    public void openRetentionApp(Ad ad) {
        // Does nothing for a null ad or a null gem_url. Otherwise it starts the claim, whose
        // result is handled in onTaskCompleted, and shows the gem dialog unless the "dialog_gem"
        // preference is set.
        String gemUrl = ad != null ? ad.gem_url : null;
        if (gemUrl != null) {
            Bundle bundle = new Bundle();
            bundle.putString("gem_url", gemUrl);
            worker.executeTask("profile_backend.update_gem", bundle, this);
            if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                Bundle args = new Bundle();
                NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();
                // "dialog_gem_ready" is set to false only when a cached notice exists and its
                // daily gem is disabled; with no cached notice the key is left out.
                if (noticeResponse != null && !noticeResponse.daily_gem.enable) {
                    args.putBoolean("dialog_gem_ready", false);
                }
                args.putString("dialog_type", "dialog_gem");
                MooDialog dialog = MooDialog.newInstance(ProfileHistoryTabFragment.this, args);
                dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
            }
        }
    }
}
