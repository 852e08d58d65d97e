/*
 * Sign-up form with first name, surname and phone fields, checked on every edit by
 * checkReadyToSignup. Each field's ok/error icon stays hidden until the field first becomes valid
 * or loses focus with text in it. After that a sticky status flag keeps the icon shown, and it
 * only flips between ok and error. The sign-up button is enabled and styled only while all three
 * fields pass, and clicking it just trims the fields. The back and title buttons close the screen.
 */
package com.elvoria.messenger.gui.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoria.R;
import com.elvoria.messenger.util.Globals;

public class SignupActivity extends Activity{

	private Button back;
	private Button topButton;

	private Button signUp;

	private EditText name;
	private EditText sname;
	private EditText phone;

	/**
	 * Sticky flags: once true, the field's status icon is updated on every check, even after the
	 * field turns invalid again.
	 */
	private boolean statusName;
	private boolean statusSname;
	private boolean statusPhone;

	private ImageView statusNameImg;
	private ImageView statusSnameImg;
	private ImageView statusPhoneImg;

	private String textName;
	private String textSname;
	private String textPhone;

	/**
	 * Results of the latest check, reset to false and recomputed on every call.
	 */
	private boolean validName;
	private boolean validSname;
	private boolean validPhone;

	private void backToLogin(){
		finish();
	}

	/**
	 * Only ASCII digits here, and only ASCII letters a to z in containsLetters, are counted, so
	 * characters of other scripts pass both tests.
	 */
	private boolean containsNumbers(String str){
		for (char c : str.toCharArray()){
			if (c >= '0' && c <= '9') return true;
		}
		return false;
	}

	private boolean containsLetters(String str){
		for (char c : str.toLowerCase().toCharArray()){
			if (c >= 'a' && c <= 'z') return true;
		}
		return false;
	}

	/**
	 * Rules after trimming: phone at least 10 characters with no Latin letters, name at least 3
	 * with no digits, surname at least 2 with no digits. Spaces and symbols count toward the
	 * length, so "+1 555 0100" (11 characters) is a valid phone.
	 */
	private void checkReadyToSignup(){
		textName = this.name.getText().toString().trim();
		textSname = this.sname.getText().toString().trim();
		textPhone = this.phone.getText().toString().trim();

		validPhone = false;
		validName = false;
		validSname = false;

		if (textPhone.length() >= 10 && !containsLetters(textPhone)) validPhone = true;
		if (textName.length() >= 3 && !containsNumbers(textName)) validName = true;
		if (textSname.length() >= 2 && !containsNumbers(textSname)) validSname = true;

		// Example: typing "Al" shows no icon. "Ala" sets statusName and shows ok, and deleting
		// back to "Al" then shows error.
		if (statusName || validName) {
			statusName = true;
			if (validName){
				statusNameImg.setImageDrawable(Globals.drawableCache.get(R.drawable.ok));
			} else {
				statusNameImg.setImageDrawable(Globals.drawableCache.get(R.drawable.error));
			}
		}

		if (statusSname || validSname) {
			statusSname = true;
			if (validSname){
				statusSnameImg.setImageDrawable(Globals.drawableCache.get(R.drawable.ok));
			} else {
				statusSnameImg.setImageDrawable(Globals.drawableCache.get(R.drawable.error));
			}
		}

		if (statusPhone || validPhone) {
			statusPhone = true;
			if (validPhone){
				statusPhoneImg.setImageDrawable(Globals.drawableCache.get(R.drawable.ok));
			} else {
				statusPhoneImg.setImageDrawable(Globals.drawableCache.get(R.drawable.error));
			}
		}

		// The button state is rebuilt from the three results on each call, so it turns off as soon
		// as any field becomes invalid.
		if (validName && validPhone && validSname){
			signUp.setEnabled(true);
			signUp.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.signup_button_enabled));
			signUp.setTextColor(Color.WHITE);
		} else {
			signUp.setEnabled(false);
			signUp.setTextColor(Color.parseColor("#a8cdf4"));
			signUp.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.signup_button));
		}
	}


	private void initComps(){
		back = (Button)findViewById(R.id.signupButtonTopLeft);
		topButton = (Button)findViewById(R.id.signupButtonTopCommon);
		signUp = (Button)findViewById(R.id.signupButtonSignup);

		name = (EditText)findViewById(R.id.signupEditFirstName);
		sname = (EditText)findViewById(R.id.signupEditSecondName);
		phone = (EditText)findViewById(R.id.signupEditPhone);

		statusNameImg = (ImageView)findViewById(R.id.signupImageNameStatus);
		statusSnameImg = (ImageView)findViewById(R.id.signupImageSnameStatus);
		statusPhoneImg = (ImageView)findViewById(R.id.signupImagePhoneStatus);

		statusName = false;
		statusPhone = false;
		statusSname = false;

		topButton.setVisibility(View.VISIBLE);
		topButton.setBackgroundColor(Color.TRANSPARENT);


		topButton.setTypeface(Globals.getMyriad());
		topButton.setTextSize(12);
		topButton.setTextColor(Color.WHITE);


		// The title text is the register string rendered as an HTML h1 heading.
		topButton.setText(Html.fromHtml(
				new StringBuilder()
				.append("<h1>")
				.append(getResources().getString(R.string.register)).
				append("</h1>")
				.toString())
		);

		topButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});

		// One listener gives the back button its pressed look whether the back button or the title
		// is touched. Returning false keeps both click listeners working.
		View.OnTouchListener topPanelPress = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back_pressed));
				} else 
					if (event.getAction()!=MotionEvent.ACTION_MOVE) {
						back.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.back));
					}
				return false;
			}
		};

		back.setOnTouchListener(topPanelPress);
		topButton.setOnTouchListener(topPanelPress);

		signUp.setTypeface(Globals.getMyriad());
		signUp.setTextColor(Color.parseColor("#a8cdf4"));
		signUp.setEnabled(false);
		signUp.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.signup_button));
		// The framework calls a touch listener only while the view is enabled, so restoring the
		// enabled drawable on release matches the button's state.
		signUp.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN){
					signUp.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.signup_button_pressed));
				} else 
					if (event.getAction()!=MotionEvent.ACTION_MOVE) {
						signUp.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.signup_button_enabled));
					}
				return false;				
			}
		});

		// Every edit in any of the three fields runs the full check again.
		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				checkReadyToSignup();
			}
		};

		name.addTextChangedListener(tw);
		sname.addTextChangedListener(tw);
		phone.addTextChangedListener(tw);

		name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Leaving a non-empty field turns its icon on, even when the text is invalid, and
				// trims the text. The setText also fires the text watcher.
				if (!hasFocus && name.getText().toString().length() > 0){
					statusName = true;
					name.setText(name.getText().toString().trim());
					checkReadyToSignup();
				}
			}
		});

		sname.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus && sname.getText().toString().length() > 0){
					statusSname = true;
					sname.setText(sname.getText().toString().trim());
					checkReadyToSignup();
				}
			}
		});

		phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus && phone.getText().toString().length() > 0){
					statusPhone = true;
					phone.setText(phone.getText().toString().trim());
					checkReadyToSignup();
				}
			}
		});

		signUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trims the fields in place. Each setText runs checkReadyToSignup again through
				// the watcher, so the button state follows the trimmed values.
				phone.setText(phone.getText().toString().trim());
				name.setText(name.getText().toString().trim());
				sname.setText(sname.getText().toString().trim());
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_enter);
		initComps();
	}
}
