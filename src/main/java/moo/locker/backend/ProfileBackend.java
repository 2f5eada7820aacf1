/*
 * Sends profile requests to the backend over the shared Http client and turns each JSON reply into
 * a Result. Each public method returns OFFLINE without sending when there is no connection,
 * NETWORK when the request fails or returns no body, DATA when the body does not parse, and
 * otherwise a Result carrying the parsed Response. updateCoin and checkHitLimit build their form
 * fields through getParams, while requestUrl posts an empty form to a caller-given URL.
 */
package moo.locker.backend;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Response;
import moo.locker.core.App;
import moo.locker.core.Error;
import moo.locker.core.Http;
import moo.locker.core.Result;
import moo.locker.util.Utils;

public class ProfileBackend {

    public static final String OFFER_TYPE = "offer";
    public static final String REFERRER_TYPE = "referrer";
    public static final String PROFILE_IS_DOUBLE_COIN_STARTED =
            "is_double_coin_started";
    public static final String PREF_UPGRADE_REWARD = "upgrade_reward";

    private final Context mContext;
    private final static int LOGGED_IN = 1;
    private final static int LOGGED_OUT = 0;
    private final static long DEFAULT_ID = 1L;
    private final static int UPDATE_COIN = 3;
    private final static int HISTORY = 4;
    private final static int INSTALLED_APP = 5;
    private final static int UPDATE_GEM = 6;

    private static int sIsLoggedIn;
    private static final int CHECK_LIMIT = 2;
    private static final String H_TYPE = "h_type";
    private static final String OTHER_COIN = "other_coin";
    private static final String FB_ID = "fb_id";
    private static final String FB_NATIVE_TITLE = "fb_native_title";

    public static void init() {
    }

    public ProfileBackend(Context context) {
        mContext = context;
    }

    /**
     * Every request carries view=json and act=profile; UPDATE_COIN and CHECK_LIMIT add their own
     * fields, and other types add none. A null bundle is replaced by an empty one so the getString
     * defaults apply.
     */
    private Map<String, String> getParams(int type, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("view", "json");
        params.put("act", "profile");
        if (type == UPDATE_COIN) {
            params.put("op", "ude");
            params.put("ulc", bundle.getString(OTHER_COIN, ""));
            params.put("ao", "1");
            params.put("fnt", bundle.getString(FB_NATIVE_TITLE, ""));
            // Slashes in the phone information are replaced with hyphens before sending.
            params.put("fnd", Utils.getPhoneInformation().replace("/", "-"));
            String country = Utils.getCurrentCountry();
            // A null country is sent as a hyphen.
            params.put("ct", (country != null ? country : "-"));
            // trans_id is sent only when a non-null FB id was given.
            if (bundle.getString(FB_ID, null) != null) {
                params.put("trans_id",
                        Utils.getEncryptedIdHash(bundle.getString(FB_ID, null)));
            }
            params.put("dv", "2");
            // If the app hash cannot be computed, the error is printed and the request goes out
            // without a hash field.
            try {
                params.put("hash", Utils.getEncryptedAppHash());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == CHECK_LIMIT) {
            params.put("op", "clo");
        }
        return params;
    }

    /**
     * Only UPDATE_COIN gets its own suffix; CHECK_LIMIT and UPDATE_GEM both get the bare prefix.
     */
    private String getTag(int type) {
        return "ProfileBackend." + (type == UPDATE_COIN ? "update.coin" : "");
    }

    public Result checkHitLimit() {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }
        String url = Link.INSTALLED_LINK;

        Result result = Http.request().
                url(url).
                post(getParams(CHECK_LIMIT, null)).
                tag(getTag(CHECK_LIMIT)).
                send();
        if (result.isSuccess()) {
            String jsonStr = (String) result.getResult();
            if (jsonStr != null) {
                Response response = null;
                try {
                    response = App.gson().fromJson(jsonStr, Response.class);
                } catch (JsonSyntaxException e) {}

                // Any parsed Response is returned here, whatever its success flag, unlike
                // requestUrl and updateCoin.
                if (response != null) {
                    return new Result(null, response);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }

    public Result requestUrl(String requestUrl) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }
        String url = requestUrl;

        Result result = Http.request().
                url(url).
                tag(getTag(UPDATE_GEM)).
                post(new HashMap<>()).
                send();
        if (result.isSuccess()) {
            String jsonStr = (String) result.getResult();
            if (jsonStr != null) {
                Response response = null;
                try {
                    response = App.gson().fromJson(jsonStr, Response.class);
                } catch (JsonSyntaxException e) {}

                // A parsed reply that reports failure is returned as DATA, the same as one that
                // does not parse.
                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * lc is sent as its decimal string in the ulc field, so 25 becomes "25"; fbNt and fbId travel
     * through the bundle to getParams.
     */
    public Result updateCoin(int lc, String fbNt, String fbId) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }
        String url = Link.DOMAIN_URL;
        Bundle bundle = new Bundle();
        bundle.putString(OTHER_COIN, String.valueOf(lc));
        bundle.putString(FB_NATIVE_TITLE, fbNt);
        bundle.putString(FB_ID, fbId);
        Result result = Http.request().
                url(url).
                post(getParams(UPDATE_COIN, bundle)).
                tag(getTag(UPDATE_COIN)).
                send();
        if (result.isSuccess()) {
            String jsonStr = (String) result.getResult();
            if (jsonStr != null) {
                Response response = null;
                try {
                    response = App.gson().fromJson(jsonStr, Response.class);
                } catch (JsonSyntaxException e) {}

                // As in requestUrl, a reply whose success flag is false is turned into DATA.
                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }
}
