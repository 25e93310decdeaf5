/*
 * One Gson instance, built once, does all conversions. Its adapter writes an org.json value by
 * splicing in its text. It reads one by parsing the next JSON value with Gson's parser and
 * rebuilding the org.json type from that text.
 */
package vms.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field-based JSON conversion of objects. org.json's JSONObject and JSONArray are written as their
 * own JSON text and read back from it.
 */
public class JsonUtils {
	/**
	 * nullSafe writes null fields as JSON null and reads JSON null as null, so the adapter never
	 * sees null.
	 */
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(JSONObject.class, new OrgJsonAdapter(false).nullSafe())
			.registerTypeAdapter(JSONArray.class, new OrgJsonAdapter(true).nullSafe())
			.create();

	public static String toJsonString(Object object) {
		return gson.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	private static class OrgJsonAdapter extends TypeAdapter<Object> {
		private final boolean array;

		OrgJsonAdapter(boolean array) {
			this.array = array;
		}

		@Override
		public void write(JsonWriter out, Object value) throws IOException {
			// jsonValue puts the text in unquoted, so it nests as JSON instead of becoming a
			// string.
			out.jsonValue(value.toString());
		}

		@Override
		public Object read(JsonReader in) throws IOException {
			// The whole next value is consumed from the stream and turned back into compact text
			// for the org.json constructor.
			String text = JsonParser.parseReader(in).toString();
			try {
				return array ? new JSONArray(text) : new JSONObject(text);
			} catch (JSONException e) {
				// A JSONException, e.g. an array where a JSONObject is declared, becomes Gson's
				// unchecked JsonParseException and leaves fromJson.
				throw new JsonParseException(e);
			}
		}
	}
}
