/*
 * Application-wide static state: the signed-in account, database access, cached lists and
 * drawables, the long poll service and sent messages. Three typefaces sit behind getters and
 * setters and are null until set. The gson instance is the one the JSON readers here share, such
 * as the entity and long poll fromJson methods and ExecuteApi.
 */
package com.elvoria.messenger.util;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.longpoll.LongpollConnectionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by the whole application: the account, the caches, the long poll service and the
 * typefaces.
 */
public class Globals {
	public static ApiAccount account;
	public static DBAccessManager dbAccessManager;
	public static List<ApiMessage> dialogs;
	public static List<ApiUser> friends;
	public static Map<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();
	public static LongpollConnectionService lcs;
	public static CacheMap<Integer, ApiMessage> sentMessages = new CacheMap<Integer, ApiMessage>();

	// Attachments go through their own handler; bitmaps are local state, never JSON.
	public static Gson gson = new GsonBuilder()
			.registerTypeAdapter(ApiAttachment.class, new ApiAttachment.AttachmentJsonHandler())
			.setExclusionStrategies(new ExclusionStrategy() {
				// Any field declared as Bitmap is neither written nor read by gson.
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getDeclaredClass() == Bitmap.class;
				}

				// Bitmap is also skipped as a class, wherever it appears as a type.
				public boolean shouldSkipClass(Class<?> clazz) {
					return clazz == Bitmap.class;
				}
			}).create();

	private static Typeface myriad;
	private static Typeface helvetica;
	private static Typeface counter;

	public static Typeface getMyriad() {
		return myriad;
	}

	public static void setMyriad(Typeface myriad) {
		Globals.myriad = myriad;
	}

	public static Typeface getHelvetica() {
		return helvetica;
	}

	public static void setHelvetica(Typeface helvetica) {
		Globals.helvetica = helvetica;
	}

	public static Typeface getCounter() {
		return counter;
	}

	public static void setCounter(Typeface counter) {
		Globals.counter = counter;
	}
}
