/*
 * Wraps the JDK codec. Encoding copies the requested slice and emits standard Base64 on one line.
 */
package com.encodage;

/**
 * Encodage Base64 standard sur une ligne.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0, source.length);
	}

	public static String encodeBytes(byte[] source, int debut, int longueur) {
		return java.util.Base64.getEncoder().encodeToString(
				java.util.Arrays.copyOfRange(source, debut, debut + longueur));
	}

	public static byte[] decode(String texte) {
		// The MIME decoder skips line breaks and other characters outside the alphabet instead of
		// rejecting them.
		return java.util.Base64.getMimeDecoder().decode(texte);
	}
}
