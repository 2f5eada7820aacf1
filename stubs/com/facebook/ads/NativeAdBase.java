// Stand-in for Facebook Audience Network's NativeAdBase (an ad service, not had here).
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    private final String placementId;
    private boolean destroyed;

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getId() {
        return placementId;
    }

    /**
     * The stand-in never fills an ad.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
