/*
 * Runs the account requests for login, registration, logout, invitation codes and the top-tier
 * lookup against the backend, each as a blocking HTTP form post. Every public method checks
 * connectivity first, builds its form with buildParams and its log tag with getTag from the same
 * request code, and maps the outcome to a Result: OFFLINE, NETWORK when no body comes back, DATA
 * when the body is unusable, or a payload holding the parsed Gson model. loginOrRegister and
 * register post to Link.baseUrl and then call login, which repeats a code-2 request against
 * Link.rewardsBaseUrl, so both servers are contacted in that order.
 */
package torvito.backend;

import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class LoginBackend {

    /**
     * Request codes select the form: 1 register, 2 login, 3 logout, 4 invitation check, 5 top
     * tier; every form starts with act, view and ao. Codes 1 and 2, and any code outside 3 to 5,
     * read bundle and must get a non-null one; codes 3 and 5 never touch it.
     */
    private static Map<String, String> buildParams(int requestCode, Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        map.put("act", "register");
        map.put("view", "json");
        map.put("ao", "1");
        // Code 5 only adds its op and the device's country code, without mrt or any bundle values.
        if (requestCode == 5) {
            map.put("op", "cig");
            map.put("cc", Utils.getCountryCode());
        } else if (requestCode != 4) {
            map.put("mrt", "1");
            if (requestCode == 3) {
                map.put("op", "lo");
            } else {
                // sid, em and imei are shared by registration and login; em is left out when the
                // bundle has no email.
                map.put("sid", bundle.getString("id"));
                String email = bundle.getString("email");
                if (email != null) {
                    map.put("em", email);
                }
                map.put("imei", Utils.getDeviceId());
                boolean stfEnabled = Config.stfEnabled;
                if (requestCode == 1) {
                    String str = "1";
                    // stf is "1" when Config.stfEnabled is set and "0" otherwise, while aty and
                    // app are both fixed at "2".
                    map.put("stf", !stfEnabled ? "0" : str);
                    str = "2";
                    map.put("aty", str);
                    map.put("app", str);
                    map.put("op", "reg");
                    map.put("rt", "fb");
                    str = "invitation_code";
                    map.put("ivc", bundle.getString(str));
                    map.put("nm", bundle.getString("name"));
                    map.put("sat", bundle.getString("access_token"));
                    map.put("udid", Utils.getAndroidId());
                    map.put("phm", Build.MODEL);
                    // A non-empty phone number switches the registration from rt "fb" to rt "ak"
                    // and adds sty "accountkit"; a null or empty one keeps rt "fb" with no phn.
                    String phn = bundle.getString("phone_number");
                    if (phn != null) {
                        boolean empty = phn.isEmpty();
                        if (!empty) {
                            map.put("sty", "accountkit");
                            map.put("phn", phn);
                            map.put("rt", "ak");
                        }
                    }
                } else if (requestCode == 2) {
                    map.put("op", "cr");
                    // from defaults to "", so a missing value matches neither branch and the login
                    // form then carries no sty, only sat.
                    String ft = bundle.getString("from", "");
                    String str = "facebook";
                    boolean isFacebook = ft.equals(str);
                    if (isFacebook) {
                        map.put("sty", str);
                    } else {
                        str = "accountkit";
                        boolean isAccountKit = ft.equals(str);
                        if (isAccountKit) {
                            map.put("sty", str);
                            String phn = bundle.getString("phone_number");
                            if (phn != null) {
                                boolean empty = phn.isEmpty();
                                if (!empty) {
                                    map.put("phn", phn);
                                }
                            }
                        }
                    }
                    map.put("sat", bundle.getString("access_token"));
                }
            }
        } else {
            // Code 4 needs only the invitation code, with no mrt or device identifiers.
            map.put("op", "civ");
            String str = "invitation_code";
            String string = bundle.getString(str);
            map.put("ivc", string);
        }


        return map;
    }

    /**
     * Posts a login form to the rewards server and wraps the parsed LoginResponse; loginOrRegister
     * and register depend on it for their second step.
     */
    public Result login(Bundle bundle) {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.rewardsBaseUrl);
        request.postForm(buildParams(2, bundle));
        request.setTag(getTag(2));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            // A null body or JSON that Gson cannot parse falls through to NETWORK here, not DATA
            // as in the other methods.
            if (json != null) {
                LoginResponse response = null;
                try {
                    response = App.getGson().fromJson(json, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    return toResult(response);
                }
            }
        }
        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Posts the same login form to the main server first and, once that parses, calls login for
     * the rewards server; the main server's response is what gets returned.
     */
    public Result loginOrRegister(Bundle bundle) {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.baseUrl);
        request.post();
        request.setJson();
        request.postForm(buildParams(2, bundle));
        request.setTag(getTag(2));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                LoginResponse response = null;
                try {
                    response = App.getGson().fromJson(json, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    Result loginResult = login(bundle);
                    if (loginResult.isSuccess()) {
                        return toResult(response);
                    } else if (loginResult.getError() != null) {
                        return loginResult;
                    }
                }
                return new Result(torvito.core.Error.DATA);
            }
        }

        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Posts a registration form (code 1) to the main server, then logs in on the rewards server
     * with the same bundle, which must therefore also hold the login keys such as access_token.
     */
    public Result register(Bundle bundle) {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.baseUrl);
        request.postForm(buildParams(1, bundle));
        request.setTag(getTag(1));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                LoginResponse response = null;

                try {
                    response = App.getGson().fromJson(json, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    // Any failure of the rewards login, whatever its error, is reported as DATA,
                    // and the parsed registration response is dropped.
                    Result loginResult = login(bundle);
                    if (loginResult.isSuccess()) {
                        return toResult(response);
                    }
                }
                return new Result(torvito.core.Error.DATA);
            }
        }
        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Posts a logout form to the rewards server; the body must parse and report success, otherwise
     * DATA is returned.
     */
    public Result logout() {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.rewardsBaseUrl);
        request.postForm(buildParams(3, new Bundle()));
        request.setTag(getTag(3));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    if (response.isSuccess()) {
                        return new Result(null, response);
                    }
                }
                return new Result(torvito.core.Error.DATA);
            }
        }
        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Logs out on the main server and then on the rewards server through logout; both must succeed
     * for the main server's response to be returned.
     */
    public Result logoutSync() {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.baseUrl);
        request.postForm(buildParams(3, new Bundle()));
        request.setTag(getTag(3));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                // logout runs once the main body is in hand, even when that body failed to parse,
                // so the rewards server is still called before DATA is returned.
                Result logoutResult = logout();
                if (response != null) {
                    if (response.isSuccess() && logoutResult.isSuccess()) {
                        return new Result(null, response);
                    }
                }
                return new Result(torvito.core.Error.DATA);
            }
        }

        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Maps a request code to a tag such as "LoginBackend.login" for code 2 or
     * "LoginBackend.top_tier" for code 5, matching the codes used by buildParams.
     */
    private static String getTag(int requestCode) {
        String tag = LoginBackend.class.getSimpleName() + ".";

        if (requestCode != 1)
            if (requestCode != 2)
                if (requestCode != 3)
                    if (requestCode != 4)
                        if (requestCode == 5) {
                            tag += "top_tier";
                        } else {
                            // An unknown code leaves only the "LoginBackend." prefix.
                            tag += "";
                        }
                    else {
                        tag += "invite";

                    }
                else {
                    tag += "logout";
                }

            else {
                tag += "login";
            }

        else {
            tag += "register";
        }

        return tag;
    }

    /**
     * Checks an invitation code from the bundle; any parsed InviteResponse is returned as a
     * payload without looking at a success flag, so callers must inspect it.
     */
    public Result fetchInvite(Bundle bundle) {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.baseUrl);
        request.postForm(buildParams(4, bundle));
        request.setTag(getTag(4));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                InviteResponse response = null;
                try {
                    response = App.getGson().fromJson(json, InviteResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    return new Result(null, response);
                }
                return new Result(torvito.core.Error.DATA);
            }
        }
        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Wraps a parsed login or registration response as a success with no error.
     */
    private Result toResult(LoginResponse response) {
        return new Result(null, response);
    }

    /**
     * Asks the main server for the top-tier data using the device country code; like fetchInvite,
     * any parsed Response is returned whether or not it reports success.
     */
    public Result fetchTopTier() {
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.baseUrl);
        request.postForm(buildParams(5, new Bundle()));
        request.setTag(getTag(5));
        Result result = request.executeForBody();
        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(json, Response.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    return new Result(null, response);
                }
                return new Result(torvito.core.Error.DATA);
            }
        }
        return new Result(torvito.core.Error.NETWORK);
    }
}
