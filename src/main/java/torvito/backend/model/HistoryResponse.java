/*
 * Deserializes a history reply into pending and completed arrays of mixed entry objects.
 * deserialize reads success and message, then runs processData on each of the two arrays;
 * processData tests keys in a fixed order and converts each entry with a default Gson into the
 * first type whose test passes. Entries matching no test are dropped, so the output arrays can be
 * shorter than the input.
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

public class HistoryResponse extends Response {
    public Object[] pending;
    public Object[] completed;

    public static class Deserializer implements JsonDeserializer<HistoryResponse> {
        // Each entry becomes an Ad, a Referrer or a Cashback, depending on which key it carries
        private List<Object> processData(JsonArray data, Gson gson) {
            List<Object> temp = new ArrayList<>();

            for (JsonElement element : data) {
                // Every element must be a JSON object, or this cast throws ClassCastException.
                JsonObject obj = (JsonObject) element;

                // ad_id is tested first: an entry with a non-empty ad_id becomes an Ad even if it
                // also has r_name, while a null or empty ad_id lets it fall through to the next
                // test.
                if (obj.has("ad_id")) {
                    String id = null;
                    // A JSON null value makes getAsString throw UnsupportedOperationException,
                    // which is swallowed here, leaving id null.
                    try {
                        id = obj.get("ad_id").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (id != null && !id.isEmpty()) {
                        temp.add(gson.fromJson(obj, Ad.class));
                        continue;
                    }
                }

                if (obj.has("r_name")) {
                    String id = null;
                    try {
                        id = obj.get("r_name").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (id != null && !id.isEmpty()) {
                        temp.add(gson.fromJson(obj, Referrer.class));
                        continue;
                    }
                }

                // This last test needs an id key and a non-empty name string.
                if (obj.has("id")) {
                    String id = null;
                    try {
                        id = obj.get("name").getAsString();
                    } catch (UnsupportedOperationException e) {
                    }
                    if (id != null && !id.isEmpty()) {
                        temp.add(gson.fromJson(obj, Cashback.class));
                        continue;
                    }
                }
            }

            return temp;
        }

        @Override
        public HistoryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();
            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return (HistoryResponse) gson.fromJson(json, Response.class);
            }

            HistoryResponse response = new HistoryResponse();
            // success, message, pending and completed must all be present, and pending and
            // completed must be arrays.
            response.success = obj.get("success").getAsBoolean();
            response.message = obj.get("message").getAsString();
            // temp is reused for the second list once the first has been copied into pending.
            List<Object> temp = processData(obj.get("pending").getAsJsonArray(), gson);
            response.pending = temp.toArray(new Object[temp.size()]);
            temp = processData(obj.get("completed").getAsJsonArray(), gson);
            response.completed = temp.toArray(new Object[temp.size()]);
            return response;
        }
    }
}
