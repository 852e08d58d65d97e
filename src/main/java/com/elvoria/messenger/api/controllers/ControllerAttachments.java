/*
 * Fetches attachment metadata by id list. Each method sends one signed request through
 * ApiRequestHelper and Net, unwraps the response array with JsonHandler, deserializes it with the
 * shared Globals.gson, and stamps every item with a fixed type string. Any failure in this chain
 * is logged and turns into an empty list.
 */
package com.elvoria.messenger.api.controllers;

import android.util.Log;

import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.entity.attachments.ApiAudio;
import com.elvoria.messenger.api.entity.attachments.ApiDoc;
import com.elvoria.messenger.api.entity.attachments.ApiPhoto;
import com.elvoria.messenger.api.entity.attachments.ApiVideo;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.JsonHandler;
import com.elvoria.messenger.util.Net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ControllerAttachments {
	/**
	 * `pids` is sent unchanged as the "photos" parameter, so the caller must supply the id list
	 * already formatted for the server.
	 */
	public static List<ApiPhoto> getPhoto(String pids) {
		List<ApiPhoto> list;
		try {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("photos", pids);
			String ans = Net.request(ApiRequestHelper.buildApiRequest(
					"photos.getById", hm));

			ans = JsonHandler.objectOfArrayToArray(ans);
			ApiPhoto tmp[] = Globals.gson.fromJson(ans, ApiPhoto[].class);

			for (ApiPhoto i : tmp)
				i.setType("photo");

			// Arrays.asList gives a fixed-size list backed by the array, so add or remove throws
			// UnsupportedOperationException. The empty list returned on failure is a mutable
			// ArrayList.
			list = Arrays.asList(tmp);

		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);
			list = new ArrayList<ApiPhoto>();
		}

		return list;
	}

	public static List<ApiVideo> getVideos(String vids) {
		List<ApiVideo> list;
		try {

			HashMap<String, String> hm = new HashMap<String, String>();
			// Uses the "videos" parameter with the video.get method, not a getById method like the
			// other three.
			hm.put("videos", vids);
			String ans = Net.request(ApiRequestHelper.buildApiRequest(
					"video.get", hm));

			ans = JsonHandler.objectOfArrayToArray(ans);
			ApiVideo tmp[] = Globals.gson.fromJson(ans, ApiVideo[].class);

			for (ApiVideo i : tmp)
				i.setType("video");

			list = Arrays.asList(tmp);

		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);
			list = new ArrayList<ApiVideo>();
		}

		return list;
	}

	public static List<ApiAudio> getAudio(String aids) {
		List<ApiAudio> list;
		try {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("audios", aids);
			String ans = Net.request(ApiRequestHelper.buildApiRequest(
					"audio.getById", hm));

			ans = JsonHandler.objectOfArrayToArray(ans);
			ApiAudio tmp[] = Globals.gson.fromJson(ans, ApiAudio[].class);

			for (ApiAudio i : tmp)
				i.setType("audio");

			list = Arrays.asList(tmp);

		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);
			list = new ArrayList<ApiAudio>();
		}

		return list;
	}

	public static List<ApiDoc> getDocs(String docs) {
		List<ApiDoc> list;
		try {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("docs", docs);
			String ans = Net.request(ApiRequestHelper.buildApiRequest(
					"docs.getById", hm));
			// Logs the raw server answer before parsing.
			Log.d("vkmdebug", "ans: " + ans);
			ans = JsonHandler.objectOfArrayToArray(ans);
			ApiDoc tmp[] = Globals.gson.fromJson(ans, ApiDoc[].class);

			for (ApiDoc i : tmp)
				i.setType("doc");

			list = Arrays.asList(tmp);

		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);
			list = new ArrayList<ApiDoc>();
		}

		return list;
	}
}
