// Stand-in for the OneSignal 3 push SDK's notification (not served by the registry).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;

    public OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
