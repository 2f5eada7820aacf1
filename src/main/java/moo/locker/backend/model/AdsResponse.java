/*
 * Parses an ads API reply with Gson. The nested deserializer reads the common success and message
 * fields, the optional reason and no_offer values, and turns each element of the ads array into an
 * Ad.
 */
package moo.locker.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response {
	public boolean no_offer;
	/**
	 * Defaults to an empty string, so a reply without a reason still leaves a non-null value.
	 */
	public String reason = "";
	public Ad[] ads;

	public static class Deserializer implements JsonDeserializer<AdsResponse> {
		@Override
		public AdsResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context)
				throws JsonParseException {
			Gson gson = new Gson();
			JsonObject jobj;
			try {
				jobj = (JsonObject) json;
			} catch (ClassCastException e) {
				return (AdsResponse) gson.fromJson(json, Response.class);
			}

			AdsResponse r = new AdsResponse();
			// success and message must be present, because get returns null for a missing member
			// and the chained call then throws.
			r.success = jobj.get("success").getAsBoolean();
			r.message = jobj.get("message").getAsString();
			if (jobj.get("reason") != null){
				r.reason = jobj.get("reason").getAsString();
			}
			if (jobj.get("no_offer") != null){
				r.no_offer = jobj.get("no_offer").getAsBoolean();
			}

			List<Ad> ads = new ArrayList<>();
			JsonElement data = jobj.get("ads");
			// A missing or non-array ads member yields an empty array rather than leaving ads
			// null.
			if (data != null && data.isJsonArray()) {
				for (JsonElement elem : data.getAsJsonArray()) {
					ads.add(gson.fromJson((JsonObject) elem, Ad.class));
				}
			}
			r.ads = ads.toArray(new Ad[ads.size()]);

			return r;
		}
	}
}
