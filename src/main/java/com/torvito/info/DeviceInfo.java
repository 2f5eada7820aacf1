package com.torvito.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.torvito.TorvitoAdBroadcastReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What ad requests ("ad") and install tracking ("track") tell the network about the device */
public class DeviceInfo {

  private final String mDeviceId;
  private final String mPackageName;
  private final String mReferrer;
  private final int mScreenWidth;
  private final int mScreenHeight;

  DeviceInfo(Context context) {
    mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    mPackageName = context.getPackageName();
    // stored by TorvitoAdBroadcastReceiver when the install referrer arrived
    mReferrer = context.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE)
        .getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null);
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    mScreenWidth = metrics.widthPixels;
    mScreenHeight = metrics.heightPixels;
  }

  /** "key=value" URL parameters, values encoded; "track" adds the install referrer */
  public String[] toArray(String purpose) {
    List<String> params = new ArrayList<String>();
    add(params, "did", mDeviceId);
    add(params, "pkg", mPackageName);
    add(params, "model", Build.MODEL);
    add(params, "brand", Build.MANUFACTURER);
    add(params, "osv", Build.VERSION.RELEASE);
    add(params, "lang", Locale.getDefault().getLanguage());
    add(params, "sw", String.valueOf(mScreenWidth));
    add(params, "sh", String.valueOf(mScreenHeight));
    if ("track".equals(purpose)) {
      add(params, "referrer", mReferrer);
    }
    return params.toArray(new String[0]);
  }

  private static void add(List<String> params, String key, String value) {
    if (value == null) {
      return;
    }
    try {
      params.add(key + "=" + URLEncoder.encode(value, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      params.add(key + "=" + value);
    }
  }
}
