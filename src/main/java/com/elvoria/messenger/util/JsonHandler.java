package com.elvoria.messenger.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the interesting part out of an API answer of the form {"response":...}.
 */
public class JsonHandler {
	private static JsonElement response(String json) {
		return JsonParser.parseString(json).getAsJsonObject().get("response");
	}

	/**
	 * The "response" array without its leading count, as JSON text: {"response":[2,{a},{b}]} gives
	 * [{a},{b}].
	 */
	public static String objectOfArrayToArray(String json) {
		JsonArray array = response(json).getAsJsonArray().deepCopy();
		if (array.size() > 0 && array.get(0).isJsonPrimitive())
			array.remove(0);
		return array.toString();
	}

	/**
	 * The "response" object, or the first object of the "response" array.
	 */
	public static String objectToObject(String json) {
		JsonElement element = response(json);
		if (element.isJsonArray())
			for (JsonElement i : element.getAsJsonArray())
				if (i.isJsonObject())
					return i.toString();
		return element.toString();
	}

	/**
	 * Each element of the "response" array as JSON text: {"response":[[null,5],[null,7]]} gives
	 * "[null,5]" and "[null,7]".
	 */
	public static List<String> objectOfArraysToListOfArrays(String json) {
		List<String> list = new ArrayList<String>();
		for (JsonElement i : response(json).getAsJsonArray())
			list.add(i.toString());
		return list;
	}
}
