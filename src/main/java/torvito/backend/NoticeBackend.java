/*
 * Fetches the app's update notice from the backend, caches its raw JSON in shared preferences and
 * serves that cache when asked. Before the notice request, a blocking probe of the public Play
 * Store page reports whether the app is listed, and the result goes into the notice URL. Parsed
 * responses, fresh or cached, pass through wrapResponse so their optional sections are never null.
 * isVersionNewer compares dotted version strings for callers deciding whether the store build is
 * newer.
 */
package torvito.backend;

import torvito.backend.model.AdItem;
import torvito.backend.model.FailPostbackGem;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class NoticeBackend {
    /**
     * Replaces missing optional sections with empty objects, so any caller can read
     * adcolony_video, fail_postback_gem and code without null checks.
     */
    private static Result wrapResponse(NoticeResponse r) {
        if (r.adcolony_video == null) r.adcolony_video = new AdItem();
        if (r.fail_postback_gem == null) r.fail_postback_gem = new FailPostbackGem();
        if (r.code == null) r.code = new AdItem();
        return new Result(null, r);
    }

    /**
     * Rebuilds the last notice saved by fetchUpdateNotice under "update_response"; it returns null
     * when nothing usable is stored, and it makes no network call.
     */
    public static NoticeResponse loadCachedUpdate() {
        SharedPreferencesUtil pres = new SharedPreferencesUtil(App.getInstance());
        String json = pres.getString("update_response", (String) null);

        NoticeResponse response = null;
        try {
            response = App.getGson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            response = null;
        }

        if (response != null) {
            Result r = wrapResponse(response);
            return (NoticeResponse) r.getPayload();
        } else {
            return null;
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right, and the first part that differs
     * decides. Example: store "1.10.0" against current "1.9.5" gives 10 > 9, so true; "1.2"
     * against "1.3" returns false at the second part.
     */
    public static boolean isVersionNewer(String currentVersion, String storeVersion) {
        if (storeVersion == null) return false;
        // Equal strings, or a null store version, mean "not newer" without parsing.
        if (storeVersion.equals(currentVersion)) return false;

        String[] split1 = storeVersion.split("\\.");
        String[] split2 = currentVersion.split("\\.");

        for (int i = 0; i < Math.max(split2.length, split1.length); i++) {
            int n1 = 0;
            int n2 = 0;

            try {
                n1 = Integer.parseInt(split1[i]);
                n2 = Integer.parseInt(split2[i]);
            } catch (IndexOutOfBoundsException e) {
                // a missing version part counts as 0
            }

            if (n1 > n2) {
                return true;
            } else if (n1 < n2) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns 1 only when the Play Store details page for the package loads and Config.isAltDomain
     * is off; a failed request or the alternate domain gives 0.
     */
    public int checkStoreListing(String packageName) {
        Http.Request request = Http.newRequest();
        request.setUrl("https://play.google.com/store/apps/details?id=" + packageName);
        request.setTag("google");

        Result r = request.executeForBody();

        if (r.isSuccess()) {
            return Config.isAltDomain ? 0 : 1;
        }
        return 0;
    }

    /**
     * Blocks on two requests in sequence, the store probe and then the notice fetch; a successful
     * parse overwrites the cached JSON and stores the fetch time in seconds.
     */
    public Result fetchUpdateNotice() {
        SharedPreferencesUtil pres = new SharedPreferencesUtil(App.getInstance());
        if (!Utils.isNetworkConnected()) return new Result(torvito.core.Error.OFFLINE);

        int appInStore = checkStoreListing(Utils.getPackageName());
        String url = Link.getNoticeUrl() + "&app_in_store=" + appInStore;

        Http.Request request = Http.newRequest();
        request.setUrl(url);
        request.postForm(new HashMap<>());
        request.setNoCache();
        // The request is marked no-cache, so every call reaches the server rather than a cached
        // copy.
        request.setTag(getTag(1));
        Result result = request.executeForBody();

        if (result.isSuccess()) {
            String json = (String) result.getPayload();
            if (json != null) {
                NoticeResponse response = null;
                try {
                    response = App.getGson().fromJson(json, NoticeResponse.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    response = null;
                }
                if (response != null) {
                    pres.putString("update_response", json);
                    pres.putLong("update_timestamp", Utils.getCurrentTimeSeconds());
                    return wrapResponse(response);
                }
                return new Result(torvito.core.Error.DATA);
            }
        }

        return new Result(torvito.core.Error.NETWORK);
    }

    /**
     * Only code 1 gets a suffix, "NoticeBackend.get.tag"; any other code yields the bare prefix.
     */
    private String getTag(int requestCode) {
        final String tag = NoticeBackend.class.getSimpleName() + ".";
        if (requestCode == 1) return tag + "get.tag";
        return tag;
    }
}
