/*
 * Shows two embedded video fragments side by side in landscape, each filled by a background fetch.
 * onCreate starts "video_task_init". If the activity is resumed and the response succeeds, the
 * result becomes a fragment tagged embed_video_1, and that result starts "video_task_init_2" for
 * embed_video_2; pageIndex numbers the pages. Each fetch sends the gids already received under
 * exclude_gid. A result that arrives while paused sets pendingInit, so onResume can rerun the
 * first fetch. The fragments call back through EmbedVideoInterface to mute, unmute, reload or
 * remove videos, and activeIndex records which one has sound.
 */
package torvito.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.fragment.EmbedVideoFragment;
import torvito.util.Utils;

import com.moo.booster.thor.R;
import com.video.player.VideoPlayerView;

import java.util.ArrayList;
import java.util.Iterator;

public class EmbedDoubleVideoActivity extends AppCompatActivity implements BackgroundWorker.Callbacks, EmbedVideoFragment.EmbedVideoInterface {
    private BackgroundWorker backgroundWorker;
    /**
     * Tag suffix for the next fragment. It starts at 1 and rises after each fragment is added, so
     * it is 3 once both videos exist.
     */
    int pageIndex = 1;
    private ArrayList<String> excludedGids;
    private GigsBackend gigsBackend;
    /**
     * Number (1 or 2) of the fragment whose sound is on. 0 means none, which isVideoActive reports
     * as false.
     */
    private int activeIndex=0;
    private YoutubeGigsResponse response;

    /**
     * While true, switchVideo does not reload the other video. focusVideo sets it.
     */
    private boolean reloadSuppressed = false;
    /**
     * Makes the throttle check, the timestamp update and the fragment removal in onPageChanged one
     * step.
     */
    private final Object fetchLock = new Object();
    public void setReloadSuppressed(boolean flag){
        reloadSuppressed = flag;
    }
    private NoticeBackend noticeBackend;
    private boolean cooldown;
    private LinearLayout rootLayout;

    private boolean resumed;
    /**
     * Set when a fetch result lands while paused, so that onResume can start the first fetch
     * again.
     */
    private boolean pendingInit;

    /**
     * Kept so that showRetryDialog does not open a second dialog while one is still showing.
     */
    private AlertDialog retryDialog;

    private void setVersionText() {
        ((TextView) findViewById(R.id.version)).setText(Utils.getVersionNameAndCode());
    }

    /**
     * Builds a non-cancelable dialog whose only button finishes the activity. Nothing is shown
     * once the activity is finishing, or while an earlier dialog is still up.
     */
    public void showRetryDialog() {
        if (!isFinishing()) {
            Dialog dialog = this.retryDialog;
            if (dialog == null || (!dialog.isShowing() && !isFinishing())) {
                this.retryDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog)).setCancelable(false).setMessage(R.string.no_video_retry).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EmbedDoubleVideoActivity.this.finish();
                    }
                }).show();
            }
        }
    }

    /**
     * Needs onCreate to have run, because excludedGids is only created there. A null gid is
     * ignored.
     */
    public void addExcludedGid(String gid) {
        if (gid != null) {
            this.excludedGids.add(gid);
        }
    }

    public boolean hasExcludedGid(String gid){
        ArrayList<String> list = getExcludedGids();
        return list.size() > 0 && list.contains(gid);
    }

    public void removeExcludedGid(String gid){
        if (gid != null) {
            this.excludedGids.remove(gid);
        }
        getExcludedGids();
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        int taskIndex = -1;
        switch (taskName) {
            case "video_task_init":
                taskIndex = 0;
                break;
            case "video_task_init_2":
                taskIndex = 1;
                break;
        }
        if (taskIndex == 0 || taskIndex == 1) {
            // The list is put only when it is non-empty, so the first fetch carries no exclude_gid
            // key.
            if (this.excludedGids != null && this.excludedGids.size() > 0) {
                bundle.putSerializable("exclude_gid", this.excludedGids);
            }
            // The featured flag and the category come from the launching intent, defaulting to
            // false and 0.
            bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
            bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));
            return this.gigsBackend.getYoutube(bundle);
        }
        return null;
    }

    @Override
    public void finish() {
        // Asks for portrait again while closing, undoing the landscape request made in onCreate.
        super.finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void focusVideo(int i){
        // Blocks the reload in a later switchVideo, so the other video keeps playing.
        reloadSuppressed = true;
        for (int index = 1; index <= 2; index++) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + index);
            if (fragment != null && (fragment instanceof EmbedVideoFragment)) {
                if (index != i) {
                    if (this.activeIndex > 0) {
                        this.activeIndex = index;
                        ((EmbedVideoFragment) fragment).setMuted(false);
                    }
                } else {
                    ((EmbedVideoFragment) fragment).setControlsVisible(false);
                }
            }
        }
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Acts only when i is the active video. It mutes every existing fragment, then gives sound to
     * the other one. Example: with activeIndex 1 and both fragments present, unfocusVideo(1) mutes
     * 1 and 2, unmutes 2 and sets activeIndex to 2. If the other fragment is absent, other stays 0
     * and activeIndex is unchanged, so everything ends muted.
     */
    public void unfocusVideo(int i){
        if (i == this.activeIndex) {
            int other = 0;
            for (int index = 1; index <= 2; index++) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + index);
                if (fragment != null && (fragment instanceof EmbedVideoFragment)) {
                    ((EmbedVideoFragment) fragment).setMuted(true);
                    if (i != index) {
                        other = index;
                    }
                }
            }
            if (other > 0) {
                Fragment otherFragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + other);
                if (otherFragment != null && (otherFragment instanceof EmbedVideoFragment)) {
                    ((EmbedVideoFragment) otherFragment).setMuted(false);
                }
                this.activeIndex = other;
            }
        }
    }

    // Mutes every video, unmutes the chosen one and, when it changed, reloads the other.
    public void switchVideo(int i){
        Fragment fragment;
        int target = 0;
        int other = 1;
        int count = 0;

        for (int index = 1; index <= 2; index++) {
            fragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + index);
            if (fragment != null && (fragment instanceof EmbedVideoFragment)) {
                ((EmbedVideoFragment) fragment).setMuted(true);
                // Example: with activeIndex 1, switchVideo(2) gives target 2, unmutes 2 and
                // reloads 1. With activeIndex 1, switchVideo(1) skips index 1 and picks 2, so
                // asking for the active video moves sound to the other one.
                if (i != this.activeIndex) {
                    target = i;
                } else if (i != index) {
                    target = index;
                }
                count++;
            }
        }

        if (target != this.activeIndex) {
            fragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + target);
            if (fragment != null && (fragment instanceof EmbedVideoFragment)) {
                ((EmbedVideoFragment) fragment).setMuted(false);
            }
            // Picks the number that is not target. With target 0 the loop ends with other set to
            // 2, but the target check below then blocks the reload.
            for (int index = 1; index <= 2; index++) {
                if (index != target) {
                    other = index;
                }
            }
            // Reloads only when a target was chosen, both fragments exist and focusVideo has not
            // suppressed reloads.
            if (target > 0 && count == 2 && !this.reloadSuppressed) {
                Fragment otherFragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + other);
                if (otherFragment != null && (otherFragment instanceof EmbedVideoFragment)) {
                    ((EmbedVideoFragment) otherFragment).reload();
                }
            }
        }
        // Stored even when unchanged. It is 0 when no fragment exists, which leaves every video
        // muted.
        this.activeIndex = target;
    }

    /**
     * Returns the live list when it has entries, and otherwise a new empty list, so changes made
     * to an empty result do not reach the activity.
     */
    public ArrayList<String> getExcludedGids() {
        if (this.excludedGids.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> it = this.excludedGids.iterator();
            while (it.hasNext()) {
                String next = it.next();
                builder.append(next);
                builder.append(",");
            }
            return this.excludedGids;
        }
        return new ArrayList<>();
    }

    public boolean isCooldown() {
        return this.cooldown;
    }

    /**
     * Posts to a Handler on the calling thread's looper. Calls made during the two-second window
     * are ignored rather than extending it.
     */
    public void startCooldown(){
        if (!this.cooldown) {
            this.cooldown = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EmbedDoubleVideoActivity.this.cooldown = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Analytics.trackScreen(this, "EmbedDoubleVideoActivity");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_embed_video_2);
        this.rootLayout = (LinearLayout) findViewById(R.id.embed_video_root);
        this.backgroundWorker = new BackgroundWorker(this);
        NoticeBackend.loadCachedUpdate();
        if (this.noticeBackend == null) {
            this.noticeBackend = new NoticeBackend();
            this.backgroundWorker.putObject("obj_notice_api", this.noticeBackend);
        }
        // A backend already held in the worker's object store is reused. Otherwise a new one is
        // created and stored under the same key.
        this.gigsBackend = (GigsBackend) this.backgroundWorker.getObject("gigs_backend.video");
        if (this.gigsBackend == null) {
            this.gigsBackend = new GigsBackend(this);
            this.backgroundWorker.putObject("gigs_backend.video", this.gigsBackend);
        }
        // Created before executeTask, because executeTaskInBackground reads it on the worker.
        this.excludedGids = new ArrayList<>();
        this.backgroundWorker.executeTask("video_task_init", null, this);
        setVersionText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // Retries only while no page has been added yet. A missed second fetch is not restarted
        // here.
        if (this.pageIndex == 1 && this.pendingInit) {
            this.backgroundWorker.executeTask("video_task_init", null, this);
            this.pendingInit = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    public boolean isVideoActive() {
        Logger.logUrl("mUnmuteVideoPlayer:" + this.activeIndex);
        return this.activeIndex > 0;
    }

    @Override
    public void onTaskCompleted(String taskName, Result result) {
        int taskIndex = -1;
        switch (taskName) {
            case "video_task_init":
                taskIndex = 0;
                break;
            case "video_task_init_2":
                taskIndex = 1;
                break;
        }
        if (taskIndex == 0 || taskIndex == 1) {
            // A result is used only while resumed. A successful payload is cast to
            // YoutubeGigsResponse.
            if (result.isSuccess() && this.resumed) {
                this.response = (YoutubeGigsResponse) result.getPayload();
                if (this.response.success) {
                    // The response JSON and the page number go into the intent extras, which
                    // become the new fragment's arguments.
                    getIntent().putExtra("video_response", App.getGson().toJson(this.response));
                    getIntent().putExtra("page", this.pageIndex);
                    addExcludedGid(this.response.gid);
                    EmbedVideoFragment newInstance = EmbedVideoFragment.newInstance(getIntent().getExtras());
                    newInstance.setListener(this);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Every other method finds this fragment again through the tag
                    // embed_video_<page>.
                    transaction.add(R.id.embed_video_root, newInstance, "embed_video_" + this.pageIndex);
                    transaction.commit();
                    // Only page 1 starts the second fetch, so this chain adds at most two
                    // fragments.
                    if (this.pageIndex < 2) {
                        this.backgroundWorker.executeTask("video_task_init_2", null, this);
                    }
                    this.pageIndex++;
                    return;
                }
            } else if (!this.resumed) {
                // Any result that arrives while paused, successful or not, ends here.
                this.pendingInit = true;
                return;
            }
            // This is reached on a failed result or an unsuccessful response. Only the first
            // task shows the dialog. A failed second fetch leaves a single
            // video.
            if (taskName.equalsIgnoreCase("video_task_init")) {
                showRetryDialog();
            }
        }
    }

    @Override
    public void onPageChanged(final int page) {
        synchronized (fetchLock) {
            // Calls closer than a second apart are retried later.
            if (SystemClock.elapsedRealtime() - lastSwitchTime < 1000) {
                // The retry is posted to the current looper and reruns the whole method after 500
                // ms, where it may be delayed again.
                new Handler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                  onPageChanged(page);
                                              }
                                          }, 500);
                return;
            }
            lastSwitchTime = SystemClock.elapsedRealtime();
            Fragment selected = null;
            int count = 0;
            // Counts the existing fragments and picks the one tagged with page.
            for (int i = 1; i <= 2; i++) {
                final Fragment f = getSupportFragmentManager().findFragmentByTag("embed_video_" + i);
                if (f != null && f instanceof EmbedVideoFragment) {
                    if (i == page) {
                        selected = f;
                    }
                    count = count + 1;
                }
            }
            FragmentTransaction transaction;
            // The page's fragment is removed only while both exist. With one left, the retry
            // dialog appears instead. commitAllowingStateLoss lets the removal run even after the
            // state has been saved.
            if (count == 2 && selected != null) {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(selected);
                transaction.commitAllowingStateLoss();
            } else {
                showRetryDialog();
            }
        }

    }

    /**
     * elapsedRealtime of the last accepted onPageChanged call. Starting at 0 lets the first call
     * through.
     */
    private long lastSwitchTime = 0;

    /**
     * Forwards gid to fragment i, and does nothing when that fragment is missing.
     */
    public void updateFragment(int i, String gid) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("embed_video_" + i);
        if (fragment != null && (fragment instanceof EmbedVideoFragment)) {
            ((EmbedVideoFragment) fragment).reportGid(gid);
        }
    }

    public void bindPlayerLifecycle(VideoPlayerView videoPlayerView) {
        // The player becomes an observer of this activity's lifecycle rather than of its
        // fragment's.
        getLifecycle().addObserver(videoPlayerView);
    }
}
