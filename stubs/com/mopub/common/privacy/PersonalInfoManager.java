// Stand-in for the MoPub SDK (ad network; replaced here by a stand-in that never fills).
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public void forceGdprApplies() {
    }
}
