/*
 * Fetches an ad as JSON on a background thread, then on the main thread checks its type and status
 * and, for a valid 200 reply, downloads every image it refers to before handing the result to the
 * ResponseInterface. cacheImage starts one AdCache per image link plus one for the app icon; each
 * completion calls onImageCached, which rewrites the ad's markup or icon to the local path and
 * fires the response once the number of finished downloads reaches the total. The mAdResult and
 * counter fields are shared by these callbacks and are set by cacheImage before any download
 * starts.
 */
package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** AsyncTask to load an ad and cache its images */
class AdRequest extends AsyncTask<String, Void, AdResult> {
  private static final String TAG = "[TorviTo]AdRequest";

  private ResponseInterface mResponse = null;
  private Context mContext = null;
  private int mRequestType = -1;

  private AdResult mAdResult = null;
  private int mTotalImageCount = 0;
  private int mCurrentImageCount = 0;

  public AdRequest(Context context, ResponseInterface response, int requestType) {
    mContext = context;
    mResponse = response;
    mRequestType = requestType;
  }

  /**
   * The total is fixed before any task starts. Callbacks arrive on the main thread, which is
   * running this method, so none can see a partial count. With no links and no icon, no task
   * starts and mResponse is called at once.
   */
  private void cacheImage(AdResult ad) {
    final ArrayList<String> urls = pullLinks(ad.getAds());
    mAdResult = ad;
    mTotalImageCount = urls.size();
    if (mTotalImageCount == 0 && ad.getAppIconURL() == null) {
      mResponse.onResponse(ad);
      return;
    }
    if (ad.getAppIconURL() != null) {
      mTotalImageCount++;
      final AsyncTask<String, Void, String> cache = new AdCache(mContext) {
        @Override
        protected void onPostExecute(String filepath) {
          String url = getLocation();
          onImageCached("appicon", url, filepath);
        }
      };
      Log.d(TAG, "Ad Icon is loading, url: " + ad.getAppIconURL());
      cache.execute(ad.getAppIconURL());
    }
    for (int i = 0; i < urls.size(); i++) {
      final AsyncTask<String, Void, String> cache = new AdCache(mContext) {
        @Override
        protected void onPostExecute(String filepath) {
          String url = getLocation();
          onImageCached("ads", url, filepath);
        }
      };
      cache.execute(urls.get(i));
    }
  }

  /**
   * Runs on the main thread from each AdCache's onPostExecute. When a download failed, filepath
   * equals url, so replace leaves the markup unchanged, but the download still counts toward the
   * total.
   */
  private void onImageCached(String type, String url, String filepath) {
    mCurrentImageCount++;
    if (type.equals("appicon")) {
      mAdResult.setAppIconUrl(filepath);
    } else if (type.equals("ads")) {
      mAdResult.replace(url, filepath);
    }
    if (mCurrentImageCount == mTotalImageCount) {
      mResponse.onResponse(mAdResult);
    } else {
      Log.d(TAG, (mTotalImageCount - mCurrentImageCount) + " image pending...");
    }
  }

  private ArrayList<String> pullLinks(String text) {
    Pattern pattern = Pattern.compile("\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))");
    Matcher matcher = pattern.matcher(text);
    ArrayList<String> links = new ArrayList<String>();
    while (matcher.find()) {
      String link = matcher.group();
      if (link == null) {
        continue;
      }
      if (link.startsWith("(") && link.endsWith(")")) {
        link = link.substring(1, link.length() - 1);
      }
      links.add(link);
    }
    return links;
  }

  /**
   * cancel(true) interrupts the background fetch, and AsyncTask then skips onPostExecute, so the
   * ResponseInterface is not called for an aborted request; image downloads already started by
   * cacheImage are separate tasks and keep running.
   */
  public void abort() {
    Log.d(TAG, "abort Ad");
    cancel(true);
  }

  @Override
  protected AdResult doInBackground(String... params) {
    Log.d(TAG, "load Ad");

    AdResult ad = new AdResult();
    // params[0] is the ad URL; status stays -1 if the connection fails before a response code is
    // read.
    ad.location = params[0];

    HttpURLConnection httpConnection = null;
    try {
      httpConnection = (HttpURLConnection) (new URL(ad.location)).openConnection();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        httpConnection.setUseCaches(false);
      httpConnection.setConnectTimeout(10000);
      httpConnection.connect();
      ad.status = httpConnection.getResponseCode();
      ad.message = httpConnection.getResponseMessage();

      final InputStream input = (InputStream) httpConnection.getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(input));

      String str;
      // Lines are joined without separators, which JSON parsing tolerates.
      while ((str = reader.readLine()) != null) {
        ad.content += str;
      }
      // On a parse failure the JSON object stays null, so getAdsType returns -1 and onPostExecute
      // treats the reply as the wrong type.
      ad.init();
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    } finally {
      if (httpConnection != null) httpConnection.disconnect();
    }
    return ad;
  }

  @Override
  protected void onPostExecute(AdResult ad) {

    // A reply of the wrong ad type is turned into a failure unless it has already failed. Any
    // status other than 200 leads to no caching, and goes to mResponse as it is.
    if (ad.getAdsType() != mRequestType && ad.status != -1) {
      ad.status = -1;
      ad.message = "Fail to load ads. Check if space id is valid.";
      ad.content = "";
      Log.d(TAG, "ads loaded is not valid, check space id");
    } else if (ad.status == HttpURLConnection.HTTP_OK) {
      Log.d(TAG, "Ad Received and loading content now...");
      cacheImage(ad);
      return;
    }
    mResponse.onResponse(ad);
  }
}
