/*
 * Turns a JSON reply into an AdsResponse through a custom Gson deserializer: it reads success,
 * message and an optional reason, then converts each element of the ads array into an Ad with a
 * fresh default Gson.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response {
    public Ad[] ads;
    public boolean no_offer;
    public String ads_reason = "";

    public static class Deserializer implements JsonDeserializer<AdsResponse> {
        @Override
        public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();
            JsonObject obj;
            // Any input that is not a JSON object makes this cast fail, and the reply is then
            // parsed as a plain Response instead.
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AdsResponse) gson.fromJson(json, Response.class);
            }
            AdsResponse response = new AdsResponse();
            response.success = obj.get("success").getAsBoolean();
            response.message = obj.get("message").getAsString();
            // reason is optional; without it ads_reason keeps its empty-string default.
            if (obj.get("reason") != null)
                response.ads_reason = obj.get("reason").getAsString();

            List<Ad> ads = new ArrayList<>();
            JsonElement el = obj.get("ads");
            // A missing or non-array ads key leaves the list empty, so ads becomes a zero-length
            // array, never null; no_offer is not read here and stays false.
            if (el != null && el.isJsonArray())
                for (JsonElement ad : el.getAsJsonArray())
                    ads.add(gson.fromJson((JsonObject) ad, Ad.class));
            response.ads = ads.toArray(new Ad[ads.size()]);

            return response;
        }
    }
}
