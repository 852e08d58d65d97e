package com.elvoria.messenger.login;

public class Constants 
{
	/**
	 * The token type and the account type are the same string.
	 */
	public static final String AUTHTOKEN_TYPE = "com.elvoria.messenger";
    public static final String ACCOUNT_TYPE = "com.elvoria.messenger";
    // These two parameters used to authorize of user.
    public static final String ACCESS_TOKEN = "com.elvoria.messenger.access_token";
    public static final String SECRET = "com.elvoria.messenger.secret";
}
