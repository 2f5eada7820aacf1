// Stand-in for Facebook Audience Network's NativeAd (an ad service, not had here).
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
