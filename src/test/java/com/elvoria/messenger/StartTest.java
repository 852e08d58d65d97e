package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.gui.activities.LoginActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void server() throws Exception {
		Harness.startServer();
	}

	@Test
	public void freshInstallOpensLoginAndASavedAccountOpensWorkWithItsSystemAccountOnce() throws Exception {
		Activity first = Harness.launch();
		assertTrue(first instanceof LoginActivity);

		ApiAccount account = Harness.login("anna", "anna-pass");
		RuntimeEnvironment.getApplication().getSharedPreferences("VKMPrefsFile", 0).edit()
				.putString("vkaccount_json", account.toJson()).commit();
		assertTrue(Harness.launch() instanceof WorkActivity);
		assertTrue(Harness.launch() instanceof WorkActivity);

		Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication())
				.getAccountsByType("com.elvoria.messenger");
		assertEquals(1, accounts.length);
		assertEquals("Anna Smirnova", accounts[0].name);
	}
}
