package torvito;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * A device's WebView as the page tests need it: a page of the stand-in servers (127.0.0.1) is
 * fetched with the headers given and the CookieManager's cookies, then the WebViewClient hears of
 * it (onPageStarted, onPageFinished), and its title is the page's; a "javascript:" url runs in the
 * page, whose url stays. Pages elsewhere are only recorded. The pages' scripts don't run here: a
 * test makes their bridge calls (call) and answers the alerts of the app's evaluateJs (answer).
 */
@Implements(WebView.class)
public class ShadowPageWebView extends AppTestSupport.ShadowWebViewNoState {
    private static final Pattern EVAL = Pattern.compile("alert\\(\\(function\\(\\)\\{return '(\\d+)\\|' \\+ (.+)\\}\\)\\(\\)\\)");

    @RealObject
    private WebView real;
    private String url;
    private Map<String, String> headers;
    private String page;
    private final List<String> scripts = new ArrayList<>();
    private final List<String> evaluations = new ArrayList<>();

    static ShadowPageWebView of(WebView webView) {
        return (ShadowPageWebView) Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            String script = url.substring("javascript:".length());
            (EVAL.matcher(script).matches() ? evaluations : scripts).add(script);
            return;
        }
        super.loadUrl(url, headers);
        this.url = url;
        this.headers = headers;
        page = url.startsWith("http://127.0.0.1:") ? fetch(url, headers) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageStarted(real, url, null);
                getWebViewClient().onPageFinished(real, url);
            }
        });
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return url;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return page == null || !page.contains("<title>") ? url : page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
    }

    /** The page now shown (its HTML), or null */
    String page() {
        return page;
    }

    /** The scripts the app ran in its pages, in order, less its evaluateJs alerts */
    List<String> scripts() {
        return scripts;
    }

    /** What the page's script does: bridge.method(args), through the bridge's @JavascriptInterface methods */
    Object call(String bridge, String method, Object... args) throws Exception {
        Object target = getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class) && fits(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no " + bridge + "." + method + " for " + args.length + " arguments");
    }

    /** The member follows a link of the page: the WebViewClient may take it, else the web view loads it */
    void follow(String link) {
        if (!getWebViewClient().shouldOverrideUrlLoading(real, link)) {
            loadUrl(link, null);
        }
    }

    /**
     * The page's value of the expression that the app's last evaluateJs of it asked for, as its alert tells it;
     * false when the app left the alert to the web view, which shows it as it is
     */
    boolean answer(String expression, String value) {
        for (int i = evaluations.size() - 1; i >= 0; i--) {
            Matcher eval = EVAL.matcher(evaluations.get(i));
            if (eval.matches() && eval.group(2).equals(expression)) {
                return getWebChromeClient().onJsAlert(real, url, eval.group(1) + "|" + value, new JsResult(result -> { }));
            }
        }
        throw new AssertionError("no evaluation of " + expression + " in " + evaluations);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static String fetch(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
