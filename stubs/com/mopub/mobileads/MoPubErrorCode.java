// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_NO_FILL, VIDEO_NOT_AVAILABLE, VIDEO_PLAYBACK_ERROR, UNSPECIFIED
}
