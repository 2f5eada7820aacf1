/*
 * Reports ad install, open, skip and removal events to the profile endpoint, and keeps a local
 * SyncTable row per app that a WorkManager job picks up. Each post method checks connectivity,
 * builds form fields with buildRequestParams from a numeric task id and a Bundle, and waits for
 * the body. It maps the reply the same way each time: success carries the parsed Response, a
 * non-empty server message gives CUSTOM, and any other body gives DATA. queueApp decides whether a
 * status change is recorded, and queueTable saves it and, for the sync statuses while online,
 * enqueues SyncService.
 */
package torvito.backend;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import torvito.backend.model.Ad;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.service.SyncService;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InstalledBackend {

    /**
     * Sends task 4 with only aid and sid, besides the common fields. When offline it returns
     * OFFLINE without a request, and a failed request's Result is returned unchanged.
     */
    public static Result postUninstalledApp(Ad ad) {
        if (!Utils.isNetworkConnected()) {
            return new Result(torvito.core.Error.OFFLINE);
        }
        Logger.logMessage("InstalledBackend postUninstalledApp, ad.app_id=" + ad.app_id);

        Bundle bundle = new Bundle();
        bundle.putString("aid", ad.ad_id);
        if(ad.tracking_link != null) {
            // sid comes from the tracking link's query. Without a tracking link the bundle has no
            // sid, so getString later yields null for that form field.
            UrlQuerySanitizer san = new UrlQuerySanitizer(ad.tracking_link);
            bundle.putString("sid", san.getValue("sid"));
        }

        Http.Request request = Http.newRequest();
        request.setUrl(Link.profileUrl);
        request.postForm(buildRequestParams(4, bundle));
        request.setTag(getRequestTag(4));
        Result res = request.executeForBody();
        if (res.isSuccess()) {
            Response backendResponse = null;
            String json = (String) res.getPayload();
            try {
                // A JsonSyntaxException is swallowed and leaves backendResponse null, which leads
                // to DATA below.
                backendResponse = App.getGson().fromJson(json, Response.class);
            } catch (JsonSyntaxException ex) {
            }
            if (backendResponse != null) {
                if (backendResponse.success) {
                    return new Result(null, backendResponse);
                }
                if (backendResponse.message != null
                    && !backendResponse.message.isEmpty()) {
                    return new Result(torvito.core.Error.CUSTOM, backendResponse.message);
                }
            }
            // Also reached when the server reports failure with a null or empty message.
            res = new Result(torvito.core.Error.DATA);
        }
        return res;
    }

    /**
     * Task 3 with the full bundle from buildBundle; duration is sent as the "dt" field.
     */
    public static Result postNewInstalledApp(Ad ad, int duration) {
        if (!Utils.isNetworkConnected()) {
            return new Result(torvito.core.Error.OFFLINE);
        }
        Logger.logMessage("InstalledBackend postNewInstalledApp, ad.app_id=" + ad.app_id);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.profileUrl);
        request.postForm(buildRequestParams(3, buildBundle(ad, duration)));
        request.setTag(getRequestTag(3));
        Result res = request.executeForBody();
        if (res.isSuccess()) {
            String json = (String) res.getPayload();
            Response backendResponse = null;
            try {
                backendResponse = App.getGson().fromJson(json, Response.class);
            } catch (JsonSyntaxException ex) {
            }
            if (backendResponse != null) {
                if (backendResponse.success) {
                    return new Result(null, backendResponse);
                }
                if (backendResponse.message != null
                    && !backendResponse.message.isEmpty()) {
                    return new Result(torvito.core.Error.CUSTOM, backendResponse.message);
                }
            }
            res = new Result(torvito.core.Error.DATA);
        }
        return res;
    }

    /**
     * An open report without the "rtn" field.
     */
    public static Result postOpenedAppWithoutReturn(Ad ad, int duration) {
        return postOpenedApp(ad, duration, false);
    }

    /**
     * Task 6, the only call whose request tag differs from the others ("InstalledBackend.skip").
     */
    public static Result postSkippedApp(Ad ad, int duration) {
        if (!Utils.isNetworkConnected()) {
            return new Result(torvito.core.Error.OFFLINE);
        }
        Logger.logMessage("InstalledBackend postSkippedApp, ad.app_id=" + ad.app_id);

        Http.Request request = Http.newRequest();
        request.setUrl(Link.profileUrl);
        request.postForm(buildRequestParams(6, buildBundle(ad, duration)));
        request.setTag(getRequestTag(6));
        Result res = request.executeForBody();
        if (res.isSuccess()) {
            String json = (String) res.getPayload();
            Response backendResponse = null;
            try {
                backendResponse = App.getGson().fromJson(json, Response.class);
            } catch (JsonSyntaxException ex) {
            }
            if (backendResponse != null) {
                if (backendResponse.success) {
                    return new Result(null, backendResponse);
                }
                if (backendResponse.message != null && !backendResponse.message.isEmpty()) {
                    return new Result(torvito.core.Error.CUSTOM, backendResponse.message);
                }
            }
            res = new Result(torvito.core.Error.DATA);
        }
        return res;
    }

    /**
     * Changes only the stored status of an existing row. It creates no row, leaves the timestamp
     * unchanged and schedules no work, unlike queueTable.
     */
    public static void updateSyncStatus(Ad tracking, int status) {
        SyncTable row = Select.from(SyncTable.class)
            .where(Condition.prop("app_id").eq(tracking.app_id))
            .first();
        if (row != null) {
            row.setStatus(status);
            row.save();
        }
    }

    /**
     * The int argument is sent as a decimal string in "dt". A null country code is sent as "-", so
     * "ct" is never null.
     */
    private static Bundle buildBundle(Ad ad, int status) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", ad.ad_id);
        if(ad.tracking_link != null) {
            UrlQuerySanitizer san = new UrlQuerySanitizer(ad.tracking_link);
            bundle.putString("sid", san.getValue("sid"));
        }
        bundle.putString("pt", ad.campaign_name);
        bundle.putString("dt", String.valueOf(status));
        String countryCode = Utils.getCountryCode();
        bundle.putString("ct", countryCode == null ? "-" : countryCode);
        return bundle;
    }

    /**
     * Task 7. The "rtn" field is set to 1 when returnResult is true, and "dbg" to 1 in debug
     * builds. Both are added after the common fields.
     */
    public static Result postOpenedApp(final Ad ad, final int status, final boolean returnResult) {
        if (!Utils.isNetworkConnected()) {
            return new Result(torvito.core.Error.OFFLINE);
        }
        Logger.logMessage("InstalledBackend postOpenedApp, ad.app_id=" + ad.app_id);

        Map<String, String> params = buildRequestParams(7, buildBundle(ad, status));

        if(returnResult) {
            params.put("rtn", "1");
        }
        if(Config.isDebug) {
            params.put("dbg", "1");
        }

        Http.Request request = Http.newRequest();
        request.setUrl(Link.profileUrl);
        request.postForm(params);
        request.setTag(getRequestTag(7));
        Result res = request.executeForBody();
        if (res.isSuccess()) {
            String json = (String) res.getPayload();
            Response backendResponse = null;
            try {
                backendResponse = App.getGson().fromJson(json, Response.class);
            } catch (JsonSyntaxException ex) {}

            if (backendResponse != null) {
                if (backendResponse.success) {
                    return new Result(null, backendResponse);
                }
                if (backendResponse.message != null && !backendResponse.message.isEmpty()) {
                    return new Result(torvito.core.Error.CUSTOM, backendResponse.message);
                }
            }
            res = new Result(torvito.core.Error.DATA);
        }
        return res;
    }

    /**
     * Task 6 gives "InstalledBackend.skip"; every other id gives the shared "InstalledBackend.".
     */
    private static String getRequestTag(int taskId) {
        String tag = "InstalledBackend.";
        if (taskId == 6) {
            tag += "skip";
        }
        return tag;
    }

    /**
     * Every request carries view, did and app. Ids 3, 6 and 7 add the event fields, and 4 adds
     * only op, aid and sid. Any other id gets no op field.
     */
    private static Map<String, String> buildRequestParams(int taskId, Bundle data) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        params.put("did", Utils.getAndroidId());
        if (taskId == 3 || taskId == 6 || taskId == 7) {
            // 3: post_new_install_data
            // 6: skip_ad
            // 7: open_ad
            params.put("op", taskId == 3 ? "post_new_install_data" :
                taskId == 7 ? "open_ad" : "skip_ad");

            params.put("aid", data.getString("aid"));
            params.put("sid", data.getString("sid"));
            params.put("pt", data.getString("pt"));
            params.put("dt", data.getString("dt"));
            params.put("ct", data.getString("ct"));
            params.put("ln", Utils.getLanguageCode());
            params.put("app_type", Utils.getSecurityStatus());
            params.put("pm", Utils.getDeviceModel());
        } else if (taskId == 4) {
            params.put("op", "delete_installed_ad");
            params.put("aid", data.getString("aid"));
            params.put("sid", data.getString("sid"));
        }

        params.put("app", Utils.getPackageName());

        return params;
    }

    /**
     * A null appId returns after logging, and an unknown id does nothing. The Ad is rebuilt from
     * the JSON stored when the row was first queued, not from current ad data.
     */
    public static void queueAppById(Context context, String appId, int status) {
        Logger.logMessage("InstalledBackend queueApp, appId=" + appId +
                ", status=" + SyncTable.getStatusDescription(status));
        if (appId == null) {
            return;
        }
        SyncTable row = Select.from(SyncTable.class)
                .where(Condition.prop("app_id").eq(appId))
                .first();
        if (row != null) {
            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            queueApp(context, ad, status);
        }
    }

    /**
     * Decides whether a status change is recorded. A new row is filled from the ad and queued with
     * the given status. For an existing row, an INSTALLED request only re-queues it, and the other
     * requests pass through the checks below before queueTable stores the status.
     */
    public static void queueApp(Context context, Ad ad, int status) {
        Logger.logMessage("InstalledBackend queueApp, ad.app_id=" + ad.app_id +
            ", status=" + SyncTable.getStatusDescription(status));
        SyncTable row = Select.from(SyncTable.class)
            .where(Condition.prop("app_id").eq(ad.app_id))
            .first();
        if (row == null) {
            row = new SyncTable();
            row.setAdId(ad.ad_id);
            row.setAppId(ad.app_id);
            if (ad.opened) {
                row.setOpenedTimestamp(Utils.getCurrentTimeSeconds());
            }
            row.setJson(App.getGson().toJson(ad));

        } else if (status == SyncTable.STATUS_INSTALLED) {
            // re-queue only
            row.setTimestamp(Utils.getCurrentTimeSeconds());
        } else {
            // A row already OPENED whose ad now reports opened gets its first opened time and
            // refreshed JSON. The method then returns without changing status or scheduling work.
            if (row.getStatus() == SyncTable.STATUS_OPENED
                && ad.opened
                && row.getOpenedTimestamp() == 0) {
                // update opened_timestamp when app is opened first time
                row.setOpenedTimestamp(ad.timestamp);
                row.setJson(App.getGson().toJson(ad));
                row.save();
                return;
            }
            // PENDING never overwrites OPENED.
            if (status == SyncTable.STATUS_PENDING
                    && row.getStatus() == SyncTable.STATUS_OPENED) {
                return;
            }
            // On Lollipop and later, an OPENED request for a row still INSTALLED is dropped, so
            // the row keeps its INSTALLED status.
            if (status == SyncTable.STATUS_OPENED
                    && row.getStatus() == SyncTable.STATUS_INSTALLED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
        }
        queueTable(context, row, status);
    }

    /**
     * Always saves the new status with the current time. Sync work is enqueued only for installed,
     * removed, opened or skipped rows while online; other rows stay stored until a later run picks
     * them up.
     */
    public static void queueTable(Context context, SyncTable row, int status) {
        Logger.logMessage("InstalledBackend queueApp 2, row.appId=" + row.getAppId() +
            ", status=" + SyncTable.getStatusDescription(status));

        row.setStatus(status);
        row.setTimestamp(Utils.getCurrentTimeSeconds());
        row.save();

        if ((status == SyncTable.STATUS_INSTALLED
            || status == SyncTable.STATUS_REMOVED
            || status == SyncTable.STATUS_OPENED
            || status == SyncTable.STATUS_SKIPPED)
            && Utils.isNetworkConnected()) {

            // schedule the sync work
            enqueueSyncWork(context);

            if(status == SyncTable.STATUS_OPENED) {
                // The profile history tab is told to reset only for opened events.
                ProfileHistoryTabFragment.setNeedsReset(true);
            }
        }
    }

    /**
     * Uses the unique name "sync_service" with REPLACE, so a new call replaces any queued or
     * running job and a burst of events ends in one job. The job waits for a connected network,
     * and retries back off linearly from 30 s: 30, 60, 90 s and so on.
     */
    public static void enqueueSyncWork(Context context) {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        OneTimeWorkRequest backendWorkRequest = new OneTimeWorkRequest.Builder(SyncService.class)
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30000,
                TimeUnit.MILLISECONDS
            )
            .setConstraints(constraints)
            .build();
        WorkManager.getInstance(context).enqueueUniqueWork("sync_service", ExistingWorkPolicy.REPLACE, backendWorkRequest);
    }
}
