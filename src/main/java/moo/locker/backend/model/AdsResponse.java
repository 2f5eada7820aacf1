package moo.locker.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.f;
import com.google.gson.h;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AdsResponse extends Response {
	public boolean no_offer;
	public String reason = "";
	public Ad[] ads;

	/**
	 * Builds an AdsResponse by hand. A JSON value that is not an object falls back to plain
	 * Response parsing.
	 */
	public static class Deserializer implements JsonDeserializer<AdsResponse> {
		@Override
		public AdsResponse deserialize(f json, Type type, e context)
				throws JsonParseException {
			Gson gson = new Gson();
			h jobj;
			try {
				jobj = (h) json;
			} catch (ClassCastException e) {
				return (AdsResponse) gson.a(json, Response.class);
			}

			AdsResponse r = new AdsResponse();
			r.success = jobj.a("success").getAsBoolean();
			r.message = jobj.a("message").getAsString();
			if (jobj.a("reason") != null){
				r.reason = jobj.a("reason").getAsString();
			}

			List<Ad> ads = new ArrayList<>();
			f data = jobj.a("ads");
			if (data != null && data.isJsonArray()) {
				for (f elem : data.getAsJsonArray()) {
					ads.add(gson.a((h) elem, Ad.class));
				}
			}
			// An absent or non-array "ads" value gives an empty array, so r.ads is never null.
			r.ads = ads.toArray(new Ad[ads.size()]);

			return r;
		}
	}
}
