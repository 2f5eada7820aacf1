/*
 * Static helpers that send events and screen views to Firebase Analytics and hand out one shared
 * Facebook AppEventsLogger. The Firebase instance lives in a static field that initFirebase sets,
 * and App.onCreate makes that call. Every send method dereferences that field, so each one needs
 * initFirebase to have run first. The Facebook logger is built on first use from App.getInstance()
 * and Config.getFacebookAppId().
 */
package torvito.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics {
    private static FirebaseAnalytics firebaseAnalytics;
    private static AppEventsLogger appEventsLogger;

    public static void initFirebase(Context context) {
        // A repeat call keeps the first instance, so calling this more than once is harmless.
        if (firebaseAnalytics != null) return;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs a GA-style category/action/label event to Firebase.
     */
    public static void sendGaEvent(String category, String action, String label) {
        // Packs the three strings under the fixed keys category, action and label, and logs them
        // together as one ga_event.
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        firebaseAnalytics.logEvent("ga_event", params);
    }

    public synchronized static void trackScreen(Activity activity, String screenName) {
        trackScreen(activity, screenName, null);
    }

    /**
     * Appends params to screenName as a query string, in the map's insertion order, with keys and
     * values added as they are and not encoded. For example, "Profile" with {tab=2, src=push}
     * becomes "Profile?tab=2&src=push". The method is synchronized on the Analytics class, which
     * it shares with the two-argument overload.
     */
    public synchronized static void trackScreen(Activity activity, String screenName, LinkedHashMap<String, String> params) {
        if (params != null) {
            StringBuilder querybuf = new StringBuilder();
            boolean firstparam = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!firstparam) {
                    querybuf.append("&");
                }
                firstparam = false;
                querybuf.append(entry.getKey());
                querybuf.append("=");
                querybuf.append(entry.getValue());
            }
            // An empty map leaves firstparam true, so no bare "?" is appended to the name.
            if (!firstparam) {
                screenName = screenName + "?" + querybuf.toString();
            }
        }

        firebaseAnalytics.setCurrentScreen(activity, screenName, null);
        Logger.logMessage("screenName = " + screenName);
    }

    /**
     * Reuses the category/action/label keys of sendGaEvent but logs under the separate event name
     * error_event.
     */
    public static void sendErrorEvent(String errorName, String errorType, String error) {
        Bundle params = new Bundle();
        params.putString("category", errorName);
        params.putString("action", errorType);
        params.putString("label", error);
        firebaseAnalytics.logEvent("error_event", params);
    }

    public static AppEventsLogger getAppEventsLogger() {
        // Lazy and not synchronized, and it needs App's instance to be set already.
        if (appEventsLogger == null) {
            appEventsLogger = AppEventsLogger.newLogger(App.getInstance(), Config.getFacebookAppId());
        }
        return appEventsLogger;
    }
}
