/*
 * Fills the signup fields and checks, after each change, the status icon beside each name and
 * whether the signup button is enabled, since the checks run on every edit with no submit. With
 * "Ivan" and "P1", the first name is ok, the second gets no icon and the button stays off;
 * "Petrov" makes both ok and enables it. A digit in the first name shows the error icon, letters
 * in the phone keep the button off, and the top-left button closes the screen.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoria.R;
import com.elvoria.messenger.gui.activities.SignupActivity;
import com.elvoria.messenger.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
	@Test
	public void fieldChecksStatusIconsButtonAndBack() throws Exception {
		Harness.launch();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		EditText name = (EditText) signup.findViewById(R.id.signupEditFirstName);
		EditText sname = (EditText) signup.findViewById(R.id.signupEditSecondName);
		EditText phone = (EditText) signup.findViewById(R.id.signupEditPhone);
		ImageView nameStatus = (ImageView) signup.findViewById(R.id.signupImageNameStatus);
		ImageView snameStatus = (ImageView) signup.findViewById(R.id.signupImageSnameStatus);
		Button button = (Button) signup.findViewById(R.id.signupButtonSignup);

		name.setText("Ivan");
		sname.setText("P1");
		phone.setText("+79123456789");
		// assertSame needs the very instance held in Globals.drawableCache, not just an
		// equal-looking picture.
		assertSame(Globals.drawableCache.get(R.drawable.ok), nameStatus.getDrawable());
		assertNull(snameStatus.getDrawable());
		assertFalse(button.isEnabled());

		sname.setText("Petrov");
		assertSame(Globals.drawableCache.get(R.drawable.ok), snameStatus.getDrawable());
		assertTrue(button.isEnabled());

		name.setText("Iv4n");
		assertSame(Globals.drawableCache.get(R.drawable.error), nameStatus.getDrawable());
		assertFalse(button.isEnabled());
		phone.setText("79123abc456");
		assertFalse(button.isEnabled());

		// Going back finishes the activity whatever the state of the fields.
		signup.findViewById(R.id.signupButtonTopLeft).performClick();
		assertTrue(signup.isFinishing());
	}
}
