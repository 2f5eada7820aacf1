// Stand-in for the Pollfish SDK (survey ad network; replaced here by a stand-in that has no survey).
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
    void onPollfishSurveyNotAvailable();
}
