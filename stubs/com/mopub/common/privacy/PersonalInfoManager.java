// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that fills only when a test asks).
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public void forceGdprApplies() {
    }
}
