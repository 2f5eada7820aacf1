/*
 * Parses install-step data keyed by name into a map of LangItems, keeping the JSON key order. Each
 * entry may carry a video string and a lang object whose string values are copied into the
 * LangItems map. Only list is filled; fields inherited from Response stay at their defaults.
 */
package torvito.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallStepResponse extends Response {
    public Map<String, LangItems> list;

    public static class Deserializer implements JsonDeserializer<InstallStepResponse> {

        private Map<String, LangItems> processData(JsonObject data) {
            Map<String, LangItems> temp = new LinkedHashMap<>();

            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                // Each value under list must itself be an object, or getAsJsonObject throws.
                JsonObject elements = entry.getValue().getAsJsonObject();

                LangItems langItems = new LangItems();
                if (elements.has("video")) {
                    langItems.setVideo(elements.get("video").getAsString());
                }

                if (elements.has("lang")) {
                    JsonObject langItem = elements.get("lang").getAsJsonObject();

                    // Example: {"a":{"video":"v","lang":{"en":"x"}}} yields key a mapped to a
                    // LangItems with video v and lang {en=x}.
                    for (Map.Entry<String, JsonElement> lang : langItem.entrySet()) {
                        langItems.setLang(lang.getKey(), lang.getValue().getAsString());
                    }
                }

                temp.put(entry.getKey(), langItems);
            }

            return temp;
        }

        @Override
        public InstallStepResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Gson gson = new Gson();
            JsonObject obj;
            try {
                obj = (JsonObject) json;
            } catch (ClassCastException e) {
                // Non-object input falls back to reflective parsing with a default Gson.
                return gson.fromJson(json, InstallStepResponse.class);
            }

            InstallStepResponse response = new InstallStepResponse();
            // Without a list key, list stays null rather than empty.
            if (obj.has("list"))
                response.list = processData(obj.getAsJsonObject("list"));

            return response;
        }
    }
}
