package moo.locker.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import moo.locker.util.Utils;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.CookieJar;

/**
 * Shares cookies between HTTP requests and the WebView cookie store, so cookies set on either side
 * carry over.
 */
public class SyncCookieHandler implements CookieJar {
	private CookieManager webviewCookieManager;

	/**
	 * Creates a cookie handler backed by the WebView cookie store.
	 */
	public SyncCookieHandler() {
		webviewCookieManager = CookieManager.getInstance();
	}

	/**
	 * A language cookie for one fixed host and path "/". It has no expiry, so it lasts only for
	 * the session.
	 */
	private Cookie createNonPersistentCookie(String url) {
		return new Cookie.Builder().domain("cookiehost.example").path("/")
				.name("lang").value(Utils.getCurrentLang()).httpOnly().secure()
				.build();
	}

	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		String urlString = url.toString();
		String cookiesString = webviewCookieManager.getCookie(urlString);
		if (cookiesString != null && !cookiesString.isEmpty()) {
			// Split the cookie string returned by webkit
			String[] cookieHeaders = cookiesString.split(";");
			List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
			// Convert the cookie strings to Cookie objects
			for (String header : cookieHeaders) {
				cookies.add(Cookie.parse(url, header));
			}
			// Return the list of cookies with the non-persistent cookie added
			cookies.add(createNonPersistentCookie(cookiesString));
			return cookies;
		}

		// When the WebView has no cookies for this URL, the language cookie is not sent either.
		return Collections.emptyList();
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		String urlString = url.toString();
		for (Cookie cookie : cookies) {
			// Convert Cookie object to cookie string and let webkit save it
			webviewCookieManager.setCookie(urlString, cookie.toString());
		}
	}

}
