/*
 * Builds an AffiliatesResponse from JSON by taking the affiliates array and converting each
 * element into an Affiliate with a default Gson instance. Only the affiliates field is filled;
 * success and message from Response are not read here.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AffiliatesResponse extends Response {
    public Affiliate[] affiliates;

    public static class Deserializer implements JsonDeserializer<AffiliatesResponse> {
        /**
         * Returns an empty array for an empty list; each element must be a JSON object, or the
         * cast throws ClassCastException.
         */
        private Affiliate[] getAffiliates(JsonArray list, Gson gson) {
            List<Affiliate> affiliates = new ArrayList<>();
            if (list.size() == 0)
                return affiliates.toArray(new Affiliate[0]);
            if (list.isJsonArray()) {
                for (JsonElement affiliate : list.getAsJsonArray())
                    affiliates.add(gson.fromJson((JsonObject) affiliate, Affiliate.class));
            }
            return affiliates.toArray(new Affiliate[affiliates.size()]);
        }

        @Override
        public AffiliatesResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();
            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (AffiliatesResponse) gson.fromJson(json, Response.class);
            }

            AffiliatesResponse response = new AffiliatesResponse();
            // The affiliates key must exist and hold an array; otherwise get returns null or
            // getAsJsonArray throws.
            response.affiliates = getAffiliates(obj.get("affiliates").getAsJsonArray(), gson);

            return response;
        }
    }
}
