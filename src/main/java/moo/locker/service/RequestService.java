package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.ProfileBackend;
import moo.locker.core.App;
import moo.locker.core.Logger;
import moo.locker.core.Result;

/**
 * Credits the coins of a Facebook native ad click off the main thread: extras "amount" (int),
 * "title" and "fbId" go to ProfileBackend.updateCoin.
 */
public class RequestService extends IntentService {

    public RequestService() {
        super("RequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (App.getInstance() == null) {
            App.init(getApplicationContext());
        }
        Result result = new ProfileBackend(getApplicationContext()).updateCoin(
                intent.getIntExtra("amount", 0),
                intent.getStringExtra("title"),
                intent.getStringExtra("fbId"));
        Logger.d("updateCoin: " + (result.isSuccess() ? "ok" : result.getError()));
    }
}
