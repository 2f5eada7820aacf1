// Stand-in for the Graph API's "me" lookup that follows a Facebook Login (sign-in is replaced by a stand-in here): it
// answers with the asked fields of the account that the login stand-in handed the token to
// (LoginManager.setNextLoginResult), and with Graph's invalid-token error for any other token. On a device
// GraphRequest.executeAsync asks graph.facebook.com; the tests hand the request here (AppTestSupport.ShadowGraphRequest).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class GraphMe {
    /** Token -> the account's id, name and email */
    private static final Map<String, JSONObject> accounts = new HashMap<>();

    private GraphMe() {
    }

    public static synchronized void addAccount(AccessToken token, String name, String email) {
        Map<String, String> account = new HashMap<>();
        account.put("id", token.getUserId());
        account.put("name", name);
        account.put("email", email);
        accounts.put(token.getToken(), new JSONObject(account));
    }

    /** Answers a "me" request on the main thread, as GraphRequest's own answer arrives */
    public static synchronized void answer(GraphRequest request) throws JSONException {
        JSONObject account = request.getAccessToken() == null ? null : accounts.get(request.getAccessToken().getToken());
        GraphResponse response;
        if (account == null) {
            response = new GraphResponse(request, null, new FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."));
        } else {
            JSONObject me = new JSONObject();
            for (String field : request.getParameters().getString("fields", "id").split(",")) {
                me.putOpt(field.trim(), account.opt(field.trim()));
            }
            response = new GraphResponse(request, null, me.toString(), me);
        }
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
    }
}
