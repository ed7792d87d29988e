/*
 * Stand-in for the WebSocket server that PcscWebSocketClient (edp.gie.fsv.client) relays for.
 * JDK only: the server side of RFC 6455 (handshake, text frames, close, ping) written here.
 * Start:  java stubs/ServeurWebSocket.java <port>      (0 = a free port, printed)
 * then:   PcscWebSocketClient ws://127.0.0.1:<port>/wsScard
 * For one client, it sends the PC/SC actions in order (initContext, listReaders, connect to a reader
 * that isn't listed, connect to the first listed reader, control, control with no input, control
 * without its controlCode, disconnect, releaseContext, then an unknown action), each with its
 * correlationId, prints each reply, closes and exits.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServeurWebSocket {

	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private InputStream in;
	private OutputStream out;
	private int correlation = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		try (ServerSocket serveur = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Serveur WebSocket sur ws://127.0.0.1:" + serveur.getLocalPort() + "/wsScard");
			while (true) {
				try (Socket s = serveur.accept()) {
					s.setSoTimeout(20000);
					ServeurWebSocket ws = new ServeurWebSocket();
					ws.in = s.getInputStream();
					ws.out = s.getOutputStream();
					if (ws.poigneeDeMain()) {
						try {
							ws.dialogue();
						} catch (IOException e) {
							System.out.println("Client perdu : " + e.getMessage());
						}
						return;
					}
				}
			}
		}
	}

	/** Reads the HTTP upgrade request and answers 101 with Sec-WebSocket-Accept. */
	private boolean poigneeDeMain() throws Exception {
		String ligne = lireLigne();
		String cle = null;
		for (String h = lireLigne(); h != null && !h.isEmpty(); h = lireLigne()) {
			int i = h.indexOf(':');
			if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase("Sec-WebSocket-Key")) cle = h.substring(i + 1).trim();
		}
		if (ligne == null || !ligne.startsWith("GET /wsScard") || cle == null) {
			System.out.println("Requete refusee : " + ligne);
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return false;
		}
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((cle + GUID).getBytes(StandardCharsets.US_ASCII));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		System.out.println("Client connecte");
		return true;
	}

	private void dialogue() throws IOException {
		echange("{\"action\":\"initContext\",\"scope\":2}");
		String r = echange("{\"action\":\"listReaders\"}");
		Matcher m = Pattern.compile("\"readers\":\\[\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(r == null ? "" : r);
		String lecteur = m.find() ? m.group(1).replace("\\/", "/") : "";
		echange("{\"action\":\"connect\",\"reader\":\"Lecteur absent\",\"shareMode\":2,\"protocol\":3}");
		echange("{\"action\":\"connect\",\"reader\":\"" + lecteur.replace("\"", "\\\"") + "\",\"shareMode\":2,\"protocol\":3}");
		byte[] envoi = new byte[8];
		new SecureRandom().nextBytes(envoi);
		String b64 = Base64.getEncoder().encodeToString(envoi);
		r = echange("{\"action\":\"control\",\"controlCode\":3225264,\"sendBase64\":\"" + b64 + "\",\"recvSize\":64}");
		System.out.println("   recvBase64 " + (r != null && r.contains("\"recvBase64\":\"" + b64.replace("/", "\\/") + "\"")
				? "egal" : "DIFFERENT de") + " l'envoi " + b64);
		echange("{\"action\":\"control\",\"controlCode\":3225264,\"sendBase64\":\"\",\"recvSize\":64}");
		echange("{\"action\":\"control\",\"sendBase64\":\"\"}");
		echange("{\"action\":\"disconnect\",\"disposition\":0}");
		echange("{\"action\":\"releaseContext\"}");
		echange("{\"action\":\"reset\"}");
		ecrireTrame(0x8, new byte[] { 0x03, (byte) 0xE8 });	// close 1000
		System.out.println("Fermeture");
		try {
			while (lireMessage() != null) {
				// until the client's close
			}
		} catch (IOException e) {
			// connection already gone
		}
	}

	/** Sends one action with its correlationId, prints and returns the reply (null if none). */
	private String echange(String action) throws IOException {
		String message = action.substring(0, action.length() - 1) + ",\"correlationId\":\"c" + (++correlation) + "\"}";
		System.out.println("-> " + message);
		ecrireTrame(0x1, message.getBytes(StandardCharsets.UTF_8));
		String reponse = lireMessage();
		System.out.println("<- " + reponse);
		return reponse;
	}

	/** The next text message (pings answered), or null on a close frame. */
	private String lireMessage() throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (true) {
			int b0 = lireOctet(), b1 = lireOctet();
			long longueur = b1 & 0x7F;
			if (longueur == 126) longueur = (lireOctet() << 8) | lireOctet();
			else if (longueur == 127) {
				longueur = 0;
				for (int i = 0; i < 8; i++) longueur = (longueur << 8) | lireOctet();
			}
			byte[] masque = new byte[4];
			if ((b1 & 0x80) != 0) for (int i = 0; i < 4; i++) masque[i] = (byte) lireOctet();
			byte[] donnees = in.readNBytes((int) longueur);
			for (int i = 0; i < donnees.length; i++) donnees[i] ^= masque[i & 3];
			int opcode = b0 & 0x0F;
			if (opcode == 0x8) {
				ecrireTrame(0x8, donnees);
				return null;
			} else if (opcode == 0x9) {
				ecrireTrame(0xA, donnees);
			} else if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
				message.write(donnees);
				if ((b0 & 0x80) != 0) return message.toString(StandardCharsets.UTF_8);
			}
		}
	}

	private void ecrireTrame(int opcode, byte[] donnees) throws IOException {
		out.write(0x80 | opcode);
		if (donnees.length < 126) out.write(donnees.length);
		else if (donnees.length < 65536) {
			out.write(126);
			out.write(donnees.length >> 8);
			out.write(donnees.length & 0xFF);
		} else {
			out.write(127);
			for (int i = 7; i >= 0; i--) out.write((int) ((long) donnees.length >> (8 * i)) & 0xFF);
		}
		out.write(donnees);
		out.flush();
	}

	private int lireOctet() throws IOException {
		int b = in.read();
		if (b < 0) throw new IOException("connexion fermee");
		return b;
	}

	private String lireLigne() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (b == '\n') return sb.toString().trim();
			sb.append((char) b);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
