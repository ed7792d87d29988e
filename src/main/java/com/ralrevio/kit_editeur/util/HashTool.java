/*
 * Returns the 20-byte SHA-1 digest of a byte array, with a new MessageDigest on each call so calls
 * share no state.
 */
package com.ralrevio.kit_editeur.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashTool {

	/**
	 * Hashage d'une donnée SHA-1
	 */
	public static byte[] hashData(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return md.digest(data);
	}

}
