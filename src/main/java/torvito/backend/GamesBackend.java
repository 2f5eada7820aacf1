/*
 * Posts a code to a caller-given URL and parses the reply as EncryptResponse, returning OFFLINE,
 * NETWORK, DATA or a success Result.
 */
package torvito.backend;

import torvito.backend.model.EncryptResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class GamesBackend {
  /**
   * Sends the code as form field "code". A failed request and a null body both give NETWORK, while
   * a body that does not parse gives DATA.
   */
  public Result encryptCode(String encryptUrl, String code) {
    if (!Utils.isNetworkConnected()) {
      return new Result(torvito.core.Error.OFFLINE);
    }
    Map<String, String> params = new HashMap<String, String>();
    params.put("code", code);
    Http.Request request = Http.newRequest();
    request.setUrl(encryptUrl);
    request.setTag("encrypt");
    request.postForm(params);
    Result result = request.executeForBody();
    if(result.isSuccess()) {
      String json = (String) result.getPayload();
      if(json != null) {
        EncryptResponse response = null;
        try {
          response = App.getGson().fromJson(json, EncryptResponse.class);
        } catch (JsonSyntaxException e) {

        }
        if(response != null) {
          return new Result(null, response);
        }
        return new Result(torvito.core.Error.DATA);
      }
    }
    return new Result(torvito.core.Error.NETWORK);
  }
}
