// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
