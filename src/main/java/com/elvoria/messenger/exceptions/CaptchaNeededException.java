/*
 * Checked exception that carries a captcha challenge as a JSON string, read back through
 * getCaptchaJson.
 */
package com.elvoria.messenger.exceptions;

public class CaptchaNeededException extends Exception{

	private String captchaJson;

	public String getCaptchaJson() {
		return captchaJson;
	}

	public CaptchaNeededException(String captchaJson) {
		super();
		this.captchaJson = captchaJson;
	}
	
}
