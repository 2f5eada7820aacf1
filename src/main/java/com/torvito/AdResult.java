package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** json element to handle downloaded ads */
class AdResult {
  private static final String TAG = "[TorviTo]AdResult";

  private JSONObject mJson = null;

  public String location = "";
  public String message = "";
  public String content = "";
  public String icon = "";
  /**
   * -1 marks a failed or rejected load; AdRequest also sets it when the ad type does not match.
   */
  public int status = -1;

  private void setAds(String ads) {
    try {
      mJson.put("ads", ads);
    } catch (JSONException e) {
      Log.d(TAG, e.toString());
    }
  }

  public String getAds() {
    if (mJson != null) {
      try {
        String aContent = mJson.getString("ads");
        aContent = aContent.replaceAll("\\\\", "");
        aContent = aContent.replaceAll("javascript:void\\(0\\)", "close://now");
        return aContent;
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public int getAdsID() {
    if (mJson != null) {
      try {
        return mJson.getInt("sid");
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return -1;
  }

  public int getAdsType() {
    if (mJson != null) {
      try {
        return Integer.parseInt(mJson.getString("ad_type"));
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return -1;
  }

  public Bitmap getAppIcon() {
    if (mJson != null) {
      try {
        String filepath = mJson.getString("app_icon_view").replaceAll("file://", "");
        File file = new File(filepath);
        if (file.isFile()) {
          Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
          file.delete();
          return bitmap;
        }
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public String getAppIconURL() {
    if (mJson != null) {
      try {
        return mJson.getString("app_icon_view").replaceAll("\\\\", "");
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public String getAppname() {
    if (mJson != null) {
      try {
        return mJson.getString("app_name").replaceAll("\\\\", "");
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public String getCss() {
    if (mJson != null) {
      try {
        return mJson.getString("ads_css");
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public JSONObject getJSON() {
    return mJson;
  }

  public String getTrackerLink() {
    if (mJson != null) {
      try {
        return mJson.getString("tracking_link");
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
    return null;
  }

  public void init() {
    try {
      mJson = new JSONObject(content.toString());
    } catch (Exception e) {
      message = e.toString();
      mJson = null;
    }
  }

  /**
   * Works on the cleaned text from getAds, so the stored markup also loses its backslashes besides
   * having oldTag swapped for newTag.
   */
  protected void replace(String oldTag, String newTag) {
    setAds(getAds().replace(oldTag, newTag));
  }

  public void setAppIconUrl(String url) {
    if (mJson != null) {
      try {
        mJson.put("app_icon_view", url);
      } catch (Exception e) {
        Log.d(TAG, e.toString());
      }
    }
  }
}
