/*
 * Builds and sends ad, offer and affiliate requests and turns their JSON bodies into Result
 * objects. fetchOffers and fetchAllAds send a form made by buildParams. That form carries device
 * identifiers, mode-specific counts and the base64 list from getSyncedAppIds, which merges
 * launcher packages from getLauncherPackages with selected SyncTable rows. fetchAffiliates sends
 * no form. Each fetch returns either Result(null, parsedResponse) or a Result holding an error
 * code, while the static helpers clear stored ad rows or a cached preference, or encode all
 * installed package names.
 */
package torvito.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.AdTable;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdBackend {
  /**
   * Mode constants chosen by each fetch; they pick the request tag in getRequestName and the
   * per-mode parameters in buildParams.
   */
  private static final int GET_AD = 1;
  private static final int GET_ALL_AD = 2;
  private static final int GET_OFFER = 3;
  private static final int GET_BUDDY = 4;

  /**
   * Removes only the "installed_apps" entry from the default preferences and leaves every other
   * key untouched; apply() writes to disk asynchronously.
   */
  public static void clearInstalledAppsCache(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    sp.edit()
        .remove("installed_apps")
        .apply();
  }

  /**
   * Builds the request tag, e.g. GET_OFFER gives "AdBackend.offers"; a mode outside the four
   * constants leaves the bare "AdBackend." prefix.
   */
  private static String getRequestName(int mode) {
    String request = "AdBackend.";
    switch (mode) {
      case GET_ALL_AD:
        request += "getAllAd";
        break;
      case GET_AD:
        request += "getAd";
        break;
      case GET_OFFER:
        request += "offers";
        break;
      case GET_BUDDY:
        request += "affiliates";
        break;
    }
    return request;
  }

  /**
   * Deletes every stored AdTable row in one call.
   */
  public static void clearAds() {
    SugarRecord.deleteAll(AdTable.class);
  }

  public static String getInstalledAppsList() {
    // Collecting into a set collapses duplicates, and the resulting order is unspecified.
    Set<String> installedApps = new HashSet<String>();
    List<ApplicationInfo> packages =
        App.getInstance().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo packageInfo : packages) {
      installedApps.add(packageInfo.packageName);
    }
    // Set.toString gives "[com.a, com.b]"; stripping the brackets and spaces leaves "com.a,com.b",
    // which is then base64-encoded.
    return Utils.base64Encode(installedApps.toString()
        .replaceAll("\\[|\\]", "")
        .replaceAll(" ", ""));
  }

  /**
   * The encoded list becomes the "fkw" parameter in buildParams.
   */
  private String getSyncedAppIds() {
    Set<String> appList = getLauncherPackages();
    // Adds the app id of each SyncTable row whose status is 3, 4, 5, 6 or 7 to the launcher set;
    // ids already present are not repeated because the target is a set.
    List<SyncTable> autoSelectedApps = Select.from(SyncTable.class)
        .whereOr(Condition.prop("status").eq(6),
            Condition.prop("status").eq(4),
            Condition.prop("status").eq(5),
            Condition.prop("status").eq(7),
            Condition.prop("status").eq(3))
        .list();
    if (autoSelectedApps != null) {
      for (SyncTable app : autoSelectedApps) {
        appList.add(app.getAppId());
      }
    }
    // add the current app's package unless running in alt domain mode
    if (!Config.isAltDomain) {
      appList.add(Utils.getPackageName());
    }
    // Joins with commas before encoding, e.g. {com.a, com.b} becomes "com.a,com.b"; an empty set
    // joins to an empty string.
    return Utils.base64Encode(TextUtils.join(",", appList));
  }

  // packages of all apps that have a MAIN activity
  private synchronized static Set<String> getLauncherPackages() {
    new HashSet<String>();
    Set<String> launcherSet = new HashSet<String>();
    PackageManager pm = App.getInstance().getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    List<ResolveInfo> list = null;
    // A RuntimeException from the query leaves list null, so the method returns an empty set
    // instead of throwing.
    try {
      list = pm.queryIntentActivities(intent, 0);
    } catch (RuntimeException e) {

    }
    if (null != list) {
      for (ResolveInfo resInfo : list) {
        launcherSet.add(resInfo.activityInfo.applicationInfo.packageName);
      }
    }
    return launcherSet;
  }

  /**
   * Returns OFFLINE without sending anything when there is no network; a failed request's own
   * Result is passed back unchanged.
   */
  public Result fetchOffers() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    // With Config.useDropboxAds set, the body comes from a fixed external JSON file and no form is
    // sent.
    if (Config.useDropboxAds) {
      //Get from drop box
      Http.Request request = Http.newRequest();
      request.setUrl("https://www.dropbox.com/s/0000000000000/sample_ads_json.json?dl=1");
      request.setTag(getRequestName(GET_OFFER));
      result = request.executeForBody();
    } else {
      Http.Request request = Http.newRequest();
      request.get();
      request.setUrl(Link.getAdUrl);
      request.postForm(buildParams(GET_OFFER));
      request.setTag(getRequestName(GET_OFFER));
      result = request.executeForBody();
    }
    // On a successful request, an unparseable body or an unsuccessful response without a message
    // becomes DATA. An unsuccessful response with a non-empty message becomes CUSTOM carrying that
    // message.
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      AdsResponse adsResponse = null;
      try {
        adsResponse = App.getGson().fromJson(json, AdsResponse.class);
      } catch (JsonSyntaxException e) {

      }
      if (adsResponse != null) {
        if (adsResponse.success) {
          return new Result(null, adsResponse);
        } else {
          if (adsResponse.message != null && !adsResponse.message.isEmpty()) {
            return new Result(torvito.core.Error.CUSTOM, adsResponse.message);
          }
        }
      }
      result = new Result(torvito.core.Error.DATA);
    }
    return result;
  }

  /**
   * Identifier fields udid, adid and app are left out when null or empty. GET_AD sets ads=1,
   * GET_ALL_AD and GET_OFFER both set prv=1 and ads=24, and GET_BUDDY adds neither.
   */
  private Map<String, String> buildParams(int type) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("v", "2");
    params.put("view", "json");
    params.put("app_type", Utils.getSecurityStatus());
    String feedKW = getSyncedAppIds();
    params.put("fkw", feedKW); //feed key words
    String androidId = Utils.getAndroidId();
    String adId = Utils.getAdvertisingId();
    String packageName = Utils.getPackageName();
    if (androidId != null && !androidId.isEmpty()) {
      params.put("udid", androidId);
    }
    if (adId != null && !adId.isEmpty()) {
      params.put("adid", adId);
    }
    if (packageName != null && !packageName.isEmpty()) {
      params.put("app", packageName);
    }
    if (type == GET_AD) {
      params.put("ads", "1");
    } else if (type == GET_ALL_AD) {
      params.put("prv", "1");
      params.put("ads", "24");
    } else if (type == GET_OFFER) {
      params.put("prv", "1");
      params.put("ads", "24");
    }
    params.put("grp", "mc");
    // dbc=1 is sent only when ProfileBackend.shouldShowDoubleBonus() returns true.
    if (ProfileBackend.shouldShowDoubleBonus()) {
      params.put("dbc", "1");
    }
    params.put("mdl", Utils.getDeviceModel());
    return params;
  }

  /**
   * There is no connectivity check here, and any failed request is reported as NETWORK rather than
   * passed through.
   */
  public Result fetchAllAds() {
    String url = Link.getAdUrl;

    Http.Request request = Http.newRequest();
    request.post();
    request.setUrl(url);
    request.postForm(buildParams(GET_ALL_AD));
    request.setTag(getRequestName(GET_ALL_AD));
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      // Gson yields null for the literal body "null", so this check reports EMPTY apart from the
      // DATA case of an unparseable body.
      if (json == null || json.equalsIgnoreCase("null")) {
        return new Result(torvito.core.Error.EMPTY);
      }
      AdsResponse adsResponse = null;
      try {
        adsResponse = App.getGson().fromJson(json, AdsResponse.class);
      } catch (JsonSyntaxException e) {

      }
      // Requires the success flag; a false flag or a parse failure both end as DATA.
      if (adsResponse != null && adsResponse.success) {
        return new Result(null, adsResponse);
      }
      result = new Result(torvito.core.Error.DATA);
    } else {
      result = new Result(torvito.core.Error.NETWORK);
    }
    return result;
  }

  /**
   * Sends a plain request with no form. Any body that parses to a non-null object counts as
   * success because no success flag is checked, and a failed request's Result is returned as is.
   */
  public Result fetchAffiliates() {
    String url = Link.affiliatesUrl;

    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl(url);
    request.setTag(getRequestName(GET_BUDDY));
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      AffiliatesResponse response = null;
      try {
        response = App.getGson().fromJson(json, AffiliatesResponse.class);
      } catch (JsonSyntaxException e) {

      }
      if (response != null) {
        return new Result(null, response);
      }
      result = new Result(torvito.core.Error.DATA);
    }
    return result;
  }
}
