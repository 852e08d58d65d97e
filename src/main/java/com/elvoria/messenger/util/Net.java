package com.elvoria.messenger.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Net {
	/**
	 * GETs the url and returns the body as text, also for an error status such as the 401 of a
	 * refused login. An unreachable server throws IOException.
	 */
	public static String request(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			// getInputStream throws for a status of 400 or more, so the error stream is read
			// instead; with no error body it is null and "" is returned.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			return in == null ? "" : IOUtils.toString(in, "UTF-8");
		} finally {
			// Runs only after the body has been read in full, also when reading fails.
			connection.disconnect();
		}
	}

	/**
	 * 0: no error; 1: captcha needed; 2: authorization failed; 3: http signature refused (retry over
	 * https); 9: flood control; -1: any other error or an unreadable answer.
	 */
	public static int errorCheck(String body) {
		JsonElement error;
		try {
			// A body that is not JSON, or whose root is no object, yields -1.
			JsonElement root = new JsonParser().parse(body);
			if (!root.isJsonObject())
				return -1;
			error = ((JsonObject) root).get("error");
		} catch (Exception e) {
			return -1;
		}
		if (error == null)
			return 0;
		// A string error is matched by its name; an object error is matched by its numeric
		// error_code.
		if (error.isJsonPrimitive()) {
			String name = error.getAsString();
			if (name.equals("need_captcha"))
				return 1;
			if (name.equals("invalid_client") || name.equals("invalid_grant"))
				return 2;
			return -1;
		}
		JsonElement code = error.isJsonObject() ? error.getAsJsonObject().get("error_code") : null;
		// An error object without error_code yields -1.
		switch (code == null ? -1 : code.getAsInt()) {
			case 14:
				return 1;
			case 5:
				return 2;
			case 16:
				return 3;
			case 9:
				return 9;
			default:
				return -1;
		}
	}
}
