// Stand-in for Facebook Audience Network's NativeAdsManager (an ad service, not had here): a load reports no fill,
// unless a test's fillNextLoad has the next load return one native ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    /** The advertiser name of the ad that the next load returns (a test's call), or null: no fill */
    private static String sNextFill;

    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private Listener listener;
    private int loadCount;
    private NativeAd loaded;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A test's call: the next load of any placement returns one native ad by this advertiser */
    public static synchronized void fillNextLoad(String advertiserName) {
        sNextFill = advertiserName;
    }

    /**
     * Answers on the main thread, as the SDK does: the ad that fillNextLoad set, else a no-fill error.
     */
    public void loadAds(NativeAdBase.MediaCacheFlag mediaCacheFlag) {
        loadCount++;
        final String fill;
        synchronized (NativeAdsManager.class) {
            fill = sNextFill;
            sNextFill = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && fill != null) {
                    loaded = new NativeAd(context, placementId);
                    loaded.fill(fill);
                    listener.onAdsLoaded();
                } else if (listener != null) {
                    listener.onAdError(new AdError(AdError.NO_FILL_ERROR_CODE,
                            "No fill for placement " + placementId + " (" + numAdsRequested + " requested)"));
                }
            }
        });
    }

    /** The loaded ad, once */
    public NativeAdBase nextNativeAd() {
        NativeAd ad = loaded;
        loaded = null;
        return ad;
    }

    public int getLoadCount() {
        return loadCount;
    }
}
