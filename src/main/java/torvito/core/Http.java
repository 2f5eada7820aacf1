/*
 * Builds and runs OkHttp requests for the app and keeps its own cookie store in the CookiesTable
 * database table, alongside the WebView cookie manager. newRequest lazily creates one shared
 * client and refreshes the App-Key from the cached notice. It then returns a Request whose
 * constructor stamps User-Agent, App-Hash and App-Key headers. Callers chain setUrl, then get,
 * post or setJson, then postForm, and finish with executeForBody or executeForUrl, which wrap the
 * outcome in a Result and flush the request's log lines. Response cookies go into CookiesTable as
 * Gson-serialized HttpCookie rows keyed by name, and getCookieHeader reads them back into one
 * header string.
 */
package torvito.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.SyncCookieHandler;
import torvito.database.CookiesTable;
import torvito.util.Utils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Http {
    /**
     * Shared by every Request; null until the first newRequest call, and the execute methods
     * report OFFLINE while it is still null.
     */
    private static OkHttpClient httpClient;
    /**
     * Cached user agent; it is public so it can be set directly, and a null or empty value makes
     * getUserAgent compute it again.
     */
    public static String userAgent = null;
    /**
     * Last app_key taken from the cached notice; once set it stays until a later notice carries a
     * non-null key.
     */
    private static String appKey = null;

    /**
     * Clears only the WebView cookie manager, not the CookiesTable rows; clearStoredCookies
     * handles those.
     */
    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, removal is asynchronous and the callback result is ignored; older
            // releases use the synchronous deprecated call.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Rebuilds a Cookie header value from every stored row: each JSON value is deserialized into
     * an HttpCookie and written as name=value, joined with "; ". Rows a=1 and b=2 give "a=1; b=2";
     * an empty table gives an empty string.
     */
    public static String getCookieHeader() {
        List<CookiesTable> cookies2 = (List<CookiesTable>) CookiesTable.listAll(CookiesTable.class);

        StringBuilder result = new StringBuilder();

        boolean first = true;
        for (CookiesTable cookie : cookies2) {
            HttpCookie httpCookie = App.getGson().fromJson(cookie.getValue(), HttpCookie.class);

            // The separator goes before every entry except the first, so no trailing "; " is left.
            if (!first) {
                result.append("; ");
            } else {
                first = false;
            }
            String name = httpCookie.getName();
            String value = httpCookie.getValue();
            result.append(name).append("=").append(value);
        }
        return result.toString();
    }

    public static String getUserAgent() {
        if (userAgent == null || userAgent.isEmpty()) {
            // API 17 and up expose the default agent directly; the result is cached in the static
            // field for later calls.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(App.getInstance());

            } else {
                // Older releases have no public accessor, so the hidden WebSettings constructor is
                // opened by reflection; any failure, including a missing constructor, falls back
                // to the JVM's http.agent property.
                try {
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        WebSettings settings = constructor.newInstance(App.getInstance(), null);
                        userAgent = settings.getUserAgentString();
                    } finally {
                        // Restores the accessibility flag whether or not instantiation succeeded.
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            }

        }

        return userAgent;
    }


    public static void clearStoredCookies() {
        CookiesTable.deleteAll(CookiesTable.class);
    }

    /**
     * Factory every caller should use: on first use it builds the shared client with 20-second
     * connect, read and write timeouts and SyncCookieHandler as the cookie jar, which the execute
     * methods and newCall depend on.
     */
    public static Http.Request newRequest() {
        if (httpClient == null) {
            PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(App.getInstance()));
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS).cookieJar(new SyncCookieHandler()).build();
        }
        // Refreshed on every call so a new key in the cached notice reaches the App-Key header of
        // the Request created below; a missing notice or key leaves the previous key in place.
        NoticeResponse cachedUpdate = NoticeBackend.loadCachedUpdate();
        if (cachedUpdate != null) {
            if (cachedUpdate.app_key != null) {
                appKey = cachedUpdate.app_key;
            }
        }
        return new Http.Request();
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; the first pass
     * writes zero bytes because n starts at 0. The stream is not closed here.
     */
    private static ByteArrayOutputStream readAll(InputStream input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = 0; n != -1; n = input.read(buffer)) {
            byteArrayOutputStream.write(buffer, 0, n);
        }
        return byteArrayOutputStream;
    }

    /**
     * Returns the WebView cookie manager's cookies for url, which are kept apart from
     * CookiesTable.
     */
    public static String getCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }

    /**
     * Background task that turns a "name=value; name=value" string into CookiesTable rows for a
     * recognized domain.
     */
    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
        private String mUrl;
        private String mCookieString;

        public UpdateCookieTask(String url, String str) {
            mUrl = url;
            mCookieString = str;
        }

        /**
         * Picks a cookie domain by substring match on the host, checked in the order written; the
         * first match wins, and a host matching none yields null, which makes doInBackground skip
         * every cookie.
         */
        private String getDomain(String url) {
            String domain = null;
            // The regex splits on one or two slashes; when the text before the first slash is
            // empty the whole url is parsed, otherwise only that leading part.
            String[] temp = url.split("//?");
            URI dom = URI.create(temp[0].isEmpty() ? url : temp[0]);

            String host = dom.getHost();
            if (host != null) {
                if (host.contains("alpha.example")) {
                    domain = ".alpha.example";
                } else if (host.contains("bravo.example")) {
                    domain = ".bravo.example";
                } else if (host.contains("charlie.example")) {
                    domain = ".charlie.example";
                } else if (host.contains("delta.example")) {
                    domain = ".delta.example";
                } else if (host.contains("app.delta.example")) {
                    domain = "app.delta.example";
                }
            }

            return domain;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!mCookieString.isEmpty()) {
                // An IllegalArgumentException from an invalid cookie name or an unparsable URI
                // silently ends processing of all remaining pairs.
                try {
                    String[] cookies = mCookieString.split(";");

                    for (String rawCookie : cookies) {
                        // Pairs without '=' are skipped; only the text between the first and
                        // second '=' becomes the value, so "t=a=b" stores "a".
                        String[] temp = rawCookie.split("=");
                        if (temp.length >= 2) {
                            String druk = getDomain(mUrl);
                            if (druk != null) {
                                String name = temp[0].trim();
                                String value = temp[1].trim();

                                HttpCookie cook = new HttpCookie(name, value);
                                cook.setDomain(druk);
                                cook.setPath("/");
                                // One year in seconds (365 × 86400).
                                cook.setMaxAge(31536000);

                                // Upserts by name alone: an existing row with the same name is
                                // overwritten whatever its domain.
                                Select select = Select.from(CookiesTable.class);
                                Condition[] conditions = new Condition[1];
                                Condition condition = Condition.prop("name");
                                condition.eq(name);
                                conditions[0] = condition;
                                CookiesTable cookie = (CookiesTable) select.where(conditions).first();
                                if (cookie == null) {
                                    cookie = new CookiesTable();
                                    cookie.setName(cook.getName());
                                }
                                cookie.setValue(App.getGson().toJson(cook, HttpCookie.class));
                                cookie.save();
                            }

                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            return null;
        }
    }

    /**
     * Fluent builder around one okhttp3 request; the setters only record state, and postForm reads
     * paramsInQuery, jsonBody and url, so setUrl and get or setJson must come before it.
     */
    public static class Request {
        private okhttp3.Request.Builder requestBuilder;
        /**
         * Collected while building and executing, then written out in one batch at the end of each
         * execute call.
         */
        private List<String> logs = new ArrayList<String>();
        private String url;
        /**
         * Only executeForBody reads this; executeForUrl never stores cookies.
         */
        private boolean saveCookies = true;
        // Set by get(): postForm puts the params on the URL's query instead of a form body.
        private boolean paramsInQuery;
        // Set by setJson(): postForm sends the params as one JSON object.
        private boolean jsonBody;


        /**
         * Runs getUserAgent and Utils.getEncryptedTime for every request, and each header is added
         * only when its value is non-null. appKey is read as the last newRequest call left it.
         */
        public Request() {
            requestBuilder = new okhttp3.Request.Builder();
            String userAgent = getUserAgent();
            if (userAgent != null) {
                requestBuilder.addHeader("User-Agent", userAgent);
                logs.add("User Agent: " + userAgent);
            }

            String hash = Utils.getEncryptedTime();
            if (hash != null) {
                requestBuilder.addHeader("App-Hash", hash);
                logs.add("App-Hash: " + hash);
            }

            if (appKey != null) {
                requestBuilder.addHeader("App-Key", appKey);
                logs.add("App-Key: " + appKey);
            }
        }

        public Request setTag(String url) {
            requestBuilder.tag(url);
            return this;
        }

        /**
         * Only sets a flag; the request method stays GET unless postForm attaches a body.
         */
        public Request get() {
            paramsInQuery = true;
            return this;
        }

        /**
         * Turns off query mode but leaves jsonBody as it was.
         */
        public Request post() {
            paramsInQuery = false;
            return this;
        }

        public Request setJson() {
            jsonBody = true;
            return this;
        }

        /**
         * FORCE_NETWORK sends no-cache, so the response is not served from an HTTP cache.
         */
        public Request setNoCache() {
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            return this;
        }

        /**
         * Also disables cookie saving, unlike disableCookieSaving, which leaves the headers
         * untouched.
         */
        public Request removeCookies() {
            saveCookies = false;
            requestBuilder.removeHeader("Cookie");
            return this;
        }

        public Request disableCookieSaving() {
            saveCookies = false;
            return this;
        }

        public Request enableCookieSaving() {
            saveCookies = true;
            return this;
        }

        /**
         * Runs the call synchronously on the calling thread and returns the final URL after OkHttp
         * follows redirects, not the body. Only a 2xx response yields a URL; any other code or an
         * IOException becomes NETWORK, and no connectivity or no shared client becomes OFFLINE.
         */
        public Result executeForUrl() {
            Result result;
            String url2 = null;

            if (Utils.isNetworkConnected() && httpClient != null) {
                try {
                    Response response = httpClient.newCall(requestBuilder.build()).execute();
                    int code = response.code();
                    logs.add("Code: " + code + " " + response.message());
                    Logger.logUrl("Location:" + response.request().url());
                    if (response.isSuccessful()) {
                        url2 = response.request().url().toString();
                    }
                    // The body is never read, so closing the response here releases the
                    // connection.
                    response.close();
                } catch (IOException e) {
                    logs.add("Error: " + e.getMessage());
                }

                if (url2 != null) {
                    logs.add("Response: " + url2);
                    // With a null error, Result stores the String as its payload, not in its url
                    // field.
                    result = new Result(null, url2);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }

            // Each line carries this Request's hash code in hex, so lines from concurrent requests
            // can be told apart.
            for (String log : logs) {
                Logger.logMessage("HTTP[" + Integer.toHexString(hashCode()) + "] " + log);
            }
            return result;
        }

        public Request removeAppKey() {
            requestBuilder.removeHeader("App-Key");
            return this;
        }

        /**
         * Runs synchronously and returns the response body as a UTF-8 string. The body is read for
         * any status code, so an error page still comes back without an error; only an IOException
         * gives NETWORK.
         */
        public Result executeForBody() {
            Result result;
            String js = null;

            if (Utils.isNetworkConnected() && httpClient != null) {
                try {
                    Response response = httpClient.newCall(requestBuilder.build()).execute();
                    logs.add("Code: " + response.code() + " " + response.message());
                    if (response.isSuccessful()) {
                        // Cookies are stored only for 2xx responses and only while saving is
                        // enabled.
                        if (saveCookies) {
                            saveResponseCookies(response);
                        }
                    }
                    InputStream ppanjang = response.body().byteStream();
                    js = readAll(ppanjang).toString("UTF-8");
                } catch (IOException e) {
                    logs.add("Error: " + e.getMessage());
                }

                if (js != null) {
                    logs.add("Response: " + js);
                    result = new Result(null, js);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }

            for (String log : logs) {
                Logger.logMessage("HTTP[" + Integer.toHexString(hashCode()) + "] " + log);
            }
            return result;
        }


        /**
         * Attaches params in one of three ways, checked in this order. Query mode appends them to
         * the URL from setUrl, which must have run because that URL is parsed here. JSON mode
         * posts them as one JSON object, and otherwise they are posted as a form. Null params
         * change nothing; null values become empty strings in query and form mode.
         */
        public Request postForm(Map<String, String> params) {
            if (params != null && paramsInQuery) {
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
                }
                logs.add("PARAM: " + params.toString());
                // Replaces the URL given to the builder in setUrl with one that carries the query.
                requestBuilder.url(urlBuilder.build());
            } else if (params != null && jsonBody) {
                logs.add("PARAM: " + params.toString());
                requestBuilder.post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), new JSONObject(params).toString()));
            } else if (params != null) {
                FormBody.Builder formBuilder = new FormBody.Builder();

                for (Map.Entry<String, String> param : params.entrySet()) {
                    String value = param.getValue();
                    if (value == null) {
                        Log.e(Utils.getPackageName(), "Http post(), value is null, key=" + param.getKey());
                        value = "";
                    }
                    formBuilder.add(param.getKey(), value);
                }
                logs.add("PARAM: " + params.toString());
                requestBuilder.post(formBuilder.build());
            }
            return this;
        }

        public Request setUrl(String url) {
            this.url = url;

            // An empty value (the default) leaves the URL as it is.
            if (Config.trackingPrefix != null && !Config.trackingPrefix.isEmpty()) {
                this.url += "&dbm=" + Config.trackingPrefix;
            }

            if (Config.debugSuffix != null && !Config.debugSuffix.isEmpty() && this.url.contains("charlie")) {
                this.url += "&dbm_key=" + Config.debugSuffix;
            } else if (Config.trackingSuffix != null && !Config.trackingSuffix.isEmpty() && this.url.contains("bravo")) {
                this.url += "&dbm_key=" + Config.trackingSuffix;
            } else if (Config.debugPrefix != null && !Config.debugPrefix.isEmpty() && this.url.contains("delta")) {
                this.url += "&dbm_key=" + Config.debugPrefix;
            }

            requestBuilder.url(this.url);
            // Inserted at the head so the URL is the first log line, ahead of the header lines
            // added by the constructor.
            logs.add(0, "URL: " + this.url);
            return this;
        }


        /**
         * Hands the built call to the caller for its own use; needs newRequest to have created the
         * shared client first.
         */
        public Call newCall() {
            return httpClient.newCall(requestBuilder.build());
        }

        /**
         * Upserts every Set-Cookie cookie into CookiesTable by name, stored as Gson JSON so
         * getCookieHeader can rebuild it, and logs the accepted name=value pairs.
         */
        private void saveResponseCookies(Response response) {
            List<String> cookies = response.headers("Set-Cookie");

            StringBuilder result = new StringBuilder();

            boolean first = true;
            for (String set : cookies) {
                // A header that HttpCookie.parse rejects is skipped; the other headers are still
                // processed.
                try {
                    List<HttpCookie> httpCookies = HttpCookie.parse(set);
                    for (HttpCookie cookie : httpCookies) {
                        String name = cookie.getName();
                        String value = cookie.getValue();

                        Select select = Select.from(CookiesTable.class);
                        Condition[] conditions = new Condition[1];
                        Condition condition = Condition.prop("name");
                        condition.eq(name);
                        conditions[0] = condition;
                        CookiesTable cookieTable = (CookiesTable) select.where(conditions).first();


                        // A value of "0" with no max age is taken as a deletion: the stored row is
                        // removed and the cookie is left out of the log line.
                        if (value != null && value.equals("0") && cookie.getMaxAge() == -1) {
                            if (cookieTable != null) {
                                cookieTable.delete();
                            }
                            continue;
                        }

                        if (cookieTable == null) {
                            cookieTable = new CookiesTable();
                            cookieTable.setName(name);
                        }
                        cookieTable.setValue(App.getGson().toJson(cookie, HttpCookie.class));
                        cookieTable.save();

                        if (!first) {
                            result.append("; ");
                        } else {
                            first = false;
                        }
                        result.append(cookie.getName()).append("=").append(cookie.getValue());
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            logs.add("Update-Cookie: " + result.toString());
        }
    }
}
