// Stand-in for the Pollfish SDK (survey ad network; replaced here by a stand-in that has no survey):
// initWith reports that no survey is available, on the main thread.
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

public class PollFish {
    private static ParamsBuilder current;

    public static class ParamsBuilder {
        private final String apiKey;
        private String requestUUID;
        private boolean releaseMode;
        private boolean rewardMode;
        private boolean customMode;
        private PollfishSurveyNotAvailableListener notAvailableListener;
        private PollfishOpenedListener openedListener;

        public ParamsBuilder(String apiKey) {
            this.apiKey = apiKey;
        }

        public ParamsBuilder requestUUID(String requestUUID) {
            this.requestUUID = requestUUID;
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public ParamsBuilder rewardMode(boolean rewardMode) {
            this.rewardMode = rewardMode;
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            this.customMode = customMode;
            return this;
        }

        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            this.notAvailableListener = listener;
            return this;
        }

        public ParamsBuilder pollfishOpenedListener(PollfishOpenedListener listener) {
            this.openedListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }

    public static void initWith(Activity activity, final ParamsBuilder params) {
        current = params;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (params.notAvailableListener != null) {
                params.notAvailableListener.onPollfishSurveyNotAvailable();
            }
        });
    }

    /**
     * There is never a survey to show.
     */
    public static void show() {
    }
}
