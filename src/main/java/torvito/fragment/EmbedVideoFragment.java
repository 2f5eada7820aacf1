package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.CustomVideoUIController;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Result;

import com.moo.booster.thor.R;
import com.video.player.VideoControllerHost;
import com.video.player.VideoPlayerView;
import com.video.player.listeners.VideoEventListener;

import java.util.ArrayList;

/**
 * One video page inside EmbedDoubleVideoActivity. It requests, verifies, reports and skips videos
 * through GigsBackend, and keeps the activity's excluded-gid list in step so two pages do not show
 * the same video.
 */
public class EmbedVideoFragment extends Fragment implements BackgroundWorker.Callbacks, VideoEventListener,
                                    CustomVideoUIController.Listener {
    private VideoPlayerView videoPlayerView;
    private CustomVideoUIController uiController;
    private EmbedVideoInterface listener;
    private View customUiView;
    private GigsBackend gigsBackend;
    private BackgroundWorker backgroundWorker;
    private YoutubeGigsResponse gigsResponse;
    private int page;

    /**
     * onCreate appends the page number so each page's tasks get distinct names; for example, page
     * 1 runs "video_task_init1".
     */
    private String initTask = "video_task_init", sameInitTask = "video_task_same_init",
            verifyTask = "video_task_verify", reportTask = "video_task_report",
            skipTask = "video_task_skip";
    private String backendKey = "gigs_backend.video";
    private NoticeResponse noticeResponse;

    public static EmbedVideoFragment newInstance(Bundle options) {
        if (options == null)
            options = new Bundle();
        EmbedVideoFragment result = new EmbedVideoFragment();
        result.setArguments(options);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() != null) {
            backgroundWorker = new BackgroundWorker(getActivity());
            // This uses the same cache key as CustomEmbedWebViewFragment, so both share one
            // GigsBackend.
            gigsBackend = (GigsBackend) backgroundWorker.getObject(backendKey);
            if(gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                backgroundWorker.putObject(backendKey, gigsBackend);
            }
            noticeResponse = NoticeBackend.loadCachedUpdate();
            Bundle options = getArguments();
            String videoResponse = null;
            if (options != null) {
                videoResponse = getArguments().getString("video_response", null);
                // getInt gives 0 when "page" is absent.
                page = getArguments().getInt("page");
                initTask += page;
                verifyTask += page;
                reportTask += page;
                skipTask += page;
                sameInitTask += page;
            }
            if(videoResponse != null) {
                gigsResponse = App.getGson().fromJson(getArguments().getString("video_response"), YoutubeGigsResponse.class);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_embed_video, container, false);
        videoPlayerView = (VideoPlayerView) root.findViewById(R.id.player);
        customUiView = videoPlayerView.inflateCustomUi(R.layout.custom_video_ui);
        videoPlayerView.initialize(this, true);
        if(getActivity() != null){
            ((EmbedDoubleVideoActivity) getActivity()).bindPlayerLifecycle(videoPlayerView);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiController != null) {
            uiController.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiController != null)
            uiController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().clearFocus();
        }
        if (uiController != null)
            uiController.onResume();
    }

    public void setListener(EmbedVideoInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayerReady(@NonNull VideoControllerHost host, String videoId) {
        // The controller is built only once, even if the player reports ready again. The interval
        // arrives in seconds and is passed on in milliseconds, so 30 becomes 30000. Without a
        // cached notice the interval is 0 and is_police is false.
        if(uiController == null) {
            uiController = new CustomVideoUIController(getActivity(), this, page, customUiView, host, videoPlayerView,
                    noticeResponse != null ? noticeResponse.video.passive_video_interval * 1000 : 0,
                    noticeResponse != null ? noticeResponse.is_police : false);
            host.addListener(uiController);
            uiController.loadVideoInfo(gigsResponse);
        }
    }

    @Override
    public void onPlayerClosed() {
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle data) {
        if(data == null) data = new Bundle();
        if(getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity) {
            // This copies the activity's list and removes this page's own gid, so the request
            // avoids videos shown on the other page without changing the activity's list. The list
            // is sent only when it is non-empty.
            ArrayList<String> videoExcludedGids = new ArrayList<>((((EmbedDoubleVideoActivity) getActivity())).getExcludedGids());
            if(videoExcludedGids.size() > 0) {
                videoExcludedGids.remove(gigsResponse.gid);
                data.putSerializable("exclude_gid", videoExcludedGids);
            }
        }
        if (getArguments() != null) {
            // These argument values are forwarded with every request.
            data.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
            data.putInt("video_category", getArguments().getInt("video_category", 0));
        }
        if (taskName.equals(initTask) || taskName.equals(sameInitTask)) {
            return gigsBackend.getYoutube(data);
        } else if (taskName.equals(verifyTask)) {
            return gigsBackend.verifyYoutube(data);
        } else if (taskName.equals(reportTask)) {
            return gigsBackend.reportYoutube(data);
        } else if (taskName.equals(skipTask)) {
            return gigsBackend.skipVideo(data);
        }
        return null;
    }

    @Override
    public void onTaskCompleted(String taskName, Result result) {
        if (taskName.equals(initTask)) {
            YoutubeGigsResponse response = (YoutubeGigsResponse) result.getPayload();
            gigsResponse = response;
            uiController.loadVideoInfo(response);
        } else if (taskName.equals(verifyTask) || taskName.equals(reportTask) || taskName.equals(skipTask) || taskName.equals(sameInitTask)) {
            if (result.isSuccess()) {
                String oldGid = gigsResponse.gid;
                YoutubeGigsResponse response = (YoutubeGigsResponse) result.getPayload();
                if (response != null && response.gid != null && getActivity() != null) {
                    // The new video is already excluded and differs from the one shown here. In
                    // that case, request again with sameInitTask and skip the rest, including the
                    // broadcast. Each such response triggers a further request.
                    if(getActivity() != null && ((EmbedDoubleVideoActivity) getActivity()).hasExcludedGid(response.gid) && !response.gid.equals(uiController.getGid())) {
                        backgroundWorker.executeTask(sameInitTask, null, this);
                        return;
                    } else {
                        gigsResponse = response;
                    }
                }
                // For report, skip and repeated init, the old gid is released and the new one is
                // excluded. Verify leaves the exclusion list as it is.
                if(taskName.equals(reportTask) || taskName.equals(skipTask) || taskName.equals(sameInitTask))
                    reportGid(oldGid);
                uiController.onResponseLoaded(response);
                // Listeners of "gigs_force_refresh_receiver" are notified after every successful
                // load.
                Intent intent = new Intent("gigs_force_refresh_receiver");
                if(getContext() != null) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            } else {
                onLoadFailed();
            }
        } else {
            onLoadFailed();
        }
    }

    public void setMuted(boolean value) {
        if (uiController != null) {
            uiController.setMuted(value);
        }
    }

    public void setControlsVisible(boolean value) {
        if (uiController != null) {
            uiController.setVolumeEnabled(value);
        }
    }

    public void reload() {
        if (uiController != null) {
            uiController.reloadVideo();
        }
    }

    public void reportGid(String gid) {
        if (getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity) {
            if(gid != null)
                ((EmbedDoubleVideoActivity) getActivity()).removeExcludedGid(gid);
            if(gigsResponse != null && gigsResponse.gid != null)
                ((EmbedDoubleVideoActivity) getActivity()).addExcludedGid(gigsResponse.gid);
        }
    }

    @Override
    public void onRewardClaimed(String tid, int ts) {
        // Verification runs only with a cached notice whose is_police is false. Otherwise the page
        // counts as failed and the listener is given this page number.
        if (noticeResponse != null && !noticeResponse.is_police){
            Bundle data = new Bundle();
            data.putString("tid", tid);
            data.putInt("ts", ts);
            backgroundWorker.executeTask(verifyTask, data, this);
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onVideoError(String tid, String sid) {
        Bundle data = new Bundle();
        data.putString("tid", tid);
        data.putString("sid", sid);
        backgroundWorker.executeTask(reportTask, data, this);
    }

    @Override
    public void onSkipConfirmed(String tid) {
        // This follows the same rule as onRewardClaimed.
        if (noticeResponse != null && !noticeResponse.is_police) {
            Bundle data = new Bundle();
            data.putString("tid", tid);
            backgroundWorker.executeTask(skipTask, data, this);
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onStopRequested() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onPipRequested() {
        // The controller offers picture-in-picture only in EmbedVideoActivity, so pages of the
        // double video never ask for it.
    }

    @Override
    public void onLoadFailed() {
        // The page is reported to the listener only while the activity is not finishing and a
        // listener is set.
        if (getActivity() != null && !getActivity().isFinishing() && listener != null) {
            listener.onPageChanged(page);
        }
    }

    public interface EmbedVideoInterface {
        void onPageChanged(int page);
    }
}
