package mvc.system;

import java.util.Arrays;

/**
 * Tampon de caracteres extensible dont le tableau est lisible directement (un octet par caractere
 * pour le texte lu sur HTTP).
 */
public class StringBuilderCustom implements CharSequence {
	public char[] value;
	private int count = 0;

	public StringBuilderCustom() {
		this(16);
	}

	public StringBuilderCustom(int capacite) {
		value = new char[Math.max(capacite, 1)];
	}

	private void capacite(int minimum) {
		if (minimum > value.length) {
			value = Arrays.copyOf(value, Math.max(minimum, value.length * 2 + 2));
		}
	}

	public StringBuilderCustom append(CharSequence texte) {
		if (texte == null) {
			texte = "null";
		}
		int len = texte.length();
		capacite(count + len);
		for (int i = 0; i < len; i++) {
			value[count++] = texte.charAt(i);
		}
		return this;
	}

	public void setLength(int longueur) {
		capacite(longueur);
		if (longueur > count) {
			Arrays.fill(value, count, longueur, '\0');
		}
		count = longueur;
	}

	public int length() {
		return count;
	}

	public char charAt(int index) {
		if (index < 0 || index >= count) {
			throw new StringIndexOutOfBoundsException(index);
		}
		return value[index];
	}

	public CharSequence subSequence(int debut, int fin) {
		return toString().substring(debut, fin);
	}

	public byte[] getBytes() {
		byte[] octets = new byte[count];
		for (int i = 0; i < count; i++) {
			octets[i] = (byte) value[i];
		}
		return octets;
	}

	public String toString() {
		return new String(value, 0, count);
	}
}
