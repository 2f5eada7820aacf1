package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

import moo.locker.core.App;
import moo.locker.core.Http;
import moo.locker.core.Logger;
import moo.locker.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hits an ad's tracking link (extra "tracking_url") with a HEAD request off the main thread, so
 * the ad platform records the click or skip; redirects are followed, the answer is not read.
 */
public class HeadRequestService extends IntentService {

    private static OkHttpClient sClient;

    public HeadRequestService() {
        super("HeadRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (App.getInstance() == null) {
            App.init(getApplicationContext());
        }
        String url = intent.getStringExtra("tracking_url");
        if (url == null || url.isEmpty() || !Utils.isOnline()) {
            return;
        }
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .head()
                    .addHeader("User-Agent", Http.getDefaultAgent())
                    .build();
            Response response = sClient.newCall(request).execute();
            Logger.d("HEAD " + url + ": " + response.code());
            response.close();
        } catch (IOException | IllegalArgumentException e) {
            Logger.e("HEAD " + url + ": " + e.getMessage());
        }
    }
}
