package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elvoria.messenger.gui.activities.LoginActivity;
import com.elvoria.messenger.gui.activities.StartActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private String started() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensLoginAndSavedAccountOpensWork() {
		assertEquals(LoginActivity.class.getName(), started());
		RuntimeEnvironment.getApplication().getSharedPreferences("VKMPrefsFile", 0).edit()
				.putString("vkaccount_json", "{\"access_token\":\"t\",\"expires_in\":\"0\",\"user_id\":\"1\",\"secret\":\"s\"}")
				.commit();
		assertEquals(WorkActivity.class.getName(), started());
	}
}
