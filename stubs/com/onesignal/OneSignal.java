// Stand-in for the OneSignal 3 push SDK (not served by the registry): tags, subscription and player id are kept
// on the device and the app's handlers are called; no push server is reached.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class OneSignal {
    public enum LOG_LEVEL {NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE}

    public enum OSInFocusDisplayOption {None, InAppAlert, Notification}

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static Context appContext;
    private static NotificationOpenedHandler openedHandler;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    private static LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler handler;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
            openedHandler = handler;
            inFocusDisplayOption = displayOption;
            SharedPreferences prefs = prefs();
            if (prefs.getString("player_id", null) == null) {
                prefs.edit().putString("player_id", UUID.randomUUID().toString()).putBoolean("subscribed", true).apply();
            }
        }
    }

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        logLevel = logCatLevel;
        visualLogLevel = visualLevel;
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }

    private static SharedPreferences tagPrefs() {
        return appContext.getSharedPreferences("OneSignal.tags", Context.MODE_PRIVATE);
    }

    public static void setSubscription(boolean enable) {
        if (appContext != null) {
            prefs().edit().putBoolean("subscribed", enable).apply();
        }
    }

    public static void sendTag(String key, String value) {
        if (appContext != null) {
            tagPrefs().edit().putString(key, value).apply();
        }
    }

    public static void deleteTag(String key) {
        if (appContext != null) {
            tagPrefs().edit().remove(key).apply();
        }
    }

    public static void getTags(final GetTagsHandler handler) {
        if (appContext == null) {
            return;
        }
        final JSONObject tags = new JSONObject();
        for (Map.Entry<String, ?> entry : tagPrefs().getAll().entrySet()) {
            try {
                tags.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // a key is never null here
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> handler.tagsAvailable(tags));
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        if (appContext == null) {
            return;
        }
        final String playerId = prefs().getString("player_id", null);
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(playerId, null));
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        boolean subscribed = appContext != null && prefs().getBoolean("subscribed", false);
        String playerId = appContext != null ? prefs().getString("player_id", null) : null;
        return new OSPermissionSubscriptionState(new OSPermissionState(appContext != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled()),
                new OSSubscriptionState(subscribed, playerId));
    }

    /**
     * What the SDK does when the user taps one of its notifications: the app's opened handler gets
     * the notification's payload.
     */
    public static void handleNotificationOpen(OSNotificationPayload payload) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenResult(new OSNotification(payload)));
        }
    }
}
