// Stand-in for the suite's JSON helper; the parsing is Gson's.
package com.tallarix.common.util.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonParserUtils {
	private static final JsonParserUtils DEFAULT = new JsonParserUtils();

	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	public Map<String, Object> jsonToMap(String json) {
		return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
	}
}
