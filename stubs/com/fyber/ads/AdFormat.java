// Stand-in for the Fyber SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL, REWARDED_VIDEO, INTERSTITIAL, BANNER
}
