/*
 * Holds ad and analytics identifiers that callers set at run time, plus a fixed bug-tracker id.
 * The Facebook page id is chosen again on every call from the Link build flags, with IS_MOOBUCKS
 * checked before the JOY flags, so it follows those flags rather than a stored value.
 */
package moo.locker.core;

import moo.locker.backend.Link;

public class Config {

    private String ANALYTICS_ID;
    private String FAN_NATIVE_ID;
    private String MOPUB_AD_UNIT;

    private String BUGTRACKER_ANALYTICS_ID = "UA-00000000-0";

    private String FYBER_APP_ID;
    private String FYBER_SECURITY_ID;

    private String CRITTERCISM_API_KEY;

    private static String sFacebookPageId;

    private boolean sIsLockscreenEnabled = true;

    public static String getFacebookPageId() {
        if (Link.IS_MOOBUCKS) {
            sFacebookPageId = "000000000000001";
        } else if (Link.IS_JOY || Link.IS_JOY_PLUS)  {
            sFacebookPageId = "000000000000002";
        } else {
            sFacebookPageId = "000000000000003";
        }

        return sFacebookPageId;
    }

    protected String getAnalyticsId() {
        return ANALYTICS_ID;
    }

    protected String getBugAnalyticsId() {
        return BUGTRACKER_ANALYTICS_ID;
    }

    public String getFanNativeId() {
        return FAN_NATIVE_ID;
    }

    public void setAnalyticsId(String id) {
        ANALYTICS_ID = id;
    }

    public void setFanNativeId(String id) {
        FAN_NATIVE_ID = id;
    }

    public void setMopubAdUnit(String id) {
        MOPUB_AD_UNIT = id;
    }
}
