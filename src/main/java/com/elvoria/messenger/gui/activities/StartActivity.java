/*
 * Acts as the launch step. It sets up the shared state held in Globals, Info, LazyLoad and
 * Settings, loads three fonts, caches every drawable and records the screen size and density, then
 * sends the user on. A stored account JSON decides where: without one the login screen opens. With
 * one, it becomes the global account, is added as a system account if none of this type exists,
 * and the main screen opens.
 */
package com.elvoria.messenger.gui.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerUser;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.util.DBAccessManager;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Info;
import com.elvoria.messenger.util.LazyLoad;
import com.elvoria.messenger.util.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class StartActivity extends AccountAuthenticatorActivity {
	/**
	 * Walks the generated R.drawable fields by reflection. Each static int is a resource id, used
	 * both as the cache key and to load the drawable, so every drawable is loaded up front.
	 */
	private void buildDrawableCache() {
		for (Field f : R.drawable.class.getDeclaredFields()) {
			try {
				Globals.drawableCache.put(f.getInt(null), getResources().getDrawable(f.getInt(null)));
			} catch (IllegalAccessException e) {
				Log.d("vkmdebug", "", e);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The database helper and the friends and dialogs lists are replaced with fresh instances
		// on every launch.
		Globals.dbAccessManager = new DBAccessManager(this);
		Globals.friends = new ArrayList<>();
		Globals.dialogs = new ArrayList<>();
		
		LazyLoad.setCtx(getApplicationContext());
		
		Info.appContext = getApplicationContext();
		Settings.readPreferences(getApplicationContext());
		
		Globals.setMyriad(Typeface.createFromAsset(getAssets(), "fonts/myriadpro_bold.ttf"));
		Globals.setHelvetica(Typeface.createFromAsset(getAssets(), "fonts/helvetica.ttf"));
		Globals.setCounter(Typeface.createFromAsset(getAssets(), "fonts/counter.ttf"));
		
		buildDrawableCache();
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		
		Info.setDpi(dpi);
		// Dimensions are stored in portrait terms whatever the current rotation, so an 800x480
		// landscape display gives height 800 and width 480.
		if (height > width) {
			Info.setHeight(height);
			Info.setWidth(width);
		} else {
			Info.setHeight(width);
			Info.setWidth(height);
		}
		
		// HTTP keep-alive is turned off for the whole process only on releases older than Froyo.
		if (Info.OSVersion < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
		
		SharedPreferences settings = getSharedPreferences("VKMPrefsFile", MODE_PRIVATE);		
		
		// A missing preference gives null to fromJson, and a null account sends the user to
		// LoginActivity.
		ApiAccount account = ApiAccount.fromJson(settings.getString("vkaccount_json", null));
		
		if (account == null) {
			startActivity(new Intent(this, LoginActivity.class));
			// finish() removes this activity so it is not left in the back stack behind the next
			// screen.
			finish();
		} else {
			Globals.account = account;
			AccountManager am = AccountManager.get(this);
			Account[] acc = am.getAccountsByType("com.elvoria.messenger");
			
			// A system account is created only when none of this type exists yet. Its name is the
			// user's first and last name, fetched through ControllerUser, and its password is
			// empty.
			if (acc == null || acc.length == 0) {
				try {
					ApiUser au = ControllerUser.getUser(account.getUserId());
					String login = au.getFirstName() + " " + au.getLastName();
					Account newAccount = new Account(login, "com.elvoria.messenger");
					
					am.addAccountExplicitly(newAccount, "", null);
					Bundle extras = getIntent().getExtras();
					if (extras != null) { 
						// The authenticator response is taken from the launch extras and given the
						// new account's name and type.
						AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
						Bundle result = new Bundle();
						result.putString(AccountManager.KEY_ACCOUNT_NAME, login);
						result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.elvoria.messenger");
			
						response.onResult(result); 
				    }
				} catch (Exception e) {
					// Any failure while creating the account is only logged, and the flow still
					// goes on to WorkActivity.
					Log.d("vkmdebug", "", e);
				}
			}
			
			startActivity(new Intent(this, WorkActivity.class));
			finish();
		}
	}
}
