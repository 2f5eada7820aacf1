package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** AsyncTask to download ad images and load cached image */
class AdCache extends AsyncTask<String, Void, String> {
  private static final String TAG = "[TorviTo]AdCache";

  private Context mContext = null;
  private String mLocation = null;

  public AdCache(Context context) {
    mContext = context;
  }

  private String generateNativePath(String path) {
    String base = "file://";
    return base + path;
  }

  private String generateTempFileName(String url) {
    String fileName = url.replaceAll("\\(?\\b(http[s]://)[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "").substring(1).replaceAll("/", ".");
    return fileName;
  }

  public String getLocation() {
    return mLocation;
  }

  @Override
  protected String doInBackground(String... params) {

    // Stored before any work so getLocation still reports the requested URL when the download
    // fails.
    mLocation = params[0];
    // Default result is the untouched URL, returned on a non-200 response and on errors.
    String imagePath = mLocation;

    HttpURLConnection httpConnection = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    File outputFile = null;

    try {
      String tempFileName = generateTempFileName(mLocation);
      outputFile = new File(mContext.getCacheDir(), tempFileName);
      if (outputFile.length() > 0) {
        return generateNativePath(outputFile.getAbsolutePath());// already cached
      }
      httpConnection = (HttpURLConnection) (new URL(mLocation)).openConnection();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        httpConnection.setUseCaches(false);
      httpConnection.setConnectTimeout(10000);
      httpConnection.connect();
      if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        inputStream = httpConnection.getInputStream();
        outputStream = new FileOutputStream(outputFile.getAbsolutePath());
        byte[] buffer = new byte[4096];
        int numBytesRead;
        while ((numBytesRead = inputStream.read(buffer)) != -1) {
          /**
           * write the bytes read to the cache file
           */
          outputStream.write(buffer, 0, numBytesRead);
        }
        imagePath = generateNativePath(outputFile.getAbsolutePath());
      }
    } catch (Exception e) {
      Log.d(TAG, e.toString());
      // A partial file is closed and deleted so the length check above cannot later treat it as a
      // cached image.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception e3) {
        }
        outputStream = null;
        outputFile.delete();
      }
    } finally {
      try {
        if (outputStream != null) outputStream.close();
        if (inputStream != null) inputStream.close();
      } catch (Exception e2) {
      }
      if (httpConnection != null) httpConnection.disconnect();
    }
    return imagePath;
  }
}
