/*
 * Login screen run as an account-authenticator activity. Text watchers on the phone and password
 * fields keep the login button enabled only for plausible input, and a click hands both values to
 * a ProgressLogin task along with the UI-thread handler. continueLogin takes an ApiAccount whose
 * expiresIn field carries a status word. A null account or "net" shows a network error, "auth"
 * shows a bad-credentials alert, "captcha" opens a CaptchaDialog that leads back into doLogin, and
 * anything else counts as success. On success the account is stored in Globals and saved as JSON
 * to private preferences, and WorkActivity replaces this screen.
 */
package com.elvoria.messenger.gui.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerUser;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.api.entity.ApiCaptcha;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.gui.async_tasks.ProgressLogin;
import com.elvoria.messenger.gui.utils.CaptchaDialog;
import com.elvoria.messenger.util.Globals;

public class LoginActivity extends AccountAuthenticatorActivity {
	
	
	
	private ImageView phone;
	private ImageView lock;
	private Button login;
	
	private EditText phone_number;
	private EditText password;
	private RelativeLayout loginPanel;
	
	private String defaultPhone;
	private String defaultPassword;
	
	private ProgressDialog dialog;
		
	public Handler handler;//for requests operations
		
	
	private void openSignupScreen(){
		Intent signupIntent = new Intent(this, SignupActivity.class);
		startActivity(signupIntent);
	}
	
	/**
	 * Runs after every edit of either field. The button is disabled and greyed out while either
	 * field is shorter than 4 characters. Otherwise it is enabled in white, then disabled again if
	 * either field contains a space. Example: phone "12345" with password "abcd" enables it, while
	 * password "ab cd" (5 characters, with a space) disables it.
	 */
	private void checkReadyToLogin(){
		if (phone_number.length() < 4 || password.length() < 4){
			login.setTextColor(Color.parseColor("#a8cdf4"));
			login.setEnabled(false);
			return;
		}
		boolean containsLetters = false;
		for (char c : phone_number.getText().toString().toLowerCase().toCharArray()){
			if (c >= 'a' && c <= 'z') {
				containsLetters = true;
				break;
			}
		}
		if (containsLetters){
			login.setTextColor(Color.WHITE);
			login.setEnabled(true);
		} else {
			if (!containsLetters){
				login.setTextColor(Color.WHITE);
				login.setEnabled(true);
			} else {
				login.setTextColor(Color.parseColor("#a8cdf4"));
				login.setEnabled(false);
			}
		}
		if (phone_number.getText().toString().contains(" ") || password.getText().toString().contains(" ")){
			login.setTextColor(Color.parseColor("#a8cdf4"));
			login.setEnabled(false);
		}
	}
	
	private void initComps(){
		// The no-argument Handler binds to the looper of the thread that creates it, and initComps
		// runs from onCreate on the main thread. So whatever is posted through it, including by
		// the login task that receives it, runs on the UI thread.
		handler = new Handler();
		
		
		phone = (ImageView)findViewById(R.id.loginImagePhone);
		lock = (ImageView)findViewById(R.id.loginImageLock);
		phone_number = (EditText)findViewById(R.id.loginEditPhone);
		
		password = (EditText)findViewById(R.id.loginEditPassword);
		login = (Button)findViewById(R.id.loginButtonLogin);
		loginPanel = (RelativeLayout)findViewById(R.id.loginLoginPanel);
		
		login.setTypeface(Globals.getMyriad());
		
		// Starts disabled; in this class only checkReadyToLogin enables it, and that first runs
		// after an edit of one of the fields.
		login.setEnabled(false);
		
		// Focus listeners swap each field's icon between its active and normal drawable from the
		// shared drawable cache.
		phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus){
					phone.setImageDrawable(Globals.drawableCache.get(R.drawable.phone_active));
				} else {
					phone.setImageDrawable(Globals.drawableCache.get(R.drawable.phone));
				}
			}
		});
		
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus){
					lock.setImageDrawable(Globals.drawableCache.get(R.drawable.pass_active));
				} else {
					lock.setImageDrawable(Globals.drawableCache.get(R.drawable.pass));
				}				
			}
		});
		
		// One watcher instance serves both fields, since checkReadyToLogin reads both fields on
		// every call anyway.
		text_watcher tw = new text_watcher();
		
		phone_number.addTextChangedListener(tw);
		password.addTextChangedListener(tw);
		
		phone_number.setHintTextColor(Color.parseColor("#999999"));
		password.setHintTextColor(Color.parseColor("#999999"));
		
		StringBuilder signup_desc = new StringBuilder();
		signup_desc.append("<h1>")
			.append(getResources().getString(R.string.signup))
			.append("</h1>")
			.append(getResources().getString(R.string.signup_desc));
		// A click starts a fresh login with no extra parameters, after writing the phone text to
		// the debug log.
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("vkm-phone", phone_number.getText().toString());
				doLogin("");
			}
		});
		phone_number.setTypeface(Globals.getHelvetica());
		password.setTypeface(Globals.getHelvetica());
	}
	
	/**
	 * The captcha flow calls this with its "&captcha_sid=..&captcha_key=.." parameters; null is
	 * treated as empty so no "null" text is sent.
	 */
	public void doLogin(String append){
		if (append == null){
			append ="";
		}
		login.setClickable(false);
		ProgressLogin pl = new ProgressLogin(this, handler);
		// The phone field and the password are sent as they are, append as parameters of its own.
		pl.execute(new String[]{phone_number.getText().toString(), password.getText().toString(), append});
		login.setClickable(true);
	}
	
	/**
	 * Only afterTextChanged does work, so the check sees each field's text after the edit has been
	 * applied.
	 */
	private class text_watcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable editable) {
			checkReadyToLogin();
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The layout must be set before initComps, because findViewById returns null until a
		// content view exists.
		setContentView(R.layout.login);
		initComps();
	}
	
	/**
	 * The null test comes first so that a missing account is reported as a network problem instead
	 * of failing on the getExpiresIn call. expiresIn is compared against the status words "net",
	 * "auth" and "captcha" before the account is treated as a real login.
	 */
	public void continueLogin(ApiAccount account){
		if (account == null || account.getExpiresIn().equals("net")){
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
	                alertDialog.setTitle(getResources().getString(R.string.incorrect_data_title));
	                alertDialog.setMessage(getResources().getString(R.string.network_problem_login));
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
	                  public void onClick(DialogInterface dialog, int which) {
	                  }
	                }); 
	            alertDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
	            alertDialog.show();
		} else 
		if (account.getExpiresIn().equals("auth")){
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
	                alertDialog.setTitle(getResources().getString(R.string.incorrect_data_title));
	                alertDialog.setMessage(getResources().getString(R.string.incorrect_data));
	                alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
	                  public void onClick(DialogInterface dialog, int which) {
	                  }
	                }); 
	            alertDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
	            alertDialog.show();
		} else
		if (account.getExpiresIn().equals("captcha")){
			// In the captcha case the access-token field holds the captcha JSON. The dialog gets
			// the captcha image and sid plus the name of the method to run again, doLogin.
			ApiCaptcha captcha = ApiCaptcha.fromJson(account.getAccessToken());
			CaptchaDialog captchaDialog = new CaptchaDialog(this, captcha.getCaptchaImg(), captcha.getCaptchaSid(), "doLogin");
			captchaDialog.show();
		} else {
			Globals.account = account;
		
			// The display name starts as the typed phone. It is replaced by first and last name
			// joined with a space, or by whichever one is non-null. Example: first name "Ann" with
			// a null last name gives "Ann". A failing user lookup is logged and leaves the phone
			// text in place.
			String login = phone_number.getText().toString();
		
			try{
				ApiUser au = ControllerUser.getUser(account.getUserId());
				if (au.getFirstName()!=null&&au.getLastName()!=null){
					login = au.getFirstName()+" "+au.getLastName();
				} else
					if (au.getFirstName()!=null) login = au.getFirstName(); else
					if (au.getLastName()!=null) login = au.getLastName();
			} catch (Exception e){
				Log.d("vkmdebug", "", e);
			}
		
			String pass = password.getText().toString();
			
		
			String accessToken = account.getAccessToken();
			String accessSecret = account.getSecret();
		
			// The whole account is saved as JSON under "vkaccount_json" in the private
			// "VKMPrefsFile" preferences. commit writes synchronously, before the screen changes.
			SharedPreferences settings = getSharedPreferences("VKMPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
		
		
			editor.putString("vkaccount_json", account.toJson());
			editor.commit();
		
			// finish removes the login screen, so Back from WorkActivity does not return to it.
			Intent tmp = new Intent(this, WorkActivity.class);
			startActivity(tmp);
			finish();
		}
	}
}
