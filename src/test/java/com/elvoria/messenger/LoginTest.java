/*
 * Drives the login screen through its widgets against the local server the app talks to. type
 * fills both fields and returns the login button, alertAfterLogin clicks it and waits for the
 * alert that answers, and waitForWork waits until the activity asks to start WorkActivity. Each
 * test gets a fresh LoginActivity from openLogin, launched after the server is started. The tests
 * cover which inputs enable the button, the wrong-password and unreachable-server alerts, the
 * account saved after a right login, and the captcha that follows three wrong passwords.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.gui.activities.LoginActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;
import com.elvoria.messenger.gui.utils.CaptchaDialog;
import com.elvoria.messenger.util.Net;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private LoginActivity login;

	@Before
	public void openLogin() throws Exception {
		Harness.startServer();
		login = Harness.<LoginActivity>launch().get();
	}

	/**
	 * Sets both fields and returns the button without clicking it, so a caller can either read
	 * isEnabled, which reflects both texts, or click it.
	 */
	private Button type(String user, String password) {
		((EditText) login.findViewById(R.id.loginEditPhone)).setText(user);
		((EditText) login.findViewById(R.id.loginEditPassword)).setText(password);
		return (Button) login.findViewById(R.id.loginButtonLogin);
	}

	/** Logs in with the button and returns the message of the alert that answers. */
	private String alertAfterLogin(String user, String password) throws Exception {
		// The alert already showing is remembered so a stale alert from an earlier login is not
		// taken for the answer; ProgressDialog is a subclass of AlertDialog, so the wait also
		// skips a progress dialog shown while the request runs.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		type(user, password).performClick();
		Harness.waitFor("an alert", () -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != before && !(latest instanceof ProgressDialog);
		});
		// The alert is read again after the wait, because the lambda's local is not kept.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * peekNextStartedActivity leaves the intent queued, so every poll sees the same intent until
	 * the test takes it.
	 */
	private void waitForWork() throws InterruptedException {
		Harness.waitFor("WorkActivity", () -> {
			android.content.Intent next = shadowOf(login).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(WorkActivity.class.getName());
		});
	}

	@Test
	public void buttonRulesWrongPasswordAlertAndRightPasswordOpensWork() throws Exception {
		// A three-letter user, a three-letter password, and a space in either field each keep the
		// button disabled; a digits-only phone number with an ordinary password enables it.
		assertFalse(type("ann", "anna-pass").isEnabled());
		assertFalse(type("anna", "pas").isEnabled());
		assertFalse(type("an na", "anna-pass").isEnabled());
		assertFalse(type("anna", "anna pass").isEnabled());
		assertTrue(type("79123456789", "anna-pass").isEnabled());

		// A known user with a wrong password gets the incorrect_data alert, not a network one.
		assertEquals(login.getString(R.string.incorrect_data), alertAfterLogin("clara", "wrong-pass"));

		type("anna", "anna-pass").performClick();
		waitForWork();
		// The account is read back from the preferences file the app writes after a successful
		// login.
		ApiAccount saved = ApiAccount.fromJson(RuntimeEnvironment.getApplication()
				.getSharedPreferences("VKMPrefsFile", 0).getString("vkaccount_json", null));
		assertEquals("1", saved.getUserId());
	}

	@Test
	public void serverOutOfReachGivesTheNetworkAlert() throws Exception {
		// The server is restarted in finally so it is back even when the assertion fails.
		Harness.stopServer();
		try {
			assertEquals(login.getString(R.string.network_problem_login), alertAfterLogin("anna", "anna-pass"));
		} finally {
			Harness.startServer();
		}
	}

	@Test
	public void afterThreeWrongPasswordsTheCaptchaKeyLogsIn() throws Exception {
		// Each attempt waits for its own alert, so the three failures are counted one after
		// another before the right password is tried and answered with the captcha.
		for (int i = 0; i < 3; i++)
			alertAfterLogin("dmitry", "wrong-pass");
		type("dmitry", "dmitry-pass").performClick();
		Harness.waitFor("the captcha", () -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
		final Dialog captcha = ShadowDialog.getLatestDialog();
		final ImageView picture = (ImageView) captcha.findViewById(R.id.captcha_image);
		// The key is typed only once the captcha picture has been drawn, so the dialog has
		// finished loading.
		Harness.waitFor("the captcha picture", () -> picture.getDrawable() != null);

		// The expected key is fetched straight from the server through Net.request, at a path
		// keyed by the login.
		String key = Net.request("http://cs.vk.me/captcha/key?login=dmitry");
		((EditText) captcha.findViewById(R.id.captcha_input)).setText(key);
		captcha.findViewById(R.id.captcha_ok_button).performClick();
		waitForWork();
	}
}
