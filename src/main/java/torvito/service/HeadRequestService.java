package torvito.service;

import android.app.IntentService;
import android.content.Intent;

import torvito.core.Http;

/**
 * Registers an offer click off the main thread: requests the "tracking_url" extra with the app's
 * headers and cookies and follows its redirects; the answer itself is not used.
 */
public class HeadRequestService extends IntentService {

    public HeadRequestService() {
        super("HeadRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String trackingUrl = intent.getStringExtra("tracking_url");
        if (trackingUrl == null || trackingUrl.isEmpty()) {
            return;
        }
        Http.Request request = Http.newRequest();
        request.setUrl(trackingUrl);
        request.executeForUrl();
    }
}
