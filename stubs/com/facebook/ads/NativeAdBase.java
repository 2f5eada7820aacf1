// Stand-in for Facebook Audience Network's NativeAdBase (an ad service, not had here): loaded only when
// NativeAdsManager.fillNextLoad gave it an advertiser name.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    private final String placementId;
    private String advertiserName;
    private boolean destroyed;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    void fill(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public String getId() {
        return placementId;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public boolean isAdLoaded() {
        return advertiserName != null && !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
