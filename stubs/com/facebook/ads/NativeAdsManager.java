// Stand-in for Facebook Audience Network's NativeAdsManager (an ad service, not had here): it loads no ad and reports no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final String placementId;
    private final int numAdsRequested;
    private Listener listener;
    private int loadCount;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Answers on the main thread, as the SDK does, with a no-fill error.
     */
    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        loadCount++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdError(new AdError(AdError.NO_FILL_ERROR_CODE,
                            "No fill for placement " + placementId + " (" + numAdsRequested + " requested)"));
                }
            }
        });
    }

    public NativeAdBase nextNativeAd() {
        return null;
    }

    public int getLoadCount() {
        return loadCount;
    }
}
