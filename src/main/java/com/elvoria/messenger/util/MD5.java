package com.elvoria.messenger.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
	/**
	 * Lowercase hex md5 of the UTF-8 bytes, 32 characters with leading zeros.
	 */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032x restores leading zeros that BigInteger
			// drops, such as a first digest byte of zero.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
