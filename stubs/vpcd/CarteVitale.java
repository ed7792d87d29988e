/*
 * Stand-in for a Vitale card in a PC/SC reader: a virtual card for vsmartcard-vpcd (Debian package
 * vsmartcard-vpcd, the pcscd driver of the readers "Virtual PCD 00 00" and "Virtual PCD 00 01").
 * Starting it puts the card into the reader, stopping it takes the card out.
 *
 *   java stubs/vpcd/CarteVitale.java [dataFile] [port]
 *
 * dataFile (default stubs/vpcd/vitale.txt) gives the ATR, the Vitale zone read with the BC C0 / BC B0
 * exchanges (address, check word, serial bytes) and the APCV application's data; port is vpcd's port
 * on 127.0.0.1 (35963 for "Virtual PCD 00 00", 35964 for "Virtual PCD 00 01").
 * vpcd protocol: each message is a 2-byte big-endian length then its bytes; a 1-byte message is a
 * control (0 power off, 1 power on, 2 reset, 4 send the ATR), anything else is an APDU answered with
 * its data and status word.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

public class CarteVitale {

	static final byte[] AID_APCV = { (byte) 0xD2, 0x50, 0x00, 0x00, 0x02, 0x41, 0x50, 0x43, 0x56 };

	private byte[] atr;
	private int adresse = -1; // adresse de la zone de données Vitale, -1 : pas de zone Vitale
	private byte[] memoire; // zone lue par BC B0
	private byte[] apcv; // données de l'application APCV, null : pas d'application APCV
	private boolean apcvSelectionnee;
	private boolean efSelectionne;

	CarteVitale(String fichier) throws IOException {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(fichier), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		atr = hex(p.getProperty("atr", "3B 65 00 00 9C 11 01 01 03"));
		if (p.getProperty("adresse") != null) {
			adresse = Integer.parseInt(p.getProperty("adresse").trim(), 16);
			memoire = new byte[adresse];
			// zone de contrôle 40 octets avant l'adresse, numéro de série 16 octets avant
			byte[] mot = hex(p.getProperty("motControle", "3F B9 00 00"));
			System.arraycopy(mot, 0, memoire, adresse - 40, mot.length);
			byte[] serie = hex(p.getProperty("serie", "00 00 00 00"));
			System.arraycopy(serie, 0, memoire, adresse - 16, serie.length);
		}
		if (p.getProperty("apcv") != null) {
			apcv = p.getProperty("apcv").getBytes(StandardCharsets.UTF_8);
		}
	}

	static byte[] hex(String s) {
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	static byte[] reponse(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	/** Lecture de len octets à partir de offset, avec la correction de longueur 6C xx */
	static byte[] lecture(byte[] zone, int offset, int len) {
		if (offset >= zone.length) {
			return reponse(new byte[0], 0x6B00);
		}
		int reste = zone.length - offset;
		if (len > reste) {
			return reponse(new byte[0], 0x6C00 | Math.min(reste, 0xFF));
		}
		return reponse(Arrays.copyOfRange(zone, offset, offset + len), 0x9000);
	}

	byte[] traiteApdu(byte[] apdu) {
		if (apdu.length < 4) {
			return reponse(new byte[0], 0x6700);
		}
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		// Le d'une commande sans données (cas 2) ; 0 vaut 256
		int le = (apdu.length == 5) ? ((apdu[4] & 0xFF) == 0 ? 256 : apdu[4] & 0xFF) : 0;
		if (cla == 0xBC) {
			if (memoire == null) {
				return reponse(new byte[0], 0x6E00);
			}
			if (ins == 0xC0) {
				byte[] info = new byte[8];
				info[2] = (byte) (adresse >> 8);
				info[3] = (byte) adresse;
				return reponse(Arrays.copyOf(info, Math.min(le, 8)), 0x9000);
			}
			if (ins == 0xB0) {
				return lecture(memoire, (p1 << 8) | p2, le);
			}
			return reponse(new byte[0], 0x6D00);
		}
		if (cla != 0x00) {
			return reponse(new byte[0], 0x6E00);
		}
		if (ins == 0xA4) {
			if (p1 == 0x04) {
				int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
				byte[] aid = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
				apcvSelectionnee = apcv != null && Arrays.equals(aid, AID_APCV);
				efSelectionne = false;
				return reponse(new byte[0], apcvSelectionnee ? 0x9000 : 0x6A82);
			}
			if (p1 == 0x02 && apcvSelectionnee) {
				efSelectionne = true;
				return reponse(new byte[0], 0x9000);
			}
			return reponse(new byte[0], 0x6A82);
		}
		if (ins == 0xB0) {
			if (!efSelectionne) {
				return reponse(new byte[0], 0x6986);
			}
			return lecture(apcv, ((p1 & 0x7F) << 8) | p2, le);
		}
		return reponse(new byte[0], 0x6D00);
	}

	void session(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		while (true) {
			int len = in.readUnsignedShort();
			byte[] msg = new byte[len];
			in.readFully(msg);
			byte[] rep = null;
			if (len == 1) {
				switch (msg[0]) {
				case 0: // power off
				case 1: // power on
				case 2: // reset
					apcvSelectionnee = false;
					efSelectionne = false;
					break;
				case 4:
					rep = atr;
					break;
				default:
					break;
				}
			} else {
				rep = traiteApdu(msg);
				System.out.println(toHex(msg) + " -> " + toHex(rep));
			}
			if (rep != null) {
				out.writeShort(rep.length);
				out.write(rep);
				out.flush();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		CarteVitale carte = new CarteVitale(args.length > 0 ? args[0] : "stubs/vpcd/vitale.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		// attend le lecteur, et s'y reconnecte si pcscd redémarre
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				System.out.println("Carte insérée (vpcd 127.0.0.1:" + port + ") ATR " + toHex(carte.atr));
				carte.session(s);
			} catch (IOException e) {
				Thread.sleep(1000);
			}
		}
	}
}
