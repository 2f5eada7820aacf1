// Stand-in for the Intercom Android SDK (not served by the registry): its calls keep their state locally.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    public static final int VISIBLE = 0;
    public static final int GONE = 8;

    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private String userId;
    private boolean registered;
    private int launcherVisibility = GONE;
    private int messengerOpened;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    /**
     * Throws until initialize has run, as the SDK does.
     */
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        registered = true;
        if (registration.getUserAttributes() != null) {
            attributes.putAll(registration.getUserAttributes().toMap());
        }
    }

    public void registerUnidentifiedUser() {
        userId = null;
        registered = true;
    }

    public void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.toMap());
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        events.add(name);
    }

    public void logout() {
        userId = null;
        registered = false;
        attributes.clear();
    }

    public void setLauncherVisibility(int visibility) {
        launcherVisibility = visibility;
    }

    public void handlePushMessage() {
    }

    public void displayMessenger() {
        messengerOpened++;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isRegistered() {
        return registered;
    }

    public int getLauncherVisibility() {
        return launcherVisibility;
    }

    public int getMessengerOpenCount() {
        return messengerOpened;
    }

    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public List<String> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
