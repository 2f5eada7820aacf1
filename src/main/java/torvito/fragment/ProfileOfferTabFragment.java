/*
 * Shows the profile screen's offers tab: a 12-span RecyclerView grid driven by OfferAdapter,
 * filled from cached notice and profile data plus background fetches of offers, gig tasks,
 * featured gig tasks and affiliates. refreshContent reads the caches and queues BackgroundWorker
 * tasks by string key. Each key is handled in executeTaskInBackground and again in
 * onTaskCompleted, which feeds the adapter, counts down pendingLoads and stops the swipe spinner.
 * Adapter callbacks either act at once or first show a MooDialog, parking the ad, tile or action
 * in fields that onConfirmed reads back. Lifecycle methods forward to MoPub and the ad helpers,
 * and the shared paused flag stops dialogs from being shown while the fragment is not active.
 */
package torvito.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.EmbedVideoActivity;
import torvito.activity.GigsActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.layout.OfferSpanSizeLookup;
import torvito.adapter.model.OfferAdTall;
import torvito.backend.AdBackend;
import torvito.backend.GigsBackend;
import torvito.backend.InstallStepBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.GigsLabelCatResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Update;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.receiver.DailyGemReceiver;
import torvito.service.HeadRequestService;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.android.material.snackbar.Snackbar;
import com.moo.booster.thor.R;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;
import com.onesignal.OSPermissionSubscriptionState;

import io.intercom.android.sdk.Intercom;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import moo.locker.common.CustomGridLayoutManager;
import moo.locker.core.App;

/**
 * Receives four kinds of callbacks: worker task results, adapter tile events, MooDialog
 * confirmations, and clicks on the retry action of the failure snackbar.
 */
public class ProfileOfferTabFragment extends Fragment
        implements BackgroundWorker.Callbacks, OfferAdapter.Listener, MooDialog.Listener, View.OnClickListener
{
    /**
     * Task runner and keyed object store shared by all background calls. It is created once in
     * onActivityCreated and nulled in onDestroy, so refreshContent, claimGem and the click
     * handlers need it to exist.
     */
    private BackgroundWorker worker;

    private RecyclerView recyclerView;
    private OfferAdapter adapter;
    private RelativeLayout rootLayout;
    private SwipeRefreshLayout swipeRefresh;

    private Ad currentAd;
    private AdBackend adBackend;
    private GigsBackend gigsBackend;
    private ProfileBackend profileBackend;
    private AdsResponse adsResponse;
    private ProfileResponse profileResponse;
    private NoticeResponse noticeResponse;
    private AffiliatesResponse affiliatesResponse;
    private InstalledBackend installedBackend;
    private InstallStepBackend installStepBackend;

    private AlarmManager alarmManager;

    /**
     * Incremented in refreshContent for each load it starts (offers 1, gigs 2, cached profile 1)
     * and decremented once per finished load by finishLoading.
     */
    private int pendingLoads;
    /**
     * Partner tile type kept while the third-party dialog is open, so that onConfirmed can pass it
     * to handleOfferAction. A value of 0 selects the stored affiliate.
     */
    private int pendingOfferAction;
    private String uid;
    /**
     * Pair handed to openGigsTask when a "dialog_gigs" confirmation arrives. Both are cleared
     * again after the launch.
     */
    private String gigsLink;
    private String gigsId;

    /**
     * Set only when a fresh registration triggers claimGem from refreshContent. It hides the
     * success snackbar for that one claim and is reset after a successful claim.
     */
    private boolean silentClaim = false;
    /**
     * True while the grid is dragging or settling. Offer results that arrive in that state are
     * held back and applied when scrolling stops.
     */
    private boolean scrolling;
    /**
     * Set when an offer fetch fails. It lets the snackbar's try-again action start exactly one
     * refetch per failure.
     */
    private boolean retryPending;
    /**
     * True from onPause or onSaveInstanceState until onResume. Dialog code checks it so that
     * nothing is shown on a stopped or saved fragment.
     */
    private boolean paused;
    /**
     * False when the latest offer result has not reached the adapter yet. The scroll-idle listener
     * applies it and sets this back to true.
     */
    private boolean offersUpdated;

    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private Affiliate affiliate;
    private SharedPreferencesUtil prefs;

    /**
     * Delay timer for the double-coin dialog. It is cancelled in onPause and onDestroy so the
     * dialog cannot fire afterwards.
     */
    private Timer dialogTimer;
    /**
     * Ad the user chose to skip. It is posted by the "installed_backend.get_item" task, and its
     * tracking link is requested by startTrackingService.
     */
    private Ad skipAd;
    /**
     * Tile of the skipped ad. Its loading indicator is shown while the skip is posted and hidden
     * when that task completes.
     */
    private OfferAdTall pendingOfferTall;

    private void openGigs() {
        Intent intent = new Intent(getContext(), GigsActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the swipe spinner as soon as any single load finishes, even if pendingLoads is still
     * above zero.
     */
    private void finishLoading() {
        pendingLoads--;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Shows the double-coin dialog ten seconds after offers arrive. This happens only when a
     * feature flag allows it, the profile carries dialog data, the activity is alive and not
     * paused, the bonus is available and Utils.getSecurityStatus() is "none".
     */
    private void scheduleDoubleCoinDialog() {
        // Reads the push subscription state before the flag checks. It is needed for the
        // notification-permission test below.
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // Continues when at least one of the two flags is on, and returns only when both are off.
        if (!Config.DOUBLE_COIN_ENABLED && !Config.PROMOTIONS_ENABLED) return;

        if (profileResponse == null || profileResponse.profile == null ||
                profileResponse.profile.double_bonus_dialog == null) return;

        // A further condition beyond those listed above: push notification permission must be
        // enabled in the OneSignal state.
        if (status.getPermissionStatus().getEnabled())
        {
            boolean available = profileResponse.profile.double_bonus_dialog.available;
            boolean stateNone = Utils.getSecurityStatus().equals("none");
            Activity activity = getActivity();

            if (activity != null && !activity.isFinishing() && !paused && available && stateNone)
            {
                // A new Timer is made on each qualifying offer result, and the field keeps the
                // latest one for cancellation.
                dialogTimer = new Timer();
                dialogTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run() {
                        // Runs on the Timer thread ten seconds later, so paused is checked again.
                        // The fragment may have been paused or detached during the delay, and
                        // showing a dialog after the state is saved would fail.
                        if (paused || getFragmentManager() == null) {
                            return;
                        }

                        Bundle args = new Bundle();
                        args.putString("dialog_type", "dialog_double_coin");

                        MooDialog dialog = MooDialog.newInstance(ProfileOfferTabFragment.this, args);
                        dialog.show(getFragmentManager(), "double_coin_dialog");

                        // The same Bundle then carries the profile's start_link to the
                        // "profile_backend.double_coin" task. That task reads "double_coin_url"
                        // from it in executeTaskInBackground.
                        args.putString("double_coin_url", profileResponse.profile.double_bonus_dialog.start_link);
                        worker.replaceTask("profile_backend.double_coin", args, ProfileOfferTabFragment.this);
                    }
                }, 10 * 1000L);
            }
        }
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm that broadcasts to DailyGemReceiver after the cached
     * profile's gem_reset_duration seconds. Because the PendingIntent always has the same request
     * code and intent, setting it again replaces the earlier alarm instead of adding a second one.
     * For example, a duration of 86400 fires one day from now, and a duration of 0 or less fires
     * at the current time.
     */
    private void scheduleGemReset() {
        Intent in = new Intent(getContext(), DailyGemReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getContext(), 333333, in, PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager == null && getContext() != null) {
            alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Uses the cached profile from ProfileBackend.loadProfile(), not the response that was
        // just fetched, to get the duration.
        int duration = ProfileBackend.loadProfile().profile.gem_reset_duration;
        if (duration > 0) {
            calendar.add(Calendar.SECOND, duration);
        }

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_offer_tab, container, false);
        rootLayout = (RelativeLayout) root.findViewById(R.id.container);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycle_view);

        // Keeps up to 20 off-screen tiles bound, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter = new OfferAdapter(getActivity(), this);
        // Stable ids let the adapter's updateItems calls keep tiles in place instead of rebinding
        // the whole grid.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // The grid has 12 spans. OfferSpanSizeLookup gives each item its width, so an item of 6
        // spans fills half a row and an item of 4 spans fills a third.
        GridLayoutManager layoutManager = new CustomGridLayoutManager(getContext(), 12);
        layoutManager.setSpanSizeLookup(new OfferSpanSizeLookup(adapter));
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, repeated updateItems calls do not play change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, applies an offer result that arrived mid-scroll. Unlike
                // onTaskCompleted, this path does not check gig_clutter.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    if (!offersUpdated && adsResponse != null && profileResponse != null &&
                            noticeResponse != null && adapter != null) {
                        adapter.updateItems(adsResponse, profileResponse, noticeResponse);
                        offersUpdated = true;
                    }
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
        // View type 0 is given a pool size of zero, so its holders are recreated each time instead
        // of being recycled.
        pool.setMaxRecycledViews(0, 0);

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.main_solid_color);
        // The spinner starts on and stays on until the first finishLoading.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh is handled by the parent, which is cast to ProfileFragment.
                // This tab must therefore be hosted inside that fragment.
                if (getActivity() != null && getParentFragment() != null)
                    ((ProfileFragment) getParentFragment()).fetchProfileItem();
            }
        });

        prefs = new SharedPreferencesUtil(getContext());

        errorView = root.findViewById(R.id.error);
        errorLabel = (TextView) root.findViewById(R.id.error_label);
        retryButton = (Button) root.findViewById(R.id.retry);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Create the BackgroundWorker and its backends only once.
        if (worker == null) {
            worker = new BackgroundWorker(getActivity());

            // Each backend is first looked up in the worker's store by key and reused if present.
            // Otherwise a new one is created and stored under that key.
            adBackend = (AdBackend) worker.getObject("ad_backend.offer");
            if (adBackend == null) {
                adBackend = new AdBackend();
                worker.putObject("ad_backend.offer", adBackend);
            }

            profileBackend = (ProfileBackend) worker.getObject("profile_backend.offer");
            if (profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                worker.putObject("profile_backend.offer", profileBackend);
            }

            gigsBackend = (GigsBackend) worker.getObject("gigs_backend.offer");
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                worker.putObject("gigs_backend.offer", gigsBackend);
            }

            installedBackend = (InstalledBackend) worker.getObject("installed_backend");
            if (installedBackend == null) {
                installedBackend = new InstalledBackend();
                worker.putObject("installed_backend", installedBackend);
            }

            installStepBackend = (InstallStepBackend) worker.getObject("install_step_backend");
            if (installStepBackend == null) {
                installStepBackend = new InstallStepBackend();
                worker.putObject("install_step_backend", installStepBackend);
            }

            // Install steps are synced once when the worker is created. onTaskCompleted has no
            // case for this key, so its completion changes nothing here.
            worker.executeTask("install_step_backend.get_apps_install_step", null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            MoPub.onStart(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes ads and clears paused, which lets delayed and new dialogs be shown again.
        torvito.common.Ad.resumeAds(getActivity());
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            MoPub.onPause(getActivity());
        }
        torvito.common.Ad.pauseAds(getActivity());
        paused = true;
        // Cancels the pending double-coin dialog so it cannot appear after the user has left the
        // tab.
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }
        if (adapter != null) {
            adapter.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            MoPub.onStop(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            MoPub.onDestroy(getActivity());
        }

        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }

        // Only the three offer keys are removed from the worker store. The gigs, installed and
        // install-step backends stay registered under their keys.
        if (worker != null) {
            worker.removeObject("offer_wall_adapter");
            worker.removeObject("ad_backend.offer");
            worker.removeObject("profile_backend.offer");
            worker = null;
        }

        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
    }

    /**
     * Maps each task key to one backend call, and onTaskCompleted handles the same key.
     * "profile_backend.update_gem" without a profile, the install-step sync and unknown keys
     * return null, so completion code for them must allow a null result.
     */
    @Override
    public Result executeTaskInBackground(String task, Bundle bundle) {
        switch (task) {
            case "gigs_backend.get_tasks":
                return gigsBackend.fetchLabelCatTasks();
            case "gigs_backend.get_featured_tasks":
                return gigsBackend.fetchFeaturedTasks();
            case "ad_backend.get_offers":
                // Recreates the offer backend if it is missing, for example when this runs after
                // the store entry was removed.
                if (adBackend == null) {
                    adBackend = new AdBackend();
                    worker.putObject("ad_backend.offer", adBackend);
                }

                Result offerResult = adBackend.fetchOffers();
                // Clears the offer field before the result is delivered. A successful completion
                // sets it again from the payload.
                adsResponse = null;

                if (offerResult.isSuccess()) {
                    return offerResult;
                }
                // A failed fetch is passed on as new Result(null) instead of the backend's own
                // result.
                return new Result(null);
            case "installed_backend.get_item":
                // Posts the skipped ad, stamped with the current time, and reports the result to
                // "installed_backend.get_item".
                return InstalledBackend.postSkippedApp(skipAd, moo.locker.util.Utils.nowTimestamp());
            case "ad_backend.get_affiliates":
                return adBackend.fetchAffiliates();
            case "profile_backend.get_item":
                return profileBackend.fetchProfile((Bundle) null);
            case "profile_backend.update_gem":
                if (profileResponse != null) {
                    // Claims the gem through the claim_gem URL taken from the profile field filled
                    // in refreshContent.
                    return profileBackend.requestUrl(profileResponse.profile.claim_gem);
                }
                break;
            case "profile_backend.double_coin":
                // Needs the bundle built by the double-coin timer task. This is the only call that
                // passes a bundle.
                return profileBackend.fetchUrl(bundle.getString("double_coin_url"));
            case "install_step_backend.get_apps_install_step":
                // Runs the sync and falls through to return null.
                installStepBackend.syncInstallSteps();
                break;
        }

        return null;
    }

    @Override
    public void onTaskCompleted(String task, Result result) {
        switch (task) {
            case "profile_backend.get_item":
                // The fetched profile goes to the adapter but is not stored in the profileResponse
                // field. The gem alarm is re-armed on any successful fetch, even when
                // response.success is false.
                if (result.isSuccess()) {
                    ProfileResponse response = (ProfileResponse) result.getPayload();
                    if (response.success && adapter != null) {
                        adapter.refreshMisc();
                        adapter.updateItems(adsResponse, response, noticeResponse);
                    }

                    scheduleGemReset();
                }
                break;
            case "gigs_backend.get_tasks":
                if (result.isSuccess()) {
                    // The gig payload can be either array type. The label-category form is checked
                    // first, and anything else is cast to GigsCatResponse[].
                    if (result.getPayload() instanceof GigsLabelCatResponse[]) {
                        adapter.updateItems((GigsLabelCatResponse[]) result.getPayload());
                    } else {
                        adapter.updateItems((GigsCatResponse[]) result.getPayload());
                    }
                }

                finishLoading();
                break;
            case "gigs_backend.get_featured_tasks":
                if (result.isSuccess()) {
                    GigsFeaturedResponse[] responses = (GigsFeaturedResponse[]) result.getPayload();
                    if (adapter != null) {
                        adapter.updateItems(responses);
                    }
                }

                finishLoading();
                break;
            case "ad_backend.get_offers":
                if (result.isSuccess()) {
                    adsResponse = (AdsResponse) result.getPayload();
                    if (adapter == null && getActivity() != null) {
                        adapter = new OfferAdapter(getActivity(), this);
                    }

                    // Offers are applied at once only when the grid is idle, the profile is loaded
                    // and gig_clutter is false. Otherwise offersUpdated is set to false so the
                    // scroll-idle listener can apply them later.
                    if (!scrolling && adapter != null && profileResponse != null
                            && !profileResponse.profile.gig_clutter) {
                        adapter.updateItems(adsResponse, profileResponse, noticeResponse);
                        offersUpdated = true;
                    } else {
                        offersUpdated = false;
                    }

                    // An empty offer list sends the "no_torvito_ad" event at most once an hour.
                    if (adsResponse != null && adsResponse.ads != null && adsResponse.ads.length == 0) {
                        if (noticeResponse != null && noticeResponse.torvito != null &&
                            noticeResponse.torvito.enable && Config.TORVITO_ENABLED) {
                            if (prefs == null) {
                                prefs = new SharedPreferencesUtil(getContext());
                            }

                            // Hourly throttle: with the last event at second 1000, the next one is
                            // allowed only after second 4600. A stored value of 0 lets the first
                            // empty list through.
                            int lastEventSent = prefs.getInt("pref_send_event_time", 0);
                            Calendar lastTime = Utils.toCalendar(lastEventSent);
                            lastTime.add(Calendar.SECOND, 3600);
                            Calendar current = Calendar.getInstance();

                            if (profileResponse != null && current.after(lastTime)) {
                                if (profileResponse.profile.intercom) {
                                    Map<String, String> eventData = new HashMap<String, String>();
                                    eventData.put("reason", adsResponse.ads_reason);
                                    Intercom.client().logEvent("no_torvito_ad", eventData);
                                } else if (profileResponse.profile.synevik) {
                                    // No event is sent for SyneVik
                                }

                                // The send time is saved whenever the hour has passed, even when
                                // no Intercom event was logged.
                                prefs.putInt("pref_send_event_time", Utils.getCurrentTimeSeconds());
                            }
                        }
                    } else if (adsResponse != null && adsResponse.ads != null && Config.TORVITO_ENABLED) {
                        // The double-coin dialog is considered only when offers arrived and the
                        // list is non-empty.
                        scheduleDoubleCoinDialog();
                    }
                } else {
                    // The snackbar's try-again action is wired to this fragment's onClick, which
                    // uses retryPending to refetch once.
                    retryPending = true;
                    Snackbar.make(rootLayout, result.getMessage(), Snackbar.LENGTH_LONG)
                            .setAction(R.string.try_again, this).show();
                }

                // Runs for both success and failure, so the spinner always stops.
                finishLoading();
                break;

            case "profile_backend.update_gem":
                if (result != null && result.isSuccess()) {
                    Response response = (Response) result.getPayload();
                    if (response.success) {
                        // The success snackbar is skipped for the silent post-registration claim.
                        if (!silentClaim) {
                            Utils.showSnackbar(ResourcesUtil.getString(R.string.claim_gem), getActivity());
                        }
                        if (!Config.OFFERS_IN_APP) {
                            // When offers are not in-app, VIP members get the video play dialog at
                            // once. In every other case, including a paused fragment or a missing
                            // activity, a local "play_video_watched_receiver" broadcast asks for
                            // the VIP prompt.
                            if (!paused && getActivity() != null && profileResponse.profile.is_vip) {
                                Bundle dialogBundle = new Bundle();
                                dialogBundle.putBoolean("play_dialog_is_video", true);
    
                                PlayDialog.newInstance(dialogBundle)
                                        .show(getActivity().getSupportFragmentManager(), "play_dialog");
                            } else if (getContext() != null) {
                                Intent data = new Intent("play_video_watched_receiver");
                                data.putExtra("play_vip_dialog_prompt", true);
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(data);
                            }
                        }

                        // After a claim, the profile is refetched to refresh the tiles and re-arm
                        // the gem alarm. The return skips the failure snackbar below.
                        worker.executeTask("profile_backend.get_item", null, this);
                        silentClaim = false;
                        return;
                    }
                }

                // Reached for a null result, a failed result, or a response whose success is
                // false.
                Utils.showSnackbar(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
                break;

            case "profile_backend.double_coin":
                if (result.isSuccess()) {
                    Response response = (Response) result.getPayload();
                    // A successful double-coin start asks the parent to refetch the profile.
                    if (response.success && getParentFragment() != null) {
                        ((ProfileFragment) getParentFragment()).fetchProfileItem();
                    }
                }
                break;

            case "installed_backend.get_item":
                // Runs whatever the skip post returned. It hides the tile's indicator and
                // refetches offers, so the skipped ad can drop out of the list.
                if (pendingOfferTall != null) {
                    pendingOfferTall.setLoadingVisible(false);
                }
                worker.executeTask("ad_backend.get_offers", null, this);
                break;

            case "ad_backend.get_affiliates":
                if (result.isSuccess()) {
                    AffiliatesResponse response = (AffiliatesResponse) result.getPayload();
                    affiliatesResponse = response;
                    // Affiliates are stored in all cases but reach the adapter only when the list
                    // is non-empty.
                    if (adapter != null &&
                        response.affiliates != null && response.affiliates.length > 0) {
                        adapter.updateItems(response);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the failure snackbar uses this listener. Clearing the flag first stops repeated
        // taps from queuing extra fetches.
        if (retryPending) {
            retryPending = false;
            worker.executeTask("ad_backend.get_offers", null, this);
        }
    }

    // region Adapter

    @Override
    public void onSkipAd(OfferAdTall tall) {
        // Both are kept so that startTrackingService, called now or after the skip dialog is
        // confirmed, can use them.
        skipAd = tall.getAd();
        pendingOfferTall = tall;

        // The confirmation dialog is shown unless the "dialog_skip_ad" preference is true.
        // onConfirmed then calls startTrackingService.
        if (!prefs.getBoolean("dialog_skip_ad", false)) {
            Bundle args = new Bundle();
            args.putString("dialog_type", "dialog_skip_ad");

            MooDialog dialog = MooDialog.newInstance(this, args);
            dialog.show(getActivity().getSupportFragmentManager(), "skip_ad_dialog");
            return;
        }

        startTrackingService();
    }

    @Override
    public void onHeaderTap(int headerType) {
        // Only header type 10 has an action. Every other type is ignored.
        switch (headerType) {
            case 10:
                // Go to GIGs
                openGigs();
                break;
        }
    }

    @Override
    public void onGigsCategoryClicked(String url) {
        openGigsFilter(url);
    }

    @Override
    public void onPartnerClicked(int action) {
        // Stored before any dialog opens so that the "dialog_third_party" confirmation can replay
        // it.
        pendingOfferAction = action;
        if (!prefs.getBoolean("dialog_third_party", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_third_party");
            MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "third_party_dialog");
            return;
        }

        handleOfferAction(action);
    }

    @Override
    public void onAffiliateClicked(Affiliate data) {
        // Set to zero so that handleOfferAction takes the affiliate branch.
        pendingOfferAction = 0;
        if (data == null) {
            return;
        }

        affiliate = data;
        if (data.instructions != null && data.instructions.length() > 0) {
            // Each affiliate gets its own preference key, for example id 7 gives
            // "dialog_third_party_7". The instructions dialog is therefore tracked per affiliate,
            // and it is shown only when the affiliate has instructions.
            String dialogKey = "dialog_third_party_" + data.id;

            // Logs the key and whether its dialog is about to be shown.
            Logger.logMessage(dialogKey + ": " + !prefs.getBoolean(dialogKey, false));
            if (!prefs.getBoolean(dialogKey, false) && getActivity() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", dialogKey);

                bundle.putString("dialog_title", data.name);
                bundle.putCharSequence("dialog_content", data.instructions);
                MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "third_party_dialog");
                return;
            }
        }

        handleOfferAction(0);
    }

    @Override
    public void onAutoSettingChanged(String type, boolean featured) {
        // "auto_page" opens the auto-redirect web page and "auto_video" opens the embedded video.
        // Both carry the featured flag, and any other type does nothing.
        switch (type) {
            case "auto_page": {
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("webview.type.page", "auto_redirect_page");
                intent.putExtra("is_featured", featured);
                startActivity(intent);
                break;
            }
            case "auto_video": {
                Intent intent = new Intent(getContext(), EmbedVideoActivity.class);
                intent.putExtra("is_featured", featured);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onOfferAdClicked(Ad adItem) {
        // The ad is stored even when paused, so a later confirmation acts on the last ad that was
        // clicked.
        currentAd = adItem;

        if (paused) {
            return;
        }

        // In-app offers go through up to three gates in order: a low-performance warning, an
        // install notice, then the ad's install steps. Each gate shows a dialog and returns, and
        // onConfirmed continues the chain.
        if (Config.OFFERS_IN_APP) {
            if (adItem.low_performance && !prefs.getBoolean("dialog_low_performance", false)) {
                Bundle args = new Bundle();
                args.putString("dialog_type", "dialog_low_performance");

                MooDialog.newInstance(this, args).show(getActivity()
                        .getSupportFragmentManager(), "low_performance_dialog");
                return;
            }

            if (!prefs.getBoolean("dialog_install", false)) {
                Bundle args = new Bundle();
                args.putString("dialog_type", "dialog_install");
                args.putString("dialog_content", adItem.uniqid);

                MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_dialog");
                return;
            }

            if (InstallStepBackend.hasLanguage(adItem.uniqid)) {
                Bundle args = new Bundle();
                args.putString("dialog_type", "dialog_install_step");
                args.putString("dialog_content", adItem.uniqid);

                MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_step_dialog");
                return;
            }
            torvito.common.Ad.openAdLink(getActivity(), adItem, adItem.tracking_link, true);
        } else {
            String moocashAppId = null;

            NoticeResponse remoteNotice = NoticeBackend.loadCachedUpdate();
            if (remoteNotice != null) {
                // Every listed package is checked, and the last one installed wins. A missing
                // cached notice leaves the id null.
                for (String packageName : remoteNotice.moocash_id) {
                    if (Utils.isPackageInstalled(packageName)) {
                        moocashAppId = packageName;
                    }
                }
            }

            if (moocashAppId != null) {
                Intent intent = new Intent();
                // Launches the installed package's profile activity directly, passing the ad as
                // JSON and its tracking link in a cleared new task.
                intent.setClassName(moocashAppId, "torvito.activity.ProfileActivity");
                intent.putExtra("lockscreen_ad", App.gson().toJson(adItem));
                intent.putExtra("lockscreen_url", adItem.tracking_link);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // With no matching app installed, the user is offered the third-party dialog
                // instead.
                showThirdPartyDialog(ResourcesUtil.getString(R.string.lockscreen_offer_title_offer),
                        moo.locker.util.ResourcesUtil.getString(R.string.lockscreen_offer_description),
                        "http://app.example");
            }
        }
    }

    @Override
    public void onSpinClicked(boolean allowDailyGem) {
        if (allowDailyGem) {
            // The gem claim is queued only when allowed. The gem dialog below is shown in either
            // case.
            worker.executeTask("profile_backend.update_gem", null, this);
        }

        NoticeResponse noticeResponse = NoticeBackend.loadCachedUpdate();
        if (getActivity() == null || paused || Config.GEM_DIALOG_DISABLED) {
            return;
        }

        Bundle bundle = new Bundle();
        // Without a cached notice, the "dialog_gem_ready" key is left out of the bundle.
        if (noticeResponse != null) {
            bundle.putBoolean("dialog_gem_ready", noticeResponse.daily_gem.enable);
        }
        bundle.putString("dialog_type", "dialog_gem");
        MooDialog.newInstance(this, bundle).show(getActivity().getSupportFragmentManager(), "gem_dialog");
    }

    @Override
    public void onVipClicked() {
        // Members who are already VIP get no action. Others open the VIP cash-out page.
        if (profileResponse != null && profileResponse.profile.is_vip) {
            return;
        }

        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "redeem.type.page");
        intent.putExtra("tracking_url", Link.cashoutVipUrl);
        startActivity(intent);
    }

    @Override
    public void onWatchClicked() {
        // The embedded player is chosen when its static resumed flag is set, and the passive video
        // activity otherwise.
        if (EmbedVideoActivity.resumed) {
            Intent intent = new Intent(getContext(), EmbedVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), PassiveVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onMoocodeClicked() {
        // Without a context the intent cannot be built, so the click is ignored.
        if (getContext() == null) {
            return;
        }

        Intent enterCodeIntent = new Intent(getContext(), WebviewActivity.class);
        enterCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        enterCodeIntent.putExtra("webview.type.page", "other_page");
        enterCodeIntent.putExtra("other_url", Link.codeUrl);
        enterCodeIntent.putExtra("webview.title", "PromoCode");
        startActivity(enterCodeIntent);
    }

    // endregion

    // region MooDialog.Listener

    @Override
    public void onConfirmed(String dialogType) {
        // Finishes whatever action a dialog was guarding, using the fields stored before that
        // dialog was shown.
        switch (dialogType) {
            case "dialog_gem":
                Update.openUrl(getContext(), "http://app.example/joy");
                break;
            case "dialog_install_step":
            case "dialog_install":
                // Opens the link of the last ad clicked. If no ad was stored, nothing happens.
                if (currentAd != null) {
                    torvito.common.Ad.openAdLink(getActivity(), currentAd, currentAd.tracking_link, true);
                }
                break;
            case "dialog_low_performance":
                if (currentAd != null && getActivity() != null &&
                        getActivity().getSupportFragmentManager() != null) {
                    // Continues the install chain after the low-performance warning. A break
                    // inside a branch leaves the switch, so only one further dialog or the link
                    // open takes place.
                    SharedPreferencesUtil prefs = new SharedPreferencesUtil(getActivity());

                    // Show install dialog
                    if (!prefs.getBoolean("dialog_install", false)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_type", "dialog_install");
                        args.putString("dialog_content", currentAd.uniqid);

                        MooDialog.newInstance(this, args).show(getActivity()
                                .getSupportFragmentManager(), "install_dialog");
                        break;
                    }

                    if (InstallStepBackend.hasLanguage(currentAd.uniqid)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_type", "dialog_install_step");
                        args.putString("dialog_content", currentAd.uniqid);

                        MooDialog.newInstance(this, args).show(getActivity()
                                .getSupportFragmentManager(), "install_step_dialog");
                        break;
                    }

                    torvito.common.Ad.openAdLink(getActivity(), currentAd, currentAd.tracking_link, true);
                }
                break;
            case "dialog_third_party":
                handleOfferAction(pendingOfferAction);
                break;
            case "dialog_gigs":
                // Opens the task only when both parts are set. openGigsTask then clears them.
                if (gigsLink != null && gigsId != null) {
                    openGigsTask(gigsLink, gigsId);
                }
                break;
            case "dialog_skip_ad":
                if (skipAd != null) {
                    startTrackingService();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first argument becomes "tid=" on the task URL. The id extra is the first argument parsed
     * as an int when the second equals the current uid, and 0 otherwise. A non-numeric first
     * argument would throw NumberFormatException.
     */
    private void openGigsTask(String gigsTaskId, String gigsUserId) {
        Intent intent = new Intent(getContext(), GigsActivity.class);
        intent.putExtra("gigs_link", Link.taskUrl + "tid=" + gigsTaskId);
        intent.putExtra("gigs_id", gigsUserId.equals(ProfileBackend.getUid()) ?
                Integer.parseInt(gigsTaskId) : 0);
        startActivity(intent);
        // Cleared so that a later "dialog_gigs" confirmation does not reopen the same task.
        gigsLink = null;
        gigsId = null;
    }

    /**
     * Requires skipAd to be set, as done in onSkipAd. It shows the tile's indicator, queues the
     * skip post, and starts HeadRequestService with the ad's tracking link.
     */
    private void startTrackingService() {
        if (pendingOfferTall != null) {
            pendingOfferTall.setLoadingVisible(true);
        }

        worker.replaceTask("installed_backend.get_item", null, this);

        Intent intent = new Intent(getContext(), HeadRequestService.class);
        intent.putExtra("tracking_url", skipAd.tracking_link);
        getContext().startService(intent);
    }

    /**
     * The action is the partner tile's type (OfferAdapter): 2 opens the Peanut Labs wall, 3 the
     * AdscendMedia offer wall and 5 the Pollfish survey. All three need the uid set by
     * refreshContent and do nothing before it. Any other value opens the stored affiliate's
     * click URL.
     */
    private void handleOfferAction(int action) {
        if (action == 2) {
            if (uid != null) {
                torvito.common.Ad.openPeanutLabs(getActivity(), uid);
            }
        } else if (action == 3) {
            if (uid != null) {
                torvito.common.Ad.openOffers(getActivity(), uid);
            }
        } else if (action == 5) {
            if (uid != null) {
                torvito.common.Ad.showPollfish(getActivity(), uid);
            }
        } else {
            if (affiliate != null) {
                Utils.openInBrowser(getContext(), affiliate.click_url);
            }
        }
        // Reset after every call, so a stale partner type cannot carry over to a later affiliate
        // confirmation.
        pendingOfferAction = 0;
    }

    @Override
    public void onDismissed() {
    }

    // endregion

    public static ProfileOfferTabFragment newInstance(Bundle bundle) {
        ProfileOfferTabFragment fragment = new ProfileOfferTabFragment();
        // A null argument is replaced by an empty Bundle, so getArguments() is never null for
        // fragments built here.
        fragment.setArguments(bundle == null ? new Bundle() : bundle);
        return fragment;
    }

    private void openGigsFilter(String url) {
        Intent intent = new Intent(getContext(), GigsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // URLs containing "tasks/" are passed as a filter link. Any other value, including null,
        // goes as "other_url".
        if (url != null && url.contains("tasks/")) {
            intent.putExtra("filter_link", url);
        } else {
            intent.putExtra("other_url", url);
        }
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Marks the fragment paused once its state is saved. Dialog and timer code then skip
        // showing fragments, since a transaction after state saving would fail.
        paused = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            MoPub.onCreate(getActivity());
        }
    }

    /**
     * Needs onCreateView to have run (adapter) and onActivityCreated to have run (worker). It
     * resets the load counter, reloads the cached notice and profile, and queues each enabled
     * content load.
     */
    public void refreshContent(final FragmentActivity activity) {
        if (adapter == null) {
            return;
        }

        pendingLoads = 0;

        noticeResponse = NoticeBackend.loadCachedUpdate();
        profileResponse = ProfileBackend.loadProfile();

        swipeRefresh.setRefreshing(true);
        if (noticeResponse != null) {
            // There is no content enabled, show the empty message
            if (!noticeResponse.gig.enable && !noticeResponse.daily_gem.enable &&
                !noticeResponse.video.enable && !noticeResponse.code.enable &&
                !noticeResponse.trialpay.enable && !noticeResponse.peanutlab.enable &&
                !noticeResponse.pollfish.enable && !noticeResponse.adscendmedia.enable) {
                retryButton.setVisibility(View.GONE);
                errorLabel.setText(R.string.offer_tab_empty);
                errorView.setVisibility(View.VISIBLE);
                finishLoading();
                return;
            }

            if (noticeResponse.torvito.enable) {
                pendingLoads++;
                worker.executeTask("ad_backend.get_offers", null, this);
            }

            if (noticeResponse.gig.enable) {
                // Two gig tasks are queued, so the counter goes up by 2.
                pendingLoads += 2;
                worker.executeTask("gigs_backend.get_tasks", null, this);
                worker.executeTask("gigs_backend.get_featured_tasks", null, this);
            }

            // The cached profile is applied to the adapter right away, counted as one load and
            // finished immediately.
            if (profileResponse != null && adapter != null) {
                pendingLoads++;
                adapter.updateItems(adsResponse, profileResponse, noticeResponse);
                finishLoading();
            }

            if (profileResponse != null && profileResponse.profile != null) {
                // The uid is stored as text for the partner walls in handleOfferAction. It stays
                // unset until a cached profile exists.
                uid = String.valueOf(profileResponse.profile.uid);
            }
        }

        // Affiliates are fetched on every refresh that gets past the empty-content check,
        // including when no notice is cached.
        worker.executeTask("ad_backend.get_affiliates", null, this);

        if (prefs == null) {
            prefs = new SharedPreferencesUtil(activity);
        }

        // The registration flag is used once: it is cleared, and a silent gem claim runs.
        if (prefs.getBoolean("loginActivity.registered", false)) {
            prefs.putBoolean("loginActivity.registered", false);
            silentClaim = true;
            claimGem();
        }
    }

    /**
     * Public entry that queues the gem claim. Its result is handled in the
     * "profile_backend.update_gem" case of onTaskCompleted.
     */
    public void claimGem() {
        worker.executeTask("profile_backend.update_gem", null, this);
    }

    private void showThirdPartyDialog(String title, String message, final String url) {
        // When the user has opted to skip this dialog, the URL is opened directly.
        if (prefs != null && prefs.getBoolean("no_moocash_app_skip", false)) {
            Utils.openUrl(url);
            return;
        }

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.checkbox, null);
        final CheckBox check = (CheckBox) layout.findViewById(R.id.skip);

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setCancelable(false)
                .setView(layout)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.get, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openUrl(url);
                        // The checkbox choice is saved only when "get" is pressed. Cancelling
                        // saves nothing, so the dialog appears again next time.
                        prefs.putBoolean("no_moocash_app_skip", check.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        alertDialog.show();
    }
}
