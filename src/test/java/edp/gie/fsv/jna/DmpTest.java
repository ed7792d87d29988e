/*
 * Exercises PCSC_Dmp through the agent against a ServeurDmp child process, which lanceDmp restarts
 * on one port reserved in BeforeAll. The slot comes from CarteCpsTest.lireSlot. The tests share
 * static state and run in a fixed order: order 1 needs no DMP and no login, while order 2 logs in
 * with the right code, which later calls rely on. A daemon thread copies the DMP's output into
 * journalDmp, so tests can see which requests, such as POST, reached it.
 */
package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.socket.FsvServeur;
import edp.socket.StandIns;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSocketFactory;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * PCSC_Dmp : la requête SOAP et la page du DMP viennent du serveur de remplacement (stubs/serveur,
 * @DMP_PORT@ pris de la propriété dmp.port), l'appel TLS avec la carte CPS de SoftHSM va au DMP de
 * remplacement (stubs/dmp/ServeurDmp.java) lancé ici sur un port libre.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DmpTest {

	/**
	 * Free port found at start-up, used by every DMP launch and published as dmp.port.
	 */
	private static int port;
	private static long slot;
	private static Process dmp;
	/**
	 * Filled by the reader thread and read by tests, so every access locks on the list itself.
	 */
	private static final List<String> journalDmp = new ArrayList<String>();

	@BeforeAll
	static void lireSlot() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the DMP
		// process can bind that port.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		// Must be set before the first agent call, since the SOAP request from the StandIns server
		// carries this port.
		System.setProperty("dmp.port", String.valueOf(port));
		slot = CarteCpsTest.lireSlot();
	}

	@AfterAll
	static void arreteDmp() throws Exception {
		// Null until the first lanceDmp, so the AfterAll call and the first launch do nothing.
		if (dmp != null) {
			dmp.destroy();
			dmp.waitFor();
		}
	}

	/** Lance le DMP de remplacement sur le port (après avoir arrêté le précédent). */
	static void lanceDmp(String option) throws Exception {
		// Stops the previous process first, because the new one binds the same port.
		arreteDmp();
		File stubs = new File(StandIns.racine(), "stubs");
		// Reuses the running JVM's executable, falling back to "java", and runs ServeurDmp.java
		// from source.
		String java = ProcessHandle.current().info().command().orElse("java");
		dmp = new ProcessBuilder(java, new File(stubs, "dmp/ServeurDmp.java").getPath(), String.valueOf(port),
				new File(stubs, "cps/genere").getPath(), option).redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(dmp.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the first output line, so no call is made before the DMP announces its
		// https address.
		String ligne = br.readLine();
		assertTrue(ligne != null && ligne.startsWith("ServeurDmp https://"), String.valueOf(ligne));
		synchronized (journalDmp) {
			journalDmp.clear();
		}
		// Keeps reading after the first line until the process ends; a read error just ends the
		// thread, and the daemon flag keeps it from holding the JVM open.
		Thread lecteur = new Thread(() -> {
			try {
				String l;
				while ((l = br.readLine()) != null) {
					synchronized (journalDmp) {
						journalDmp.add(l);
					}
				}
			} catch (Exception e) {
			}
		});
		lecteur.setDaemon(true);
		lecteur.start();
	}

	/**
	 * Asks the agent for PCSC_Dmp on the slot, then returns the decoded apistr JSON after checking
	 * apiret.
	 */
	static JSONObject pcscDmp(String strEtape, String pinCode, String apiret) throws Exception {
		StandIns.wsLocal("PCSC_Dmp", "cpsSlot=" + slot + "&strEtape=" + strEtape + "&pinCode=" + pinCode);
		return CarteCpsTest.retour("PCSC_Dmp", apiret);
	}

	static String journalDmp() {
		synchronized (journalDmp) {
			return String.join("\n", journalDmp);
		}
	}

	@Test
	@Order(1)
	void codePorteurNonDefini() throws Exception {
		// No login has happened yet and the code "12" is given; the call fails with -3872 before
		// any DMP exists.
		JSONObject json = pcscDmp("DmpConsultation", "12", "-3872");
		assertEquals("Code porteur non défini", json.get("erreur"));
	}

	@Test
	@Order(2)
	void codePorteurFauxPuisBonCode() throws Exception {
		lanceDmp("");
		// un code faux avant toute connexion, puis la connexion et l'appel avec le bon code
		pcscDmp("DmpConsultation", "0000", "-3936");
		StandIns.wsLocal("PCSC_Login", "cpsSlot=" + slot + "&pinCode=1234");
		CarteCpsTest.retour("PCSC_Login", "0");
		appelDmpReussi();
	}

	@Test
	@Order(3)
	void chaineDuServeurRefusee() throws Exception {
		lanceDmp("autosigne");
		// With the autosigne option, the server chain is refused with -3994, and the journal must
		// show that no POST reached the DMP.
		JSONObject json = pcscDmp("DmpConsultation", "1234", "-3994");
		assertTrue(json.get("erreur").toString().contains("refus"), json.toJSONString());
		assertFalse(journalDmp().contains(" POST "), journalDmp());
	}

	@Test
	@Order(4)
	void controleDuServeurInjoignable() throws Exception {
		lanceDmp("");
		// l'appel de contrôle de la chaîne du DMP échoue (le relais vers le serveur le coupe) : la chaîne est refusée
		URL serveur = new URL(StandIns.serveur());
		// The port of the agent started for the test, used for the raw request below.
		int agent = StandIns.agent(null);
		// Saved so the finally block restores the agent's configured server, even if the call
		// fails.
		String configure = FsvServeur.serveurName;
		try (ServerSocket relais = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread fil = new Thread(() -> relaie(relais, serveur.getPort()));
			fil.setDaemon(true);
			fil.start();
			// le relais devient le serveur configuré de l'agent le temps de l'appel
			String url = "http://127.0.0.1:" + relais.getLocalPort() + serveur.getPath();
			// Drops the last character of the relay URL, so the agent targets the relay for the
			// rest of this test.
			FsvServeur.serveurName = url.substring(0, url.length() - 1);
			try (Socket s = new Socket("127.0.0.1", agent)) {
				// Raw GET with Connection: close, so readAllBytes returns only once the agent has
				// answered and closed the socket.
				s.getOutputStream().write(("GET /wsLocal?fonction=PCSC_Dmp&urlServeur=" + URLEncoder.encode(url, "UTF-8")
						+ "&cook=JSESSIONID%3Dtest&uniqueId=u1&cpsSlot=" + slot + "&strEtape=DmpConsultation&pinCode=1234"
						+ " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				s.getInputStream().readAllBytes();
			}
		} finally {
			FsvServeur.serveurName = configure;
		}
		// The outcome is read from the StandIns log, not from the HTTP answer.
		JSONObject json = CarteCpsTest.retour("PCSC_Dmp", "-3994");
		assertTrue(json.get("erreur").toString().contains("injoignable"), json.toJSONString());
		assertFalse(journalDmp().contains(" POST "), journalDmp());
	}

	/** Relaie chaque requête au serveur de remplacement, sauf PCSC_DmpValideServeur : connexion fermée sans réponse. */
	static void relaie(ServerSocket relais, int port) {
		try {
			while (true) {
				try (Socket client = relais.accept()) {
					InputStream in = client.getInputStream();
					ByteArrayOutputStream requete = new ByteArrayOutputStream();
					int c;
					// Reads byte by byte until the blank line that ends the headers, or until the
					// stream ends.
					while (!requete.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) != -1) {
						requete.write(c);
					}
					// Reads the body length from Content-Length without regard to case; with no
					// such header, no body is read.
					Matcher m = Pattern.compile("(?i)content-length: *(\\d+)").matcher(requete.toString("ISO-8859-1"));
					requete.write(in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0));
					// A request for PCSC_DmpValideServeur gets no answer: leaving the try block
					// closes the client socket empty.
					if (!requete.toString("ISO-8859-1").contains("apifct=PCSC_DmpValideServeur")) {
						try (Socket vers = new Socket("127.0.0.1", port)) {
							vers.getOutputStream().write(requete.toByteArray());
							// Forwards the request and copies the whole reply, which ends only
							// when the server closes the connection.
							client.getOutputStream().write(vers.getInputStream().readAllBytes());
						}
					}
				}
			}
		} catch (IOException e) {
			// relais fermé
		}
	}

	@Test
	@Order(5)
	void erreurHttpDuDmp() throws Exception {
		lanceDmp("");
		// The DmpRequeteInvalide step makes the DMP answer HTTP 500; the JSON parser gives the
		// number as a Long, and DmpSoapError holds the SOAP fault as MIME Base64.
		JSONObject json = pcscDmp("DmpRequeteInvalide", "1234", "-3920");
		assertEquals(500L, json.get("erreur"));
		String faute = new String(Base64.getMimeDecoder().decode(json.get("DmpSoapError").toString()), StandardCharsets.UTF_8);
		assertTrue(faute.contains("Requete SOAP invalide"), faute);
	}

	static void appelDmpReussi() throws Exception {
		JSONObject json = pcscDmp("DmpConsultation", "1234", "0");
		// DmpSoapOut is Base64 of a gzip stream, so it is decoded and then gunzipped to get the
		// SOAP answer.
		byte[] gz = Base64.getMimeDecoder().decode(json.get("DmpSoapOut").toString());
		String reponse = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(reponse.contains("<certificatClient>CN=JEAN DUPONT"), reponse);
		assertTrue(reponse.contains("<dmp:ins>1234567890123</dmp:ins>"), reponse);
	}

	@Test
	@Order(6)
	void appelDmp() throws Exception {
		// The journal must show the client certificate name before POST /redirige and again before
		// POST /dmp, in that order.
		appelDmpReussi();
		// la page d'appel /redirige renvoie vers /dmp, où la requête est postée de nouveau
		assertTrue(journalDmp().matches("(?s).*client=CN=JEAN DUPONT.* POST /redirige .*client=CN=JEAN DUPONT.* POST /dmp .*"), journalDmp());
	}

	@Test
	@Order(7)
	void tlsSurLaSocketConnectee() throws Exception {
		// la socket donnée, déjà connectée (ici à un relais), porte la session TLS : aucune autre connexion
		try (ServerSocket relais = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				Socket s = new Socket("127.0.0.1", relais.getLocalPort())) {
			// The factory wraps the default SSL factory; createSocket layers TLS over the socket
			// that is already connected.
			CustomSSLSocketFactory fabrique = new CustomSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault(), null);
			Socket tls = fabrique.createSocket(s, "127.0.0.1", relais.getLocalPort(), true);
			// An equal local port shows the TLS socket reuses that connection rather than opening
			// a new one.
			assertEquals(s.getLocalPort(), tls.getLocalPort());
		}
	}
}
