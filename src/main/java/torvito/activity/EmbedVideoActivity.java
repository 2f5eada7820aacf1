/*
 * Plays one embedded video in landscape with a custom control overlay, driven by background tasks.
 * onCreate starts either a normal fetch or, when the cached notice sets is_police, a fetch of a
 * list of police videos. CustomVideoUIController is built only in onPlayerReady, and whichever of
 * the fetch result and player readiness comes second hands the response to it. Reward, skip and
 * error callbacks start verify, skip or report tasks, whose results refresh the controller and
 * send a local broadcast. Picture-in-picture state decides whether stopping finishes and later
 * recreates the activity, and whether finish opens ProfileActivity.
 */
package torvito.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.CustomVideoUIController;
import torvito.core.BackgroundWorker;
import torvito.core.Result;

import com.moo.booster.thor.R;
import com.video.player.VideoControllerHost;
import com.video.player.VideoPlayerView;
import com.video.player.listeners.VideoEventListener;

import java.util.ArrayList;
import java.util.Arrays;

public class EmbedVideoActivity extends AppCompatActivity implements VideoEventListener, CustomVideoUIController.Listener, BackgroundWorker.Callbacks {
    private VideoPlayerView playerView;
    private View uiView;
    private CustomVideoUIController uiController;
    private BackgroundWorker backgroundWorker;
    private boolean inPictureInPicture;
    private GigsBackend gigsBackend;
    /**
     * Police-mode responses still to show. Items are taken from the end, so they play in reverse
     * array order.
     */
    private ArrayList<YoutubeGigsResponse> pendingResponses;
    /**
     * Set when leaving picture-in-picture. finish then clears the task and opens ProfileActivity
     * instead of simply closing.
     */
    private boolean returnToProfile = false;
    private YoutubeGigsResponse currentResponse;
    private NoticeResponse notice;

    /**
     * Fixed in onCreate from the cached notice. It selects which fetch runs and how rewards are
     * handled.
     */
    private boolean isPolice;

    private AlertDialog dialog;

    /**
     * When present, finish passes it to ProfileActivity with page set to gigs.
     */
    private String otherUrl;

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean resumed;

    /**
     * Set by onStop when stopped in picture-in-picture. The next onResume then recreates the
     * activity.
     */
    private boolean recreateOnResume;

    /**
     * Fallback for every failed task. It shows one non-cancelable dialog at a time, and its button
     * finishes the activity.
     */
    @Override
    public void onLoadFailed() {
        if (!isFinishing()) {
            Dialog dialog = this.dialog;
            if (dialog == null || (!dialog.isShowing() && !isFinishing())) {
                this.dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setCancelable(false).setMessage(R.string.no_video_retry).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_embed_video);
        this.playerView = (VideoPlayerView) findViewById(R.id.player);
        getLifecycle().addObserver(this.playerView);
        this.uiView = this.playerView.inflateCustomUi(R.layout.custom_video_ui);
        this.backgroundWorker = new BackgroundWorker(this);
        this.gigsBackend = (GigsBackend) this.backgroundWorker.getObject("gigs_backend.youtube");
        if (this.gigsBackend == null) {
            this.gigsBackend = new GigsBackend(this);
            this.backgroundWorker.putObject("gigs_backend.youtube", this.gigsBackend);
        }
        this.notice = NoticeBackend.loadCachedUpdate();
        // A missing cached notice counts as not police.
        this.isPolice = this.notice != null && this.notice.is_police;
        if (!this.isPolice) {
            this.backgroundWorker.executeTask("youtube_task_init", null, this);
        } else {
            this.backgroundWorker.executeTask("youtube_task_get_police", null, this);
        }
        // The fetch above may finish before or after the player is ready. onTaskCompleted and
        // onPlayerReady each handle both orders.
        this.playerView.initialize(this, true);
        this.otherUrl = getIntent().getStringExtra("other_url");
    }

    @Override
    public void onVideoError(String tid, String sid) {
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        bundle.putString("sid", sid);
        this.backgroundWorker.executeTask("youtube_task_report", bundle, this);
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));

        switch (taskName) {
            case "youtube_task_init":
                return this.gigsBackend.getYoutube(bundle);
            case "youtube_task_verify":
                return this.gigsBackend.verifyYoutube(bundle);
            case "youtube_task_get_police":
                return this.gigsBackend.getPoliceVideo();
            case "youtube_task_report":
                return this.gigsBackend.reportYoutube(bundle);
            case "GigsBackend.skipVideo":
                return this.gigsBackend.skipVideo(bundle);
            default:
                return null;
        }
    }

    @Override
    public void finish() {
        // Before Lollipop, or when not returning to the profile, this is a plain finish. Otherwise
        // finishAndRemoveTask ends the whole task, and ProfileActivity is started with its parent
        // stack in a new, cleared task.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !this.returnToProfile) {
            super.finish();
        } else {
            finishAndRemoveTask();
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (this.otherUrl != null) {
                intent.putExtra("page", "gigs");
                intent.putExtra("other_url", this.otherUrl);
            }
            TaskStackBuilder create = TaskStackBuilder.create(this);
            create.addNextIntentWithParentStack(intent);
            create.startActivities();
        }
        // Turns off the exit animation and asks for portrait again.
        overridePendingTransition(0, 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomVideoUIController customVideoUIController = this.uiController;
        if (customVideoUIController != null) {
            customVideoUIController.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CustomVideoUIController customVideoUIController = this.uiController;
        if (customVideoUIController != null) {
            customVideoUIController.onPause();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        // The update waits 300 ms on a Handler. Leaving picture-in-picture sets returnToProfile,
        // so a later finish opens ProfileActivity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The controller may not exist yet, since it is only made in onPlayerReady.
                if (EmbedVideoActivity.this.uiController != null) {
                    EmbedVideoActivity.this.uiController.setCompactMode(isInPictureInPictureMode);
                }
                if (!isInPictureInPictureMode) {
                    EmbedVideoActivity.this.returnToProfile = true;
                }
                EmbedVideoActivity.this.inPictureInPicture = isInPictureInPictureMode;
            }
        }, 300L);
    }

    @Override
    @TargetApi(24)
    public void onPipRequested() {
        enterPictureInPictureMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a stop in picture-in-picture, the activity is recreated instead of resuming the
        // controller, and the rest of the method is skipped.
        if (this.recreateOnResume) {
            recreate();
            this.recreateOnResume = false;
            return;
        }
        CustomVideoUIController customVideoUIController = this.uiController;
        if (customVideoUIController != null) {
            customVideoUIController.onResume();
        }
        this.resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.resumed = false;
        // Stopping while in picture-in-picture finishes the activity without animation and marks
        // it for recreation if it resumes.
        if (this.inPictureInPicture) {
            finish();
            overridePendingTransition(0, 0);
            this.recreateOnResume = true;
        }
    }

    @Override
    public void onPlayerReady(@NonNull VideoControllerHost videoControllerHost, String videoId) {
        // Builds the controller only once. The notice's passive_video_interval is scaled by 1000,
        // so 30 becomes 30000, and 0 is used when there is no notice.
        if (this.uiController == null) {
            NoticeResponse noticeResponse = this.notice;
            CustomVideoUIController customVideoUIController = new CustomVideoUIController(this, this, this.uiView, videoControllerHost, this.playerView, noticeResponse != null ? noticeResponse.video.passive_video_interval * 1000 : 0, this.isPolice);
            this.uiController = customVideoUIController;
            videoControllerHost.addListener(customVideoUIController);
            // A normal response comes first. Otherwise the last pending police response is removed
            // and shown.
            if (this.currentResponse != null) {
                customVideoUIController.loadVideoInfo(this.currentResponse);
            } else if (this.pendingResponses != null && this.pendingResponses.size() > 0) {
                customVideoUIController.loadVideoInfo(this.pendingResponses.remove(this.pendingResponses.size() - 1));
            }
        }
    }

    @Override
    public void onTaskCompleted(String taskName, Result result) {
        // Each success returns early. Every failure, and any task name not listed, falls through
        // to onLoadFailed.
        switch (taskName) {
            case "youtube_task_init":
                if (result.isSuccess()) {
                    this.currentResponse = (YoutubeGigsResponse) result.getPayload();
                    // If the player is not ready yet, onPlayerReady loads this response.
                    if (this.uiController != null) {
                        this.uiController.loadVideoInfo(this.currentResponse);
                    }
                    return;
                }
                break;
            case "youtube_task_verify":
            // Verify, report and skip results replace the current response, refresh the controller
            // and broadcast gigs_force_refresh_receiver through LocalBroadcastManager.
            case "youtube_task_report":
            case "GigsBackend.skipVideo":
                if (result.isSuccess()) {
                    this.currentResponse = (YoutubeGigsResponse) result.getPayload();
                    this.uiController.onResponseLoaded(this.currentResponse);
                    Intent intent = new Intent("gigs_force_refresh_receiver");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
                break;
            case "youtube_task_get_police":
                if (result.isSuccess()) {
                    YoutubeGigsResponse[] youtubeGigsResponseArr = (YoutubeGigsResponse[]) result.getPayload();
                    // An empty police list returns without calling onLoadFailed, so no video is
                    // loaded.
                    if (youtubeGigsResponseArr.length > 0) {
                        this.pendingResponses = new ArrayList<>(Arrays.asList(youtubeGigsResponseArr));
                        CustomVideoUIController customVideoUIController = this.uiController;
                        ArrayList<YoutubeGigsResponse> arrayList = this.pendingResponses;
                        // If the player is not ready yet, onPlayerReady loads the last one.
                        if (customVideoUIController != null) {
                            customVideoUIController.loadVideoInfo(arrayList.get(arrayList.size() - 1));
                            arrayList.remove(arrayList.size() - 1);
                        }
                    }
                    return;
                }
                break;
        }
        onLoadFailed();
    }

    @Override
    public void onRewardClaimed(String tid, int ts) {
        if (!this.isPolice) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", tid);
            bundle.putInt("ts", ts);
            this.backgroundWorker.executeTask("youtube_task_verify", bundle, this);
        } else if (this.pendingResponses.size() > 0) {
            CustomVideoUIController customVideoUIController = this.uiController;
            ArrayList<YoutubeGigsResponse> arrayList = this.pendingResponses;
            customVideoUIController.onResponseLoaded(arrayList.get(arrayList.size() - 1));
            arrayList.remove(arrayList.size() - 1);
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onSkipConfirmed(String tid) {
        // Skipping goes to the backend only when a notice exists and is not police. With no cached
        // notice, this fails the same way as police mode.
        if (this.notice != null && !this.notice.is_police) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", tid);
            this.backgroundWorker.executeTask("GigsBackend.skipVideo", bundle, this);
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onStopRequested() {
        // Ignored while already finishing, so finish and its possible ProfileActivity launch do
        // not run twice.
        if (!isFinishing()) {
            finish();
        }
    }
}
