/*
 * Fetches a notice document from the notice URL, parses it as JSON with the app's Gson, and caches
 * the raw text and a fetch timestamp in shared preferences. getNoticeResponse later rebuilds the
 * response from that cache without using the network. Both paths pass the parsed response through
 * processNotice, which wraps it in a Result with no error. hasNewVersion compares dotted version
 * strings.
 */
package moo.locker.backend;

import com.google.gson.JsonSyntaxException;

import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.App;
import moo.locker.core.Error;
import moo.locker.core.Http;
import moo.locker.core.Result;
import moo.locker.util.SharedPreferencesUtil;
import moo.locker.util.Utils;

public class NoticeBackend {

    public static final String PREF_UPDATE_RESPONSE = "update_response";
    private static final String PREF_UPDATE_TIMESTAMP = "update_timestamp";
    private static final int GET_NOTICE = 1;
    private static final int EXPIRY = 3600;

    /**
     * GET_NOTICE maps to a fixed tag; any other type gets just the prefix.
     */
    private String getTag(int type) {
        return "NoticeBackend." + (type == GET_NOTICE ? "get.tag" : "");
    }

    /**
     * Returns null when nothing is cached or when the cached text is not valid JSON for
     * NoticeResponse.
     */
    public static NoticeResponse getNoticeResponse() {
        SharedPreferencesUtil sharedPreferencesUtil =
                new SharedPreferencesUtil(App.getInstance());
        String updateRespond = sharedPreferencesUtil.getStringValue(PREF_UPDATE_RESPONSE, null);
        NoticeResponse noticeResponse = null;
        try {
            noticeResponse = App.gson().fromJson(updateRespond, NoticeResponse.class);
        } catch (JsonSyntaxException e) {}
        return noticeResponse != null ? (NoticeResponse)processNotice(noticeResponse).getResult() : null;
    }

    private static Result processNotice(NoticeResponse noticeResponse) {
        return new Result(null, noticeResponse);
    }

    /**
     * Compares dot-separated numeric parts from left to right, treating missing parts as 0; the
     * first unequal part decides. Example: current 1.2 and new 1.10 give equal part 0, then 10 >
     * 2, so true. Current 1.2 and new 1.2.0 match on every part, so false. Equal strings or a null
     * new version return false at once.
     */
    public static boolean hasNewVersion(String currentVersion, String newVersion) {
        if (newVersion != null && !newVersion.equals(currentVersion)) {
            String splitString = "\\.";
            String[] newVersionString = newVersion.split(splitString);
            String[] currentVersionString = currentVersion.split(splitString);
            for (int i = 0; i < Math.max(currentVersionString.length, newVersionString.length); i++) {
                int newVersionCode = 0;
                int currentVersionCode = 0;
                try {
                    newVersionCode = Integer.parseInt(newVersionString[i]);
                } catch (IndexOutOfBoundsException e) {
                    newVersionCode = 0;
                }
                try {
                    currentVersionCode = Integer.parseInt(currentVersionString[i]);
                } catch (IndexOutOfBoundsException e) {
                    currentVersionCode = 0;
                }
                if (newVersionCode > currentVersionCode) {
                    return true;
                }
                if (newVersionCode < currentVersionCode) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns OFFLINE without sending when offline, NETWORK when the request fails or gives no
     * body, DATA when the body does not parse, and otherwise the parsed response. Only a body that
     * parses is stored, so a bad reply keeps the earlier cache.
     */
    public Result getItem() {
        SharedPreferencesUtil sharedPreferencesUtil =
                new SharedPreferencesUtil(App.getInstance());

        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }
        String url = Link.NOTICE_URL;

        Result result = Http.request().url(url).tag(getTag(GET_NOTICE)).send();

        if (result.isSuccess()) {
            String jsonStr = (String) result.getResult();
            if (jsonStr != null) {
                NoticeResponse noticeResponse = null;
                try {
                    noticeResponse = App.gson().fromJson(jsonStr, NoticeResponse.class);
                } catch (JsonSyntaxException e) {}

                if (noticeResponse != null) {
                    sharedPreferencesUtil.putStringValue(PREF_UPDATE_RESPONSE, jsonStr);
                    sharedPreferencesUtil.putIntValue(PREF_UPDATE_TIMESTAMP, Utils.nowTimestamp());
                    return processNotice(noticeResponse);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }
}
