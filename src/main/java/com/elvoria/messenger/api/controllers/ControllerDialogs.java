/*
 * Loads dialogs and message history from the server, mostly through "execute" scripts and
 * messages.* calls. It keeps the local database behind Globals.dbAccessManager and the caller's
 * dialog lists in step with the server. Most requests are built with buildApiRequest and retried
 * once via buildHTTPApiRequest when Net.errorCheck returns 3. getNewMessages compares the newest
 * message id on the server with the cached one and downloads the gap, and updateDialogs applies
 * those messages to dialog lists. getMessagesInDialog serves history from the database when the
 * newest ids match, and otherwise fetches it and saves each message.
 */
package com.elvoria.messenger.api.controllers;

import android.util.Log;

import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.exceptions.AuthException;
import com.elvoria.messenger.exceptions.CaptchaNeededException;
import com.elvoria.messenger.util.ExecuteApi;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.JsonHandler;
import com.elvoria.messenger.util.Net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ControllerDialogs {
	public static List<ApiMessage> getDialogs() throws IOException,
			CaptchaNeededException, AuthException {
		String code1 = "var dialogs=API.messages.getDialogs({\"count\":\"100\",\"offset\":\"";
		String code2 = "\"});\n"
				+ "var uids1=dialogs@.uid;\n"
				+ "var uids2=dialogs@.chat_active;\n"
				+ "var usersDialogs=API.getProfiles({\"uids\":uids1,\"fields\":\"first_name,last_name,photo_medium_rec\"});\n"
				+ "var usersConversations=API.getProfiles({\"uids\":uids2,\"fields\":\"first_name,last_name,photo_medium_rec\"});\n"
				+ "return [dialogs,usersDialogs,usersConversations];";

		HashMap<String, String> hashMap = new HashMap<String, String>();

		// Starting at 101 makes the loop run at least once. Paging continues while a page parses
		// to 100 or more entries, with the offset growing by 100 each time. For example, 250
		// dialogs give pages of 100, 100 and 50. An exact 200 needs a third, empty request to
		// stop.
		int returnSize = 101, i = 0;
		List<ApiMessage> messagesList = new ArrayList<ApiMessage>();
		String tmp;
		List<ApiMessage> dialogsPart;
		while (returnSize >= 100) {
			hashMap.put("code", code1 + i + code2);
			dialogsPart = new ArrayList<ApiMessage>();

			tmp = Net.request(ApiRequestHelper.buildApiRequest("execute",
					hashMap));
			if (Net.errorCheck(tmp) == 3)
				tmp = Net.request(ApiRequestHelper.buildHTTPApiRequest(
						"execute", hashMap));
			dialogsPart = ExecuteApi.dialogs(tmp);
			if (dialogsPart.size() != 0) {
				returnSize = dialogsPart.size();
				messagesList.addAll(dialogsPart);
			} else
				returnSize = 0;
			i += 100;
		}

		return messagesList;
	}

	/**
	 * Makes one request for `count` dialogs with no offset and no paging.
	 */
	public static List<ApiMessage> getDialogs(int count) throws IOException,
			CaptchaNeededException, AuthException {
		String code1 = "var dialogs=API.messages.getDialogs({\"count\":\""
				+ count + "\"});\n";
		String code2 = "var uids1=dialogs@.uid;\n"
				+ "var uids2=dialogs@.chat_active;\n"
				+ "var usersDialogs=API.getProfiles({\"uids\":uids1,\"fields\":\"first_name,last_name,photo_medium_rec\"});\n"
				+ "var usersConversations=API.getProfiles({\"uids\":uids2,\"fields\":\"first_name,last_name,photo_medium_rec\"});\n"
				+ "return [dialogs,usersDialogs,usersConversations];";

		HashMap<String, String> hashMap = new HashMap<String, String>();

		List<ApiMessage> messagesList = new ArrayList<ApiMessage>();
		String tmp;
		List<ApiMessage> dialogsPart;

		hashMap.put("code", code1 + code2);
		dialogsPart = new ArrayList<ApiMessage>();

		tmp = Net.request(ApiRequestHelper.buildApiRequest("execute", hashMap));
		if (Net.errorCheck(tmp) == 3)
			tmp = Net.request(ApiRequestHelper.buildHTTPApiRequest("execute",
					hashMap));
		dialogsPart = ExecuteApi.dialogs(tmp);
		messagesList.addAll(dialogsPart);
		return messagesList;
	}

	/**
	 * The script returns the newest incoming and outgoing message ids. The larger of the two is
	 * returned, or -1 if neither parses.
	 */
	public static int getLastMidOnServer() throws IOException {
		String p = "var "
				+ "last_in=API.messages.get({\"count\":\"1\"})@.mid;\n"
				+ "var "
				+ "last_out=API.messages.get({\"count\":\"1\",\"out\":\"1\"})@.mid;\n"
				+ "return [last_in,last_out];";
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("code", p);
		String anwser = Net.request(ApiRequestHelper.buildApiRequest(
				"execute", hm));
		if (Net.errorCheck(anwser) == 3)
			anwser = Net.request(ApiRequestHelper.buildHTTPApiRequest(
					"execute", hm));

		List<String> ls;
		ls = JsonHandler.objectOfArraysToListOfArrays(anwser);
		String str;
		List<Integer> mids = new ArrayList<Integer>();
		for (String i : ls)
			try {
				// Each element has its first six characters and last character cut off before
				// parsing. An element that fails to parse is logged and skipped.
				str = i.substring(6, i.length() - 1);
				mids.add(Integer.parseInt(str));
			} catch (Exception ex) {
				Log.d("vkmdebug", "", ex);
			}
		if (mids.size() == 0)
			return -1;
		return Collections.max(mids);

	}

	/**
	 * Takes index 0 of the in-memory dialogs as the newest entry, and falls back to the database
	 * when that list is null or empty.
	 */
	public static int getLastMidInCache() throws IOException {
		if (Globals.dialogs == null || Globals.dialogs.size() == 0)
			return Globals.dbAccessManager.getLastMidInDialogsList();
		return Globals.dialogs.get(0).getMid();
	}

	public static List<ApiMessage> getNewMessages() throws IOException {
		int lastMid = getLastMidOnServer();
		int cacheMid = getLastMidInCache();
		// The difference between ids is used as the number of messages to fetch. If it is
		// negative, the loop is skipped and an empty list is returned.
		int diff = lastMid - cacheMid;
		if (diff != 0) {
			int offset = 0, i;
			HashMap<String, String> hm = new HashMap<String, String>();
			String code1 = "var last_in=API.messages.get({\"count\":\"";
			String code2 = "\",\"offset\":\"";
			String code3 = "\"}); ";
			String code4 = "var last_out=API.messages.get({\"count\":\"";
			String code5 = "\",\"out\":\"1\", \"offset\":\"";
			String code6 = "\"}); return [last_in,last_out];";
			String ans;
			// The TreeSet orders and deduplicates by ApiMessage's own ordering.
			Set<ApiMessage> msgs = new TreeSet<ApiMessage>();
			while (diff > 0) {
				// Fetches in batches of at most 100, with incoming and outgoing messages at the
				// same offset. For example, diff 250 gives (100, offset 0), (100, offset 100) and
				// (50, offset 200).
				i = diff < 100 ? diff : 100;
				diff -= i;
				hm.put("code", code1 + i + code2 + offset + code3 + code4 + i
						+ code5 + offset + code6);
				ans = Net.request(ApiRequestHelper.buildApiRequest("execute",
						hm));
				if (Net.errorCheck(ans) == 3)
					ans = Net.request(ApiRequestHelper.buildHTTPApiRequest(
							"execute", hm));
				msgs.addAll(ExecuteApi.messages(ans));
				offset += i;
			}
			List<ApiMessage> answer = new ArrayList<ApiMessage>(msgs);
			int cnt = 0;
			// Counts only the leading run of messages whose mid is above cacheMid, and stops at
			// the first older one.
			for (ApiMessage msg : answer) {
				if (msg.getMid() <= cacheMid)
					break;
				else
					cnt++;
			}
			return answer.subList(0, cnt);
		}
		return new ArrayList<ApiMessage>();
	}

	/**
	 * For a chat, `uid` is sent as chat_id. An empty history or any failure yields -1.
	 */
	public static int getLastMidOnServerInDialog(int uid, boolean isChat) {
		HashMap<String, String> hm = new HashMap<String, String>();

		hm.put(isChat ? "chat_id" : "uid", String.valueOf(uid));
		hm.put("count", String.valueOf(1));
		int mid;
		try {
			String ans = Net.request(ApiRequestHelper.buildApiRequest(
					"messages.getHistory", hm));
			ans = JsonHandler.objectOfArrayToArray(ans);
			mid = Globals.gson.fromJson(ans, ApiMessage[].class)[0].getMid();
		} catch (Exception e) {
			Log.d("vkmdebug", "", e);
			mid = -1;
		}
		return mid;
	}

	public static List<ApiMessage> getMessagesInDialog(int uid, int count,
			int offset, boolean isChat) throws IOException {
		String serverAnswer;
		int lastMidInCache = Globals.dbAccessManager.getLastMidInDialog(uid,
				isChat), lastMidOnServer = -1;
		List<ApiMessage> tmp;
		if (offset == 0) {
			try {
				lastMidOnServer = getLastMidOnServerInDialog(uid, isChat);
			} catch (Exception e) {
				Log.d("vkmdebug", "", e);
			}
			// Serves from the database when it already holds the newest message, or when the
			// server could not be reached.
			if (lastMidInCache == lastMidOnServer || lastMidOnServer == -1)
				return Globals.dbAccessManager.getMessagesInDialog(uid, offset,
						count, isChat);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("count", String.valueOf(count));
			params.put(isChat ? "chat_id" : "uid", String.valueOf(uid));
			params.put("offset", String.valueOf(offset));
			serverAnswer = Net.request(ApiRequestHelper.buildApiRequest(
					"messages.getHistory", params));
			if (Net.errorCheck(serverAnswer) == 3)
				serverAnswer = Net.request(ApiRequestHelper
						.buildHTTPApiRequest("messages.getHistory", params));
			try {
				serverAnswer = JsonHandler
						.objectOfArrayToArray(serverAnswer);
				tmp = Arrays.asList(Globals.gson.fromJson(serverAnswer,
						ApiMessage[].class));

				// Fetched chat messages are tagged with the chat id before saving, so they are
				// stored under that chat.
				for (ApiMessage i : tmp) {
					if (isChat)
						i.setChatId(uid);
					Globals.dbAccessManager.refreshMessage(i);
				}
			} catch (Exception e) {
				Log.d("vkmdebug", "", e);
				// Parse failures are rethrown as a plain IOException without the cause.
				throw new IOException();
			}
		} else {
			// For later pages, cached and fetched messages are merged in a HashSet. A full page
			// from the cache is returned without a request.
			Set<ApiMessage> tmpSet = new HashSet<ApiMessage>();
			if (lastMidInCache != -1) {
				tmp = Globals.dbAccessManager.getMessagesInDialog(uid, offset,
						count, isChat);
				if (tmp.size() == count)
					return tmp;
				tmpSet.addAll(tmp);
			}
			if (lastMidOnServer == -1)
				try {
					lastMidOnServer = getLastMidOnServerInDialog(uid, isChat);
				} catch (Exception e) {
					Log.d("vkmdebug", "", e);
				}
			// If the server cannot be reached, only the cached part is returned, newest first.
			if (lastMidOnServer == -1) {
				ArrayList<ApiMessage> tmpLs = new ArrayList<ApiMessage>(tmpSet);
				Collections.sort(tmpLs, new Comparator<ApiMessage>() {
					public int compare(ApiMessage object1, ApiMessage object2) {
						// Sorts in descending order of mid. For example, mids 5 and 9 give
						// -(5-9)=4, so 9 comes first.
						return -(object1.getMid() - object2.getMid());
					}
				});
				return tmpLs;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("count", String.valueOf(count));
			params.put(isChat ? "chat_id" : "uid", String.valueOf(uid));
			params.put("offset", String.valueOf(offset));
			serverAnswer = Net.request(ApiRequestHelper.buildApiRequest(
					"messages.getHistory", params));
			if (Net.errorCheck(serverAnswer) == 3)
				serverAnswer = Net.request(ApiRequestHelper
						.buildHTTPApiRequest("messages.getHistory", params));
			try {
				serverAnswer = JsonHandler
						.objectOfArrayToArray(serverAnswer);
				List<ApiMessage> tmp1 = Arrays.asList(Globals.gson.fromJson(
						serverAnswer, ApiMessage[].class));

				for (ApiMessage i : tmp1) {
					if (isChat)
						i.setChatId(uid);
					Globals.dbAccessManager.refreshMessage(i);
				}
				tmpSet.addAll(tmp1);
				ArrayList<ApiMessage> tmpLs = new ArrayList<ApiMessage>(tmpSet);
				Collections.sort(tmpLs, new Comparator<ApiMessage>() {

					public int compare(ApiMessage object1, ApiMessage object2) {
						return -(object1.getMid() - object2.getMid());
					}
				});
				return tmpLs;
			} catch (Exception e) {
				Log.d("vkmdebug", "", e);
				throw new IOException();
			}
		}
		// Reached only by the offset==0 server path, which returns the fixed-size list parsed from
		// the server.
		return tmp;
	}

	public static void updateDialogs(List<ApiMessage> allDialogs,
			List<ApiMessage> listDialogs) throws IOException {
		List<ApiMessage> ls = getNewMessages();
		if (ls.size() != 0) {
			// The reverse makes messages apply oldest-first, so the dialog of the newest message
			// is moved to the front last and stays on top.
			Collections.reverse(ls);
			int i = 0;
			for (ApiMessage msg : ls) {
				i = -1;
				for (ApiMessage dialog : allDialogs) {
					i++;
					// A message matches a dialog when both have the same uid and neither is a
					// chat, or when both share the same nonzero chat id.
					if (msg.getUid() == dialog.getUid()
							&& msg.getChatId() == 0 && dialog.getChatId() == 0
							|| msg.getChatId() != 0
							&& dialog.getChatId() != 0
							&& msg.getChatId() == dialog.getChatId()) {
						dialog.update(msg);
						// Bubbles the matched dialog from index i to the front and shifts the ones
						// above it down by one. For example, [A,B,C] with C matched becomes
						// [C,A,B]. swap uses set, so the surrounding for-each is not invalidated.
						for (int j = i; j > 0; j--)
							Collections.swap(allDialogs, j, j - 1);
					}
				}

			}
			for (ApiMessage msg : ls) {
				i = -1;
				for (ApiMessage dialog : listDialogs) {
					i++;
					if (msg.getUid() == dialog.getUid()
							&& msg.getChatId() == 0 && dialog.getChatId() == 0
							|| msg.getChatId() != 0
							&& dialog.getChatId() != 0
							&& msg.getChatId() == dialog.getChatId()) {
						dialog.update(msg);
						for (int j = i; j > 0; j--)
							Collections.swap(listDialogs, j, j - 1);
					}
				}

			}
			// Only allDialogs is written back to the database. listDialogs is changed in memory
			// only.
			Globals.dbAccessManager.refreshDialogsTable(allDialogs);
		}
	}

	public static void markAsRead(ApiMessage apiMessage) {
		// The read state is set locally before the request, so it stays 1 in memory even if the
		// request fails. In that case the database copy is not refreshed.
		apiMessage.setReadState(1);
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("mids", String.valueOf(apiMessage.getMid()));
		try {
			Net.request(ApiRequestHelper.buildApiRequest("messages.markAsRead",
					hm));
			Globals.dbAccessManager.refreshMessage(apiMessage);
		} catch (Exception e) {
			Log.d("vkmdebug", "", e);
		}
	}

	/**
	 * Returns null on any request or parse failure.
	 */
	public static ApiMessage getMessage(int mid) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("mid", String.valueOf(mid));
		ApiMessage message;
		try {
			String tmp = Net.request(ApiRequestHelper.buildApiRequest(
					"messages.getById", hm));
			tmp = JsonHandler.objectToObject(tmp);
			message = Globals.gson.fromJson(tmp, ApiMessage.class);

		} catch (Exception ex) {
			Log.d("vkmdebug", "", ex);
			message = null;
		}
		return message;
	}

	public static void refreshReadState(List<ApiMessage> ls) {
		if (ls.size() != 0) {
			StringBuilder mids = new StringBuilder();
			for (ApiMessage msg : ls)
				mids.append(msg.getMid()).append(",");
			// Drops the trailing comma, so three messages give "mid1,mid2,mid3" in one request.
			mids.replace(mids.length() - 1, mids.length(), "");
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("mids", mids.toString());
			try {
				String tmp = Net.request(ApiRequestHelper.buildApiRequest(
						"messages.getById", hm));
				tmp = JsonHandler.objectOfArrayToArray(tmp);
				List<ApiMessage> messageList = Arrays
						.asList(Globals.gson.fromJson(tmp, ApiMessage[].class));
				// Only messages the server reports as read are saved, and each one is copied into
				// the matching list entry by mid.
				for (ApiMessage msg : messageList)
					if (msg.getReadState() == 1) {
						Globals.dbAccessManager.refreshMessage(msg);
						for (ApiMessage msgOnFrag : ls)
							if (msg.getMid() == msgOnFrag.getMid()) {
								msgOnFrag.update(msg);
								break;
							}
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
