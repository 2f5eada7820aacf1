// Stand-in for the OneSignal 3 push SDK's notification payload (not served by the registry).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public String launchURL;
    public JSONObject additionalData;
}
