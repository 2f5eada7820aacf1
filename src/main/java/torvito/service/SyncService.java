package torvito.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.core.Error;
import torvito.database.SyncTable;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

/**
 * The "sync_service" work that InstalledBackend enqueues: reports each app whose status was queued
 * since the last complete run (installed, removed, opened or skipped) to the profile endpoint.
 * A connection failure asks WorkManager to retry; a report that the server refuses is sent again on the next run.
 */
public class SyncService extends Worker {
    private static final String LAST_RUN = "sync_service.last_run";

    public SyncService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public androidx.work.ListenableWorker.Result doWork() {
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(getApplicationContext());
        int lastRun = prefs.getInt(LAST_RUN, 0);
        int runStart = Utils.getCurrentTimeSeconds();
        boolean retry = false;

        for (SyncTable row : SyncTable.listAll(SyncTable.class)) {
            if (row.getTimestamp() < lastRun) {
                continue;
            }
            Ad ad;
            try {
                ad = App.getGson().fromJson(row.getJson(), Ad.class);
            } catch (JsonSyntaxException e) {
                continue;
            }
            if (ad == null) {
                continue;
            }

            torvito.core.Result result;
            switch (row.getStatus()) {
                case SyncTable.STATUS_INSTALLED:
                    result = InstalledBackend.postNewInstalledApp(ad, row.getTimestamp());
                    break;
                case SyncTable.STATUS_REMOVED:
                    result = InstalledBackend.postUninstalledApp(ad);
                    break;
                case SyncTable.STATUS_OPENED:
                    result = InstalledBackend.postOpenedAppWithoutReturn(ad, row.getOpenedTimestamp());
                    break;
                case SyncTable.STATUS_SKIPPED:
                    result = InstalledBackend.postSkippedApp(ad, row.getTimestamp());
                    break;
                default:
                    continue;
            }
            if (result.getError() == Error.OFFLINE || result.getError() == Error.NETWORK) {
                retry = true;
            } else if (!result.isSuccess()) {
                row.setTimestamp(runStart);
                row.save();
            }
        }

        if (retry) {
            return androidx.work.ListenableWorker.Result.retry();
        }
        prefs.putInt(LAST_RUN, runStart);
        return androidx.work.ListenableWorker.Result.success();
    }
}
