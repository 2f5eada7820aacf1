// Stand-in for the Fyber SDK (ad network; replaced here by a stand-in): a request ends in onAdNotAvailable,
// on the main thread, unless a test's fillNextRequest has the next request get one rewarded video: the
// intent of the SDK's video screen (PLAY_VIDEO), which the app starts for a result that carries the
// viewer's ENGAGEMENT_STATUS (the test gives that result).
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.AdFormat;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoRequester {
    public static final String PLAY_VIDEO = "com.fyber.ads.PLAY_REWARDED_VIDEO";
    private static boolean fillNext;
    private final RequestCallback callback;
    private final Map<String, String> parameters = new HashMap<>();

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    /** The ad network's side, called by a test: the next request gets one rewarded video. */
    public static void fillNextRequest() {
        fillNext = true;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void request(Context context) {
        final boolean filled = fillNext;
        fillNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                Intent video = new Intent(PLAY_VIDEO);
                for (Map.Entry<String, String> e : parameters.entrySet()) {
                    video.putExtra(e.getKey(), e.getValue());
                }
                callback.onAdAvailable(video);
            } else {
                callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
            }
        });
    }
}
