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
	/** The "response" part of an API answer, null when it has none. */
	static JsonElement response(String json) {
		// The answer must be a JSON object, or parsing throws.
		return new JsonParser().parse(json).getAsJsonObject().get("response");
	}

	/**
	 * The "response" array without its leading count, as JSON text: {"response":[2,{a},{b}]} gives
	 * [{a},{b}].
	 */
	public static String objectOfArrayToArray(String json) {
		JsonArray response = response(json).getAsJsonArray(), array = new JsonArray();
		for (int i = 0; i < response.size(); i++)
			if (i > 0 || !response.get(i).isJsonPrimitive())
				array.add(response.get(i));
		return array.toString();
	}

	/**
	 * The "response" object, or the first object of the "response" array.
	 */
	public static String objectToObject(String json) {
		JsonElement element = response(json);
		// An array with no object falls back to the whole array's text.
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
		// A missing or non-array response makes this throw.
		for (JsonElement i : response(json).getAsJsonArray())
			list.add(i.toString());
		return list;
	}
}
