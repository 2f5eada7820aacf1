/*
 * Sends analytics events and screen views through one FirebaseAnalytics instance shared by all the
 * static methods. init must run before any other method, because logError, sendEvent and
 * setScreenName use the shared instance directly. Error events and general events carry the same
 * category, action and label parameters and differ only in their event name.
 */
package moo.locker.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics
{
    private static FirebaseAnalytics sAnalytics;

    public static void init(Context context)
    {
        // Later calls keep the first instance, so calling init again with another context has no
        // effect.
        if (sAnalytics != null) {
            return;
        }

        sAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logError(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);

        sAnalytics.logEvent("error_event", params);
    }

    public static void sendEvent(String category, String action, String label)
    {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);

        sAnalytics.logEvent("ga_event", params);
    }

    public synchronized static void setScreenName(Activity activity, String screenName) {
        setScreenName(activity, screenName, null);
    }

    /**
     * Appends params as a query string in the map's insertion order, so "Home" with {tab=2, id=7}
     * becomes "Home?tab=2&id=7". A null or empty map leaves the name unchanged, because isFirst
     * stays true.
     */
    public synchronized static void setScreenName(Activity activity, String screenName, LinkedHashMap<String, String> params)
    {
        if (params != null) {
            final StringBuilder builder = new StringBuilder();
            boolean isFirst = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!isFirst) {
                    builder.append("&");
                }

                isFirst = false;
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
            }

            if (!isFirst) {
                screenName = screenName + "?" + builder.toString();
            }
        }

        sAnalytics.setCurrentScreen(activity, screenName, null);

        Logger.d("screenName = " + screenName);
    }
}
