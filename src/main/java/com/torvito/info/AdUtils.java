package com.torvito.info;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Collects the device info that ad requests and install tracking send, off the main thread, then
 * calls onload() on the main thread. Callers override onload() to carry on with their request.
 */
public class AdUtils {

  /**
   * When set (for example "http://127.0.0.1:8080"), every request of the SDK goes to this server
   * in place of the scheme and host of its URL; null keeps the SDK's own hosts.
   */
  public static String serverUrl = null;

  /** The info of the latest request; null until the first one completes */
  private static DeviceInfo mDeviceInfo = null;

  public static DeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  public static boolean isDeviceInfoReady() {
    return mDeviceInfo != null;
  }

  /** Points a URL of the SDK at serverUrl when that is set */
  public static String toServer(String url) {
    return serverUrl == null ? url : url.replaceFirst("^https?://[^/]+", serverUrl);
  }

  public void onload() {
  }

  /** Collects the info anew, so that a referrer stored since the last request is sent too */
  public void request(Context context) {
    final Context appContext = context.getApplicationContext();
    new AsyncTask<Void, Void, DeviceInfo>() {
      @Override
      protected DeviceInfo doInBackground(Void... params) {
        return new DeviceInfo(appContext);
      }

      @Override
      protected void onPostExecute(DeviceInfo info) {
        mDeviceInfo = info;
        onload();
      }
    }.execute();
  }
}
