package com.elvoria.messenger.exceptions;

/**
 * Thrown when auth problem is occured
 */
public class AuthException extends Exception{

	/**
	 * Always uses the same fixed message, so callers cannot tell a wrong login from a wrong
	 * password.
	 */
	public AuthException(){
		super("Login or password are incorrect");
	}
}
