// Stand-in for MoPub's AdColony adapter (ad network; replaced here by a stand-in that fills only when a test asks):
// the app only names its class among the mediated networks.
package com.mopub.mobileads;

public class AdColonyRewardedVideo {
}
