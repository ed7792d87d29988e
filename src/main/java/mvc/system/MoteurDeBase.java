package mvc.system;

public class MoteurDeBase {

	/**
	 * Texte lu un octet par caractere rendu en octets.
	 */
	public static byte[] StrToByteArray(StringBuilderCustom texte) {
		return texte.getBytes();
	}
}
