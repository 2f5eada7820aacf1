/*
 * Reads a dialog description from JSON: title, content and cover are copied only when present,
 * buttons go through the app's shared Gson, and list becomes an ordered string map. Missing keys
 * leave fields null or false. A non-object input falls back to default reflective Gson parsing of
 * DialogResponse.
 */
package torvito.backend.model;

import torvito.core.App;
import torvito.core.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class DialogResponse {
    public String title;
    public String content;
    public String cover;
    public DialogButtonResponse[] buttons;
    public boolean isTextMarkdown;
    public Map<String, String> list;

    public static class Deserializer implements JsonDeserializer<DialogResponse> {
        /**
         * Copies each key of the object, in its JSON order, into a LinkedHashMap; values are read
         * with getAsString, so a nested object value throws.
         */
        private Map<String, String> processData(JsonObject data) {
            Map<String, String> temp = new LinkedHashMap<>();

            for (Map.Entry<String, JsonElement> entry : data.entrySet())
                temp.put(entry.getKey(), entry.getValue().getAsString());

            return temp;
        }

        @Override
        public DialogResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();
            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                return gson.fromJson(json, DialogResponse.class);
            }

            DialogResponse response = new DialogResponse();

            if (obj.has("title"))
                response.title = obj.get("title").getAsString();

            if (obj.has("content"))
                response.content = obj.get("content").getAsString();

            if (obj.has("cover"))
                response.cover = obj.get("cover").getAsString();

            if (obj.has("buttons")) {
                // Logs the raw buttons array before converting it.
                Logger.logMessage("buttons:" + obj.get("buttons").getAsJsonArray());

                // The array is turned back into a string and parsed with App.getGson() into
                // DialogButtonResponse objects.
                response.buttons = App.getGson().fromJson(obj.get("buttons").getAsJsonArray().toString(), DialogButtonResponse[].class);
            }

            // isTextMarkdown defaults to false when the key is absent.
            response.isTextMarkdown = obj.has("isTextMarkdown") && obj.get("isTextMarkdown").getAsBoolean();

            // Without a list key, list stays null rather than empty.
            if (obj.has("list"))
                response.list = processData(obj.getAsJsonObject("list"));

            return response;
        }
    }
}
