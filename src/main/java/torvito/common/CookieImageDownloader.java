/*
 * Picasso downloader that adds the app's HTTP cookie header to every image connection it opens, so
 * image requests carry the same session as the app's other HTTP calls.
 */
package torvito.common;

import android.content.Context;
import android.net.Uri;

import torvito.core.Http;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CookieImageDownloader extends UrlConnectionDownloader {

    public CookieImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection conn = super.openConnection(uri);
        conn.setRequestProperty("Cookie", Http.getCookieHeader());
        return conn;
    }
}
