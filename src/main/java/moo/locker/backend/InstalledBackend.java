/*
 * Reports ad events to the profile endpoint. Its only public call, postSkippedApp, turns an Ad
 * into a Bundle of tracking fields with getNewAdParams, flattens that into POST parameters with
 * getParams, and maps the reply to a Result. The event codes pick the op value and the request
 * tag. A successful reply becomes the response. A rejected reply becomes CUSTOM when it carries a
 * message and DATA otherwise. When offline, postSkippedApp returns OFFLINE without sending.
 */
package moo.locker.backend;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import moo.locker.backend.model.Ad;
import moo.locker.backend.model.Response;
import moo.locker.core.App;
import moo.locker.core.Error;
import moo.locker.core.Http;
import moo.locker.core.Result;
import moo.locker.util.Utils;

public class InstalledBackend {

    /**
     * Event codes shared by getParams, getTag and getTypeDescription; getParams gives an op only
     * to INSTALLED_APP, SKIPPED_APP and OPENED_APP.
     */
    private static final int INSTALLED_APP = 3;
    private static final int UNINSTALLED_APP = 4;
    private static final int SYNC_APP = 5;
    private static final int SKIPPED_APP = 6;
    private static final int OPENED_APP = 7;

    public static final String SKIP_ADS = "skip_ad";

    /**
     * Collects the tracking fields for one ad. sid is read from the tracking link's query, so a
     * link ending "?sid=abc&x=1" gives "abc"; with no link, sid is never put and reads back as
     * null. dt is the caller's dataTypeHide as text, and ct falls back to "-" when the country is
     * unknown.
     */
    private static Bundle getNewAdParams(Ad ad, int dataTypeHide) {
        Bundle extra = new Bundle();
        extra.putString("aid", ad.ad_id);
        if (ad.tracking_link != null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(ad.tracking_link);
            extra.putString("sid", sanitizer.getValue("sid"));
        }
        extra.putString("pt", ad.campaign_name);
        extra.putString("dt", String.valueOf(dataTypeHide));
        String country = Utils.getCurrentCountry();
        extra.putString("ct", country == null ? "-" : country);
        return extra;
    }

    /**
     * view, did and app are sent for every type; the op and ad fields are added only for
     * installed, skipped and opened events, so other types send just those three.
     */
    private static Map<String, String> getParams(int type, Bundle extra) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        params.put("did", Utils.getUDID());
        if (type == INSTALLED_APP || type == SKIPPED_APP || type == OPENED_APP) {
            String typeDescription = "";
            switch (type) {
                case INSTALLED_APP:
                    typeDescription = "post_new_install_data";
                    break;
                case OPENED_APP:
                    typeDescription = "open_ad";
                    break;
                case SKIPPED_APP:
                    typeDescription = "skip_ad";
                    break;
            }
            params.put("op", typeDescription);
            params.put("aid", extra.getString("aid"));
            // sid may be null here when the ad had no tracking link.
            params.put("sid", extra.getString("sid"));
            params.put("pt", extra.getString("pt"));
            params.put("dt", extra.getString("dt"));
            params.put("ct", extra.getString("ct"));
            params.put("ln", Utils.getCurrentLang());
            params.put("app_type", Utils.getAppType());
            params.put("pm", Utils.getDeviceName());
        }
        params.put("app", Utils.getAppId(App.getInstance()));
        return params;
    }

    /**
     * Only SKIPPED_APP gets a suffix, giving "InstalledBackend.skip"; every other type yields
     * "InstalledBackend.".
     */
    private static String getTag(int type) {
        String rtn = "InstalledBackend.";
        if (type == SKIPPED_APP) {
            rtn += "skip";
        }
        return rtn;
    }

    private static String getTypeDescription(int type) {
        String rtn = "";
        switch (type) {
            case INSTALLED_APP:
                rtn = "INSTALLED_APP";
                break;
            case OPENED_APP:
                rtn = "OPENED_APP";
                break;
            case SKIPPED_APP:
                rtn = "SKIPPED_APP";
                break;
            case UNINSTALLED_APP:
                rtn = "UNINSTALLED_APP";
                break;
        }
        return rtn;
    }

    private void saveSkipAd(String params) {
    }

    public Result postSkippedApp(Ad ad, int dataTypeHide) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        String url = Link.INSTALLED_LINK;
        Result result = Http.request()
                .url(url)
                .post(getParams(SKIPPED_APP, getNewAdParams(ad, dataTypeHide)))
                .tag(getTag(SKIPPED_APP))
                .send();

        // When the request itself fails, the Result from Http is returned unchanged rather than
        // replaced with a NETWORK error.
        if (result.isSuccess()) {
            String data = (String) result.getResult();
            Response response = null;
            try {
                response = App.gson().fromJson(data, Response.class);
            } catch (JsonSyntaxException ignore) {
            }
            // Malformed JSON, or JSON that Gson reads as null, is reported as DATA.
            if (response == null) {
                result = new Result(Error.DATA);
            } else {
                if (response.success) {
                    result = new Result(null, response);
                } else {
                    String msg = response.message;
                    // A non-empty server message is returned as a CUSTOM error carrying that text;
                    // a missing or empty message falls back to DATA.
                    if (msg != null && !msg.isEmpty()) {
                        result = new Result(Error.CUSTOM, response.message);
                    } else {
                        result = new Result(Error.DATA);
                    }
                }
            }
        }
        return result;
    }
}
