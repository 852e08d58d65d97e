package com.elvoria.messenger.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elvoria.messenger.api.entity.ApiMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the answers of the execute scripts in ControllerDialogs.
 */
public class ExecuteApi {
	/**
	 * The execute answer [dialogs, usersDialogs, usersConversations] as dialogs with their real
	 * title ("First Last", or the chat's title) and picture urls (a chat's members' joined by ",").
	 * An answer without a response gives an empty list.
	 */
	public static List<ApiMessage> dialogs(String json) {
		List<ApiMessage> dialogs = new ArrayList<ApiMessage>();
		JsonElement response = JsonHandler.response(json);
		if (response == null || !response.isJsonArray())
			return dialogs;
		JsonArray parts = response.getAsJsonArray();
		Map<Integer, JsonObject> users = new HashMap<Integer, JsonObject>();
		// Users from every part after the first, keyed by uid; a later duplicate replaces an
		// earlier one.
		for (int i = 1; i < parts.size(); i++)
			if (parts.get(i).isJsonArray())
				for (JsonElement user : parts.get(i).getAsJsonArray())
					if (user.isJsonObject())
						users.put(user.getAsJsonObject().get("uid").getAsInt(), user.getAsJsonObject());
		for (ApiMessage dialog : messagesOf(parts.get(0))) {
			if (dialog.getChatId() != 0) {
				dialog.setRealTitle(dialog.getTitle());
				StringBuilder urls = new StringBuilder();
				// The chat members' ids, split on ","; pieces that are not digits are skipped. For
				// example, members 5 and 7 with pictures a and b give "a,b".
				for (String uid : String.valueOf(dialog.getChatActive()).split(",")) {
					JsonObject user = uid.trim().matches("\\d+") ? users.get(Integer.parseInt(uid.trim())) : null;
					if (user != null && user.has("photo_medium_rec"))
						urls.append(urls.length() > 0 ? "," : "").append(user.get("photo_medium_rec").getAsString());
				}
				dialog.setImageUrls(urls.toString());
			} else {
				// A user missing from the answer leaves the dialog without a real title or
				// picture.
				JsonObject user = users.get(dialog.getUid());
				if (user != null) {
					dialog.setRealTitle(user.get("first_name").getAsString() + " " + user.get("last_name").getAsString());
					if (user.has("photo_medium_rec"))
						dialog.setImageUrls(user.get("photo_medium_rec").getAsString());
				}
			}
			dialogs.add(dialog);
		}
		return dialogs;
	}

	/**
	 * The messages of the execute answer [last_in, last_out].
	 */
	public static List<ApiMessage> messages(String json) {
		List<ApiMessage> messages = new ArrayList<ApiMessage>();
		JsonElement response = JsonHandler.response(json);
		if (response != null && response.isJsonArray())
			for (JsonElement part : response.getAsJsonArray())
				messages.addAll(messagesOf(part));
		return messages;
	}

	/** The message objects of an API array, its leading count left out. */
	private static List<ApiMessage> messagesOf(JsonElement array) {
		// Only object elements are kept, so the leading count drops out; anything other than an
		// array gives an empty list.
		List<ApiMessage> messages = new ArrayList<ApiMessage>();
		if (array != null && array.isJsonArray())
			for (JsonElement i : array.getAsJsonArray())
				if (i.isJsonObject())
					messages.add(Globals.gson.fromJson(i, ApiMessage.class));
		return messages;
	}
}
