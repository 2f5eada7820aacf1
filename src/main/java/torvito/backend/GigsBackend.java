/*
 * Fetches gig task lists and single video or redirect-page tasks, reports or skips them, and wraps
 * parsed JSON replies in Result objects. Most public methods check connectivity, post a form built
 * by buildRequestParams to Link.tasksUrl or Link.taskUrl, and then parse the body with Gson. The
 * action string passed to buildRequestParams selects the "op" and extra fields, so it must match a
 * case label exactly. When Config.useDropboxGigs is set, the get and verify methods read fixed
 * JSON files instead and send no form. The preferences and context from the constructor are read
 * only while parameters are built.
 */
package torvito.backend;

import android.content.Context;
import android.os.Bundle;

import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.GigsLabelCatResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;
import com.screenshot.ScreenshotController;

import java.util.ArrayList;
import java.util.HashMap;

public class GigsBackend {
  /**
   * prefs supplies the auto-skip flag and context the usage and screenshot permission checks, both
   * used only in buildRequestParams.
   */
  private final SharedPreferencesUtil prefs;
  private final Context context;

  public GigsBackend(Context context) {
    this.context = context;
    prefs = new SharedPreferencesUtil(context);
  }

  /**
   * Outcome rules shared by the fetch methods: OFFLINE before any request, DATA when parsing fails
   * (the exception is swallowed and leaves null), and NETWORK for a failed request or a null body.
   */
  public Result fetchFeaturedTasks() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl(Link.tasksUrl);
    // An empty Bundle means only the common fields, the list_featured op and the two permission
    // flags are sent.
    request.postForm(buildRequestParams("GigsBackend.getFeaturedTasks", new Bundle()));
    request.setTag("GigsBackend.getFeaturedTasks");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        GigsCatResponse[] response = null;
        try {
          // The body is parsed as a GigsFeaturedResponse array, which the assignment requires to
          // be a subtype of GigsCatResponse, so callers receive the payload typed as
          // GigsCatResponse[].
          response = App.getGson().fromJson(json, GigsFeaturedResponse[].class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result fetchLabelCatTasks() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl(Link.tasksUrl);
    // This action sends jv=1 with the permission flags and no op field.
    request.postForm(buildRequestParams("GigsBackend.getLabelCatTasks", new Bundle()));
    request.setTag("GigsBackend.getLabelCatTasks");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        GigsLabelCatResponse[] response = null;
        try {
          response = App.getGson().fromJson(json, GigsLabelCatResponse[].class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Posts op=report_prob with tid and, if present, sid; a parsed reply is passed through
   * wrapYoutubeResult.
   */
  public Result reportYoutube(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl(Link.taskUrl);
    request.postForm(buildRequestParams("GigsBackend.reportYoutube", args));
    request.setTag("GigsBackend.reportYoutube");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return wrapYoutubeResult(response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Posts op=skip with tid; unlike reportYoutube, the parsed reply is wrapped directly.
   */
  public Result skipVideo(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl(Link.taskUrl);
    request.postForm(buildRequestParams("GigsBackend.skipVideo", args));
    request.setTag("GigsBackend.skipVideo");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result verifyRedirectPage(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    // In fixed-file mode the request has no form and no tag, so args are ignored.
    if (Config.useDropboxGigs) {
      Http.Request request = Http.newRequest();
      request.setUrl("https://www.dropbox.com/s/1111111111111/auto_redirect_page_json.json?dl=1");
      result = request.executeForBody();
    } else {
      Http.Request request = Http.newRequest();
      request.setUrl(Link.taskUrl);
      // Sends op=watched, plus tid and a hash field when args hold them.
      request.postForm(buildRequestParams("GigsBackend.verifyRedirectPage", args));
      request.setTag("GigsBackend.verifyRedirectPage");
      result = request.executeForBody();
    }
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        AutoRedirectGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, AutoRedirectGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  public Result verifyYoutube(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    if (Config.useDropboxGigs) {
      Http.Request request = Http.newRequest();
      request.setUrl("https://www.dropbox.com/s/2222222222222/youtube_view_json.json?dl=1");
      result = request.executeForBody();
    } else {
      Http.Request request = Http.newRequest();
      request.setUrl(Link.taskUrl);
      // The action keeps the spelling "verifiyYoutube" because buildRequestParams matches the same
      // literal case label; changing only one side would drop the watched op and tid fields.
      request.postForm(buildRequestParams("GigsBackend.verifiyYoutube", args));
      request.setTag("GigsBackend.verifiyYoutube");
      result = request.executeForBody();
    }
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return wrapYoutubeResult(response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Has no connectivity check and returns the raw body string as payload; a null or empty body is
   * treated like a failed request and gives NETWORK.
   */
  public Result loadUrl(String url) {
    Http.Request request = Http.newRequest();
    request.setUrl(url);
    request.setTag("GigsBackend.loadUrl");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null && !json.isEmpty()) {
        return new Result(null, json);
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Sends op=get_video; in fixed-file mode it reads the same file as verifyYoutube.
   */
  public Result getYoutube(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    if (Config.useDropboxGigs) {
      Http.Request request = Http.newRequest();
      request.setUrl("https://www.dropbox.com/s/2222222222222/youtube_view_json.json?dl=1");
      result = request.executeForBody();
    } else {
      Http.Request request = Http.newRequest();
      request.setUrl(Link.taskUrl);
      request.postForm(buildRequestParams("GigsBackend.getYoutube", args));
      request.setTag("GigsBackend.getYoutube");
      result = request.executeForBody();
    }
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        YoutubeGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, YoutubeGigsResponse.class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return wrapYoutubeResult(response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Reads a fixed text file whatever the config says, with no form, and parses it as an array of
   * YoutubeGigsResponse.
   */
  public Result getPoliceVideo() {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Http.Request request = Http.newRequest();
    request.setUrl("https://www.dropbox.com/s/3333333333333/youtube_task.txt?dl=1");
    request.setTag("GigsBackend.getPoliceVideo");
    Result result = request.executeForBody();
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        YoutubeGigsResponse[] response = null;
        try {
          response = App.getGson().fromJson(json, YoutubeGigsResponse[].class);
        } catch (JsonSyntaxException e) {

        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * Wraps a reply as a success with no error; reportYoutube, verifyYoutube and getYoutube return
   * through it.
   */
  private Result wrapYoutubeResult(YoutubeGigsResponse response) {
    return new Result(null, response);
  }

  /**
   * Sends op=get_page; in fixed-file mode it shares its file with verifyRedirectPage.
   */
  public Result getRedirectPage(Bundle args) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Result result;
    if (Config.useDropboxGigs) {
      Http.Request request = Http.newRequest();
      request.setUrl("https://www.dropbox.com/s/1111111111111/auto_redirect_page_json.json?dl=1");
      result = request.executeForBody();
    } else {
      Http.Request request = Http.newRequest();
      request.setUrl(Link.taskUrl);
      request.postForm(buildRequestParams("GigsBackend.getRedirectPage", args));
      request.setTag("GigsBackend.getRedirectPage");
      result = request.executeForBody();
    }
    if (result.isSuccess()) {
      String json = (String) result.getPayload();
      if (json != null) {
        AutoRedirectGigsResponse response = null;
        try {
          response = App.getGson().fromJson(json, AutoRedirectGigsResponse.class);
        } catch (JsonSyntaxException e) {
        }
        if (response != null) {
          return new Result(null, response);
        } else {
          return new Result(torvito.core.Error.DATA);
        }
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }

  /**
   * args and action must be non-null, since args is read directly and a switch on a null String
   * throws NullPointerException. An action with no matching case gets only the common fields and
   * v=3.
   */
  public HashMap<String, String> buildRequestParams(String action, Bundle args) {
    HashMap<String, String> params = new HashMap<String, String>();

    // This value is always replaced below, so the final "view" depends only on
    // video_webview_control.
    params.put("view", "json");
    if (Config.debugGigs) {
      params.put("dbg", "1");
    }

    if (args.containsKey("is_featured") && args.getBoolean("is_featured",
        false)) {
      params.put("ft", "1");
    }

    // cid is sent only for a category above zero, so 0 or a missing key sends nothing.
    if (args.containsKey("video_category") && args.getInt("video_category", 0) >
        0) {
      params.put("cid", String.valueOf(args.getInt("video_category", 0)));
    }

    if (args.getBoolean("video_webview_control", false)) {
      params.put("view", "web");
    } else {
      params.put("view", "json");
    }

    if (args.containsKey("video_check") && args.getInt("video_check") == 1) {
      params.put("video_check", "1");
    }
    // exclude_gid must hold an ArrayList<String>, or the cast throws ClassCastException. Each
    // element gets an indexed key, so ["a","b"] gives exclude_gid[0]=a and exclude_gid[1]=b.
    if (args.containsKey("exclude_gid") && args.getSerializable("exclude_gid") != null) {
      ArrayList<String> listGigsId = (ArrayList<String>) args.getSerializable("exclude_gid");
      if (listGigsId != null) {
        int gigsId = 0;
        for (String video : listGigsId) {
          params.put("exclude_gid[" + gigsId + "]", video);
          gigsId++;
        }
      }
    }

    if (args.containsKey("ty") && args.getString("ty", null) != null) {
      params.put("ty", args.getString("ty", null));
    }

    // ard reports the stored auto-skip preference as "1" or "0", defaulting to "0" when unset.
    boolean isAutoSkipYoutube = prefs.getBoolean("yt_is_auto_skip", false);
    params.put("ard", (isAutoSkipYoutube ? "1" : "0"));

    // Both permission flags are computed on every call but sent only by the three task-list cases.
    String canTrackUsage = String.valueOf(AppUsageStateManager.canTrackUsage(context) ? 1 : 0);
    String canTakeScreenshot = String.valueOf(ScreenshotController.hasAnyPermission
        (context) ? 1 : 0);
    params.put("v", "3");
    switch (action) {
      case "GigsBackend.getTasks":
        params.put("app_use", canTrackUsage);
        params.put("app_sc", canTakeScreenshot);
        break;
      case "GigsBackend.getLabelCatTasks":
        params.put("jv", "1");
        params.put("app_use", canTrackUsage);
        params.put("app_sc", canTakeScreenshot);
        break;
      case "GigsBackend.getFeaturedTasks":
        params.put("op", "list_featured");
        params.put("app_use", canTrackUsage);
        params.put("app_sc", canTakeScreenshot);
        break;
      case "GigsBackend.getYoutube":
        params.put("op", "get_video");
        break;
      case "GigsBackend.getRedirectPage":
        params.put("op", "get_page");
        break;
      case "GigsBackend.verifiyYoutube":
      case "GigsBackend.verifyRedirectPage":
        params.put("op", "watched");
        // Without tid, neither tid nor hsh is sent, even if ts is present.
        if (args.containsKey("tid")) {
          params.put("tid", args.getString("tid"));
          if (args.containsKey("ts")) {
            // Example: tid "42" with ts 1000 passes "42,1000" to Utils.encryptString; ts is read
            // with getInt.
            params.put("hsh", Utils.encryptString(args.getString("tid") +
                "," + args.getInt("ts")));
          }
        }
        break;
      case "GigsBackend.skipVideo":
        params.put("op", "skip");
        // tid is put even when absent, in which case getString returns null and the map holds a
        // null value.
        params.put("tid", args.getString("tid"));
        break;
      case "GigsBackend.reportYoutube":
        params.put("op", "report_prob");
        if (args.containsKey("sid")) {
          params.put("sid", args.getString("sid"));
        }
        params.put("tid", args.getString("tid"));
        break;
    }

    return params;
  }
}
