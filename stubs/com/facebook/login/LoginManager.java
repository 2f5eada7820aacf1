// Stand-in for Facebook Login's LoginManager (sign-in is replaced by a stand-in here): a login ends in the
// registered callback with the token or error that a test gave it, or is cancelled when none was given.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphMe;

import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken nextToken;
    private FacebookException nextError;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The token the next login ends with, as the Facebook app would hand it back.
     */
    public void setNextLoginResult(AccessToken token) {
        nextToken = token;
        nextError = null;
    }

    /**
     * The token the next login ends with, for the account with the token's user id and this name and email, which the
     * Graph's "me" lookup then answers (GraphMe).
     */
    public void setNextLoginResult(AccessToken token, String name, String email) {
        GraphMe.addAccount(token, name, email);
        setNextLoginResult(token);
    }

    /**
     * The error the next login ends with.
     */
    public void setNextLoginError(FacebookException error) {
        nextError = error;
        nextToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = nextToken;
        final FacebookException error = nextError;
        final HashSet<String> granted = new HashSet<>(permissions);
        nextToken = null;
        nextError = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            if (token != null) {
                AccessToken.setCurrentAccessToken(token);
                target.onSuccess(new LoginResult(token, granted, new HashSet<>()));
            } else if (error != null) {
                target.onError(error);
            } else {
                target.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
