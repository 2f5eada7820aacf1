/*
 * Shares cookies between OkHttp and the WebView CookieManager. Each outgoing request gets the
 * CookieManager's cookies for its URL plus a language cookie. Cookies from each response are
 * passed to Locker.setAppCookie and also written into CookieManager.
 */
package torvito.common;

import android.webkit.CookieManager;

import torvito.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import moo.locker.Locker;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {
    private CookieManager cookieManager = CookieManager.getInstance();

    public static Cookie buildLangCookie() {
        // Fixed-domain cookie named "lang" whose value is the current language code, marked secure
        // and httpOnly.
        return new Cookie.Builder().domain("service.example").path("/").name("lang").value(Utils.getLanguageCode()).httpOnly().secure().build();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookie = null;
        try {
            // An IllegalStateException from CookieManager leaves cookie null, which is treated as
            // having no cookies.
            cookie = this.cookieManager.getCookie(urlString);
        } catch (IllegalStateException e) {
        }
        if (cookie == null || cookie.isEmpty()) {
            // With no stored cookies, the lang cookie is not added either.
            return Collections.emptyList();
        }
        // CookieManager returns one "a=1; b=2" string. Each piece is parsed against the URL, and
        // pieces that fail to parse are dropped.
        String[] sa = cookie.split(";");
        List<Cookie> list = new ArrayList<>(sa.length);
        for (String single : sa) {
            Cookie c = Cookie.parse(url, single);
            if (!(c == null || c.value() == null || c.name() == null)) {
                list.add(c);
            }
        }
        list.add(buildLangCookie());
        return list;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        Locker.setAppCookie(url, cookies);
        for (Cookie cookie : cookies) {
            // Each cookie is stored under the full URL string in its Set-Cookie form.
            this.cookieManager.setCookie(urlString, cookie.toString());
        }
    }
}
