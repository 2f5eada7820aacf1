// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.mopub.common;

public class SdkConfiguration {
    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
