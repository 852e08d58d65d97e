/*
 * Launches the app three times against the server: with no saved account it opens LoginActivity,
 * and after Harness.saveAccount both later launches open WorkActivity. Only one system account of
 * the app's type exists afterwards, named with the user's full name, so a second launch with the
 * same saved account does not add another.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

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
		assertTrue(Harness.launch().get() instanceof LoginActivity);

		Harness.saveAccount("anna", "anna-pass");
		assertTrue(Harness.launch().get() instanceof WorkActivity);
		assertTrue(Harness.launch().get() instanceof WorkActivity);

		Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication())
				.getAccountsByType("com.elvoria.messenger");
		assertEquals(1, accounts.length);
		assertEquals("Anna Smirnova", accounts[0].name);
	}
}
