/*
 * Signs a user in with Facebook and reports the profile to a Listener. login registers a callback
 * on the shared callbackManager and starts a read-permission login. The callback only fires if the
 * host activity forwards its activity results through handleActivityResult. On success, a Graph
 * "me" request fetches the profile, and the code builds a Bundle from it, applying any Config
 * overrides, before handing it to the listener. refreshAccessToken and isUserLinkGranted work on
 * the SDK's current access token.
 */
package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;

public class Facebook {
    public interface AccessTokenListener {
        void onTokenRefreshed(String accessToken);
    }

    public interface Listener {
        void onSuccess(Bundle data);
        void onError(Exception exception, String error);
    }

    /**
     * Created once and shared by every login call and by handleActivityResult, so login results
     * are only delivered when they are fed into this same instance.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    public static void initSdk(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static void logOut() {
        LoginManager.getInstance().logOut();
    }

    public static void login(Activity activity, final Listener listener) {
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // The profile is fetched asynchronously with the token from the login that just
                // finished, and the lambda runs when the response arrives.
                GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), (json, response) -> {
                    if (response.getError() != null) {
                        if (listener != null) {
                            // Graph errors carry no exception, so the listener gets null and a
                            // text built from the error code and message.
                            listener.onError(null, "Error code:" + response.getError().getErrorCode() + "\nError message:" + response.getError().getErrorMessage());
                        }
                    } else {
                        try {
                            Bundle bundle = new Bundle();

                            bundle.putString("from", "facebook");
                            // When Config.overrideUserId is set, it replaces the response's id and
                            // the name becomes empty.
                            bundle.putString("id", Config.overrideUserId == null ? json.getString("id") : Config.overrideUserId);
                            bundle.putString("name", Config.overrideUserId == null ? json.getString("name") : "");

                            if (json.has("email")) {
                                bundle.putString("email", Config.overrideEmail == null ? json.getString("email") : Config.overrideEmail);
                            } else {
                                bundle.putString("email", json.getString("id") + "@facebook.com");
                            }

                            // The bundle carries the raw token string from the login result.
                            bundle.putString("access_token", result.getAccessToken().getToken());
                            if (listener != null) {
                                listener.onSuccess(bundle);
                            }
                        } catch (JSONException e) {
                            // A missing id or name field makes getString throw, and that is
                            // reported here with the exception.
                            if (listener != null) {
                                listener.onError(e, "JSONException:" + e.getMessage());
                            }
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Email may still be absent from the response, which the bundle code above
                // handles.
                parameters.putString("fields", "id, name, email, verified");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                if (error instanceof FacebookAuthorizationException) {
                    // On an authorization error, any current token is cleared by logging out
                    // before the error is reported.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        loginManager.logOut();
                    }
                }

                // No connection or a known connection failure is reported as a network error
                if (!Utils.isNetworkConnected() || error.getMessage().equalsIgnoreCase("CONNECTION_FAILURE: CONNECTION_FAILURE") || error.getMessage().equalsIgnoreCase("net::ERR_NAME_NOT_RESOLVED") || error.getMessage().equalsIgnoreCase("Couldn't find the URL.")) {
                    if (listener != null) {
                        // Network failures replace the SDK message with the app's generic network
                        // error text and pass a null exception.
                        listener.onError(null, Result.getErrorMessage(torvito.core.Error.NETWORK));
                    }
                } else if (listener != null) {
                    // All other failures pass the SDK exception along with its message prefixed by
                    // "error:".
                    listener.onError(error, "error:" + error.getMessage());
                }
            }
        });

        // The outcome comes back through the activity result, then handleActivityResult, then the
        // callback registered above.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with null data are dropped, so no login callback fires for them.
        if (callbackManager != null && data != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On success the token is passed through Utils.encryptString before the listener gets it. On
     * failure the error is only logged and the listener is never called.
     */
    public static void refreshAccessToken(final AccessTokenListener _listener) {
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                _listener.onTokenRefreshed(Utils.encryptString(accessToken.getToken()));
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Logger.logMessage("Accesstoken OnTokenRefreshFailed:" + exception.getMessage());
            }
        });
    }

    /**
     * Declined permissions are checked first, so any declined entry containing "user_link" gives
     * false. The result is true only when a granted entry contains it, and false when there is no
     * token.
     */
    public static boolean isUserLinkGranted() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            for (String permission : accessToken.getDeclinedPermissions()) {
                if (permission.contains("user_link")) {
                    return false;
                }
            }
            for (String permission : accessToken.getPermissions()) {
                if (permission.contains("user_link")) {
                    return true;
                }
            }
        }
        return false;
    }
}
