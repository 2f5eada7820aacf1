// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in): a load ends in
// onRewardedVideoLoadFailure with NO_FILL, on the main thread, unless a test's fillNextLoad has the next
// load fill one rewarded video, which showRewardedVideo then plays to its end (started, completed, closed).
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;

public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static boolean fillNext;
    private static boolean loaded;

    /** The ad network's side, called by a test: the next load fills one rewarded video. */
    public static void fillNextLoad() {
        fillNext = true;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fillNext;
            fillNext = false;
            if (listener != null && loaded) {
                listener.onRewardedVideoLoadSuccess(adUnitId);
            } else if (listener != null) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded;
    }

    public static void showRewardedVideo(final String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean played = loaded;
            loaded = false;
            if (listener != null && played) {
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("coins", 1));
                listener.onRewardedVideoClosed(adUnitId);
            } else if (listener != null) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            }
        });
    }
}
