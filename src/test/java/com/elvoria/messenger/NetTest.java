/*
 * Checks the codes Net.errorCheck gives for sample answers, and that an API call signed with a
 * wrong secret still gets its dialogs. errorCheck gives 0 for an ordinary response even when its
 * text contains need_captcha, 1 for a captcha, 2 for a rejected login or code 5, 3 for code 16, 9
 * for code 9, and -1 for any other code and for text that is not JSON.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	@Test
	public void errorCheckCodes() {
		assertEquals(0, Net.errorCheck("{\"response\":[1,{\"mid\":5,\"body\":\"error need_captcha\"}]}"));
		assertEquals(1, Net.errorCheck("{\"error\":\"need_captcha\",\"captcha_sid\":\"1\",\"captcha_img\":\"x\"}"));
		assertEquals(1, Net.errorCheck("{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\"}}"));
		assertEquals(2, Net.errorCheck("{\"error\":\"invalid_client\",\"error_description\":\"x\"}"));
		assertEquals(2, Net.errorCheck("{\"error\":\"invalid_grant\"}"));
		assertEquals(2, Net.errorCheck("{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}"));
		assertEquals(3, Net.errorCheck("{\"error\":{\"error_code\":16,\"error_msg\":\"HTTP authorization failed\"}}"));
		assertEquals(9, Net.errorCheck("{\"error\":{\"error_code\":9,\"error_msg\":\"Flood control\"}}"));
		assertEquals(-1, Net.errorCheck("{\"error\":{\"error_code\":100,\"error_msg\":\"x\"}}"));
		assertEquals(-1, Net.errorCheck("<html>bad gateway</html>"));
	}

	@Test
	public void wrongSignatureIsRefusedOverHttpAndTheRetryOverHttpsGetsThrough() throws Exception {
		Harness.startServer();
		ApiAccount real = Harness.login("boris", "boris-pass");
		Globals.account = real;
		// With the real account the signed request comes back without an error.
		assertEquals(0, Net.errorCheck(Net.request(ApiRequestHelper.buildApiRequest("messages.getDialogs", null))));

		// The account keeps the real token and user id but gets another secret, so the plain
		// request is refused with code 3, while ControllerDialogs.getDialogs must still return a
		// non-empty list.
		Globals.account = new ApiAccount(real.getAccessToken(), "0", real.getUserId(), "0123456789abcdef");
		assertEquals(3, Net.errorCheck(Net.request(ApiRequestHelper.buildApiRequest("messages.getDialogs", null))));
		assertFalse(ControllerDialogs.getDialogs().isEmpty());
	}
}
