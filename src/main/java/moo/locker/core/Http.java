/*
 * Builds and sends HTTP requests over one shared OkHttp client, and adds helpers for WebView
 * cookies and the user agent. request() creates the client on first use, tries to load the app key
 * from the notice response, and returns a Request. The Request constructor adds the User-Agent and
 * App-Hash headers, plus App-Key once the key is known. Callers then chain url, post and the
 * cookie settings, and finish with send, which blocks, or with call, which returns an OkHttp Call.
 * send wraps the outcome in a Result and, when App.ENABLE_LOGGER is set, prints the lines
 * collected for that request.
 */
package moo.locker.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.common.SyncCookieHandler;
import moo.locker.util.Utils;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Call;

public class Http {

    public static String sUserAgent;

    private static String sAppKey;

    private static OkHttpClient sClient;
    private static PersistentCookieJar mCookieJar;

    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
        private String mUrl;
        private String mCookieString;

        public UpdateCookieTask(String url, String cookieString) {
            mUrl = url;
            mCookieString = cookieString;
        }

        /**
         * Maps the host to a cookie domain by substring match and returns the first matching
         * branch. A URL with no host, or a host that matches none of them, gives null, and that
         * cookie is skipped.
         */
        private String getDomain(String url) {
            String host = URI.create(url).getHost();
            if (host != null) {
                if (host.contains("alpha.example")) {
                    return ".alpha.example";
                }

                if (host.contains("beta.example")) {
                    return ".beta.example";
                }

                if (host.contains("gamma.example")) {
                    return ".gamma.example";
                }

                if (host.contains("delta.example")) {
                    return ".delta.example";
                }

                if (host.contains("app.delta.example")) {
                    return "app.delta.example";
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Parses a header such as "a=1; b=2" into trimmed name and value pairs. An empty
            // string does nothing, and pieces without '=' are skipped.
            if (!mCookieString.isEmpty()) {
                // URI.create and the HttpCookie constructor throw IllegalArgumentException on a
                // malformed URL or cookie name; the catch then ends the loop for all remaining
                // pieces.
                try {
                    String[] cookies = mCookieString.split(";");

                    for (String cookie : cookies) {
                        String[] split = cookie.split("=");

                        if (split.length < 2) {
                            continue;
                        }

                        String domain = getDomain(mUrl);
                        if (domain != null) {
                            final String name = split[0].trim();
                            final String value = split[1].trim();

                            HttpCookie httpCookie = new HttpCookie(name, value);
                            httpCookie.setDomain(domain);
                            httpCookie.setPath("/");
                            httpCookie.setMaxAge(60 * 60 * 24 * 365);
                        }
                    }
                } catch (IllegalArgumentException e) {

                }
            }

            return null;
        }
    }

    public static void setupWebViewCookies() {
        setupWebViewCookies(null);
    }

    public static void setupWebViewCookies(String url) {
    }

    /**
     * Returns at once, while the parsing runs on AsyncTask threads.
     */
    public static void updateWebViewCookies(String url, String cookieString) {
        AsyncTask<Void, Void, Void> task = new UpdateCookieTask(url, cookieString);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Reads the WebView CookieManager's cookie header for the given URL, which may be null when
     * that store holds no cookies for it.
     */
    public static String getCookies(String domain){
        final String cookies = CookieManager.getInstance().getCookie(domain);
        return cookies;
    }

    public static List<Cookie> getAllCookies(String domain) {
        // Requires request() to have been called first, since that is where sClient is created.
        return sClient.cookieJar().loadForRequest(HttpUrl.parse(domain));
    }

    public static class Request {
        private boolean mIsEnableCookie = true;

        private okhttp3.Request.Builder mBuilder;

        private List<String> mLog = new ArrayList<String>();

        /**
         * The app key is read when the Request is built, so request() loads it first. Until a
         * notice response supplies a key, requests go out without the App-Key header.
         */
        public Request() {
            mBuilder = new okhttp3.Request.Builder();

            // add default header
            final String ua = getDefaultAgent();
            mBuilder.addHeader("User-Agent", ua);

            mLog.add("User Agent: " + ua);

            final String hash = Utils.getEncryptedAppHash();
            mBuilder.addHeader("App-Hash", hash);

            mLog.add("App-Hash: <hidden>");

            if (sAppKey != null) {
                mBuilder.addHeader("App-Key", sAppKey);

                mLog.add("App-Key: <hidden>");
            }
        }

        /**
         * Builds a Call without the offline check or the logging that send performs; the caller
         * runs or enqueues it.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }

        /**
         * Removes any Cookie header set on the builder so far.
         */
        public Request disableCookie() {
            mIsEnableCookie = false;
            mBuilder.removeHeader("Cookie");

            return this;
        }

        public Request disableUpdateCookie() {
            mIsEnableCookie = false;

            return this;
        }

        public Request enableCookie() {
            mIsEnableCookie = true;

            return this;
        }

        /**
         * Turns the map into a form-encoded POST body. Null values are logged and sent as empty
         * strings, so {id=null} posts "id=". A null map leaves the method at OkHttp's default GET.
         */
        public Request post(final Map<String, String> params) {
            if (params != null) {
                FormBody.Builder builder = new FormBody.Builder();

                String value;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    value = entry.getValue();
                    if (value == null) {
                        Log.e(Utils.getAppId(), "Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }

                    builder.add(entry.getKey(), value);
                }

                mLog.add("PARAM: " + params.toString());

                mBuilder.post(builder.build());
            }

            return this;
        }

        /**
         * Blocks the current thread. With no network, or no client yet, it returns Error.OFFLINE
         * without making a call. A non-2xx status or an IOException gives Error.NETWORK. A 2xx
         * body, even an empty one, gives a success Result whose getResult() is the body string,
         * because the two-argument Result constructor keeps a String as the result when the error
         * is null.
         */
        public Result send() {
            Result result;
            String body = null;

            if (!Utils.isOnline() || sClient == null) {
                result = new Result(Error.OFFLINE);
            } else {
                try {
                    final Call call = sClient.newCall(mBuilder.build());

                    Response response = call.execute();

                    mLog.add("Code: " + response.code() + " " + response.message());

                    if (response.isSuccessful()) {
                        body = response.body().string();
                    }
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (body != null) {
                    mLog.add("Response: " + body);
                    result = new Result(null, body);
                } else {
                    result = new Result(Error.NETWORK);
                }
            }

            if (App.ENABLE_LOGGER) {
                for (String value : mLog) {
                    // The hex hash code tags every line from one request, so lines from
                    // interleaved requests can be told apart in the log.
                    Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + value);
                }
            }

            return result;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        public Request url(String url) {
            mBuilder.url(url);

            // Inserted at index 0 so the URL is the first log line, even when headers or params
            // were logged before it.
            mLog.add(0, "URL: " + url);

            return this;
        }
    }

    /**
     * Caches the agent in sUserAgent and rebuilds it only while that value is null or empty. It
     * starts from the http.agent system property. On API 17 and up the WebView default replaces
     * it; on older levels a WebSettings built through its hidden constructor replaces it. If that
     * reflection fails, the system property value stays. App.getInstance() must return a context.
     */
    public static String getDefaultAgent() {
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            sUserAgent = System.getProperty("http.agent");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(App.getInstance());
            } else {
                try {
                    // older platforms have no public default user agent, so build WebSettings directly
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);

                    try {
                        WebSettings settings = constructor.newInstance(App.getInstance(), null);
                        sUserAgent = settings.getUserAgentString();
                    } finally {
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return sUserAgent;
    }

    public static Request request() {
        // The client is built once, with 20 second connect, read and write timeouts. Cookies go
        // through SyncCookieHandler, which getAllCookies also reads from.
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(App.getInstance()));

            sClient = new OkHttpClient.Builder()
                    .cookieJar(new SyncCookieHandler())
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
        }

        // Retried on every request() call until a notice response with a non-null app_key arrives;
        // after that the key stays fixed for the process.
        if (sAppKey == null) {
            NoticeResponse response = NoticeBackend.getNoticeResponse();
            if (response != null && response.app_key != null) {
                sAppKey = response.app_key;
            }
        }

        return new Request();
    }
}
