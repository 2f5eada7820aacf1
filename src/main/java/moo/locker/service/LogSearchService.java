package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.core.Result;

/**
 * Reports an installed app opened from the lock-screen search off the main thread: extras
 * "installed_app_title" and "installed_app_id" go to SearchBackend.log.
 */
public class LogSearchService extends IntentService {

    public LogSearchService() {
        super("LogSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (App.getInstance() == null) {
            App.init(getApplicationContext());
        }
        Result result = new SearchBackend(getApplicationContext()).log(
                intent.getStringExtra(SearchBackend.INSTALLED_APP_TITLE),
                intent.getStringExtra(SearchBackend.INSTALLED_APP_ID));
        Logger.d("search log: " + (result.isSuccess() ? "ok" : result.getError()));
    }
}
