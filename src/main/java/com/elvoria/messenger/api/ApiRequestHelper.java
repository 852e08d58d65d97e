/*
 * Builds signed request URLs for the api.vk.com method endpoint from the account held in Globals,
 * and strips response envelopes down to the parts callers parse. Parameters are URL-encoded into a
 * query string. An MD5 signature is taken over the method path, the query, the access token and
 * the account secret. The request URL is returned with that signature appended. Both URL builders
 * return an empty string when there is no account or no secret, so callers get "" rather than an
 * exception.
 */
package com.elvoria.messenger.api;

import android.util.Log;

import com.elvoria.messenger.exceptions.AuthException;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.MD5;
import com.elvoria.messenger.util.Settings;

import java.net.URLEncoder;
import java.util.Map;

public class ApiRequestHelper {

	/**
	 * Replaces only the first occurrence of `what`. An empty `what` leaves the builder unchanged,
	 * and any exception is logged and swallowed.
	 */
	public static void replace(StringBuilder where, String what, String toWhat) {
		try {
			int index = where.indexOf(what);
			if (index != -1&&what.length()>0)
				where.replace(index, index + what.length(), toWhat);
		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);

		}
	}

	/**
	 * Pairs follow the map's iteration order, and each value goes through String.valueOf first, so
	 * a null value becomes "null". If encoding fails, the whole string collapses to "". For
	 * example, {a:"1 2"} gives "a=1+2".
	 */
	private static String buildParamsString(Map<String, String> params) {
		String reqstr = "";
		if (params != null && params.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String key : params.keySet()) {
				builder.append(key).append("=");
				reqstr = "";
				try {
					builder.append(URLEncoder.encode(
							String.valueOf(params.get(key)), "utf-8"));
				} catch (Exception e) {
					return reqstr;
				}
				builder.append("&");
			}
			// Drops the trailing '&' added after the last pair.
			builder.replace(builder.length() - 1, builder.length(), "");
			reqstr = builder.toString();
		}
		return reqstr;
	}

	public static String buildApiRequest(String method,
			Map<String, String> params) {
		if (Globals.account == null)
			return "";
		String reqstr = buildParamsString(params);

		if (Globals.account.getSecret() == null
				|| Globals.account.getSecret().length() <= 0)
			return "";
		StringBuilder builder;
		builder=new StringBuilder();
		// The signed text is the path and query with the secret appended directly after the token,
		// with no separator. Host and scheme are not part of it, so the same sig is valid over
		// http or https.
		builder.append("/method/").append(method).append("?").append(reqstr);
		if (reqstr.length() > 0)
			builder.append("&access_token=");
		else
			builder.append("access_token=");
		builder.append(Globals.account.getAccessToken()).append(Globals.account.getSecret());
		String sig = MD5.getMD5(builder.toString());

		builder = new StringBuilder();
		builder.append(Settings.isNoHttps() ? "http://api.vk.com/method/"
				: "https://api.vk.com/method/").append(method).append("?")
				.append(reqstr);

		if (reqstr.length() > 0)
			builder.append("&access_token=");
		else
			builder.append("access_token=");

		// The sig is added after signing, so it is never part of its own input.
		builder.append(Globals.account.getAccessToken()).append("&sig=").append(sig);

		return builder.toString();
	}

	/**
	 * Signs exactly like buildApiRequest, but always uses https and ignores Settings.isNoHttps().
	 * Callers use it as the retry when Net.errorCheck returns 3.
	 */
	public static String buildHTTPApiRequest(String method,
			Map<String, String> params) {
		if (Globals.account == null)
			return "";
		String reqstr = buildParamsString(params);

		if (Globals.account.getSecret() == null
				|| Globals.account.getSecret().length() <= 0)
			return "";

		StringBuilder builder;
		builder = new StringBuilder();
		builder.append("/method/").append(method).append("?").append(reqstr);
		if (reqstr.length() > 0)
			builder.append("&access_token=");
		else
			builder.append("access_token=");
		builder.append(Globals.account.getAccessToken()).append(Globals.account.getSecret());
		String sig = MD5.getMD5(builder.toString());

		builder = new StringBuilder();
		builder.append("https://api.vk.com/method/").append(method).append("?")
				.append(reqstr);

		if (reqstr.length() > 0)
			builder.append("&access_token=");
		else
			builder.append("access_token=");

		builder.append(Globals.account.getAccessToken()).append("&sig=").append(sig);
		return builder.toString();
	}

	public static String buildLongPollRequest(String key, String server, int ts,
			int wait) {
		// `server` is inserted as given, so it must already include the host and path, without a
		// scheme.
		return "http://" + server + "?act=a_check&key=" + key + "&ts=" + ts
				+ "&wait=" + wait + "&mode=2";

	}

	/**
	 * Returns null for a response of "[0]". Otherwise it drops the first and last characters and
	 * returns "[" plus everything from the first '{'. For example, {"response":[3,{"a":1}]}
	 * becomes [{"a":1}], which drops the leading count. If there is no '{', substring throws and
	 * the fallback returns from the first '[' instead.
	 */
	public static String convertJsonToArray(String json) throws AuthException {
		if (json.contains("user revoke access for this token"))
			throw new AuthException();
		if (json.contains("response\":[0]"))
			return null;
		String str = json.substring(1, json.length() - 1);
		try {
			return "[" + str.substring(str.indexOf("{"), str.length());
		} catch (Exception e) {
			Log.d("vkmdebug", "", e);

		}
		return str.substring(str.indexOf("["), str.length());
	}

	public static String[] convertJsonToElements(String json) throws AuthException {
		if (json.contains("user revoke access for this token"))
			throw new AuthException();
		// Cuts one leading character and two trailing characters. For example,
		// {"response":[{"a":1},{"b":2}]} becomes {"a":1},{"b":2} after the next line, and then
		// splits into two objects.
		String str = json.substring(1, json.length() - 2);
		str = str.substring(str.indexOf("{"), str.length());
		return str.replace("},{", "}###DIV###{").split("###DIV###");
	}

}
