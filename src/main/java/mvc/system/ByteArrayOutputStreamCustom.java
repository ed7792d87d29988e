package mvc.system;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream dont le tableau interne est rendu sans copie ; ses octets utiles sont les
 * size() premiers.
 */
public class ByteArrayOutputStreamCustom extends ByteArrayOutputStream {

	public byte[] getBuffer() {
		return buf;
	}
}
