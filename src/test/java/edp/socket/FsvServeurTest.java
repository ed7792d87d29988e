/*
 * Exercises FsvServeur's start-up without auto, and the agent's HTTP handling over raw sockets, so
 * header case, Origin and multipart bodies are exactly what the test writes. appelWsFsv and
 * StandIns.appelAgent keep only the body or the status line. reponseComplete keeps the whole
 * response, headers included, for the Origin check. Every socket call except the one in the
 * start-up test goes to the single agent that StandIns starts in this JVM.
 */
package edp.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les chemins de démarrage de l'agent : sans « auto », le fichier de configuration et la ligne de
 * lancement ; avec l'agent lancé, /wsLocal répond l'image et /wsFsv le XML d'erreur.
 */
class FsvServeurTest {

	/**
	 * Builds a URL-encoded form POST whose Content-Length counts the UTF-8 bytes of the body.
	 */
	private static String appelWsFsv(String corps) {
		byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
		return StandIns.appelAgent("POST /wsFsv HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + octets.length + "\r\n\r\n" + corps, false);
	}

	@Test
	void sansAutoEcritConfIniEtAfficheLaLigneDeLancement(@TempDir Path home) throws Exception {
		// user.home and System.out are swapped so that main writes conf.ini into the temporary
		// folder and its printed launch line can be captured. Both are restored in finally, even
		// if main throws.
		String homeAvant = System.getProperty("user.home");
		PrintStream avant = System.out;
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		System.setProperty("user.home", home.toString());
		System.setOut(new PrintStream(sortie, true));
		try {
			// The arguments are port 8081 and "-" without "auto", the path that writes the
			// configuration and prints a launch command.
			FsvServeur.main(new String[] { "8081", "-" });
		} finally {
			System.setOut(avant);
			System.setProperty("user.home", homeAvant);
		}
		String conf = Files.readString(home.resolve(".vitalOnline/conf.ini"));
		assertTrue(conf.startsWith("portNumber=8081\r\n"), conf);
		// The printed line is accepted in either of two forms.
		assertTrue(sortie.toString().contains("wsFsv.jar\" edp.socket.FsvServeur") || sortie.toString().contains(" auto 8081 -"), sortie.toString());
	}

	@Test
	void wsLocalRepondLImage() {
		String reponse = StandIns.appelAgent("GET /wsLocal?fonction=controlePSS&modeBolean=true&urlServeur="
				+ URLEncoder.encode("http://127.0.0.1:9/fse/", StandardCharsets.UTF_8)
				+ "&cook=JSESSIONID%3Dabc&uniqueId=u1 HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n", true);
		assertEquals("HTTP/1.1 200 OK", reponse);
	}

	@Test
	void origineDeLAppelant() throws Exception {
		String url = StandIns.serveur();
		// Keeps the scheme, host and port of the server URL by cutting at the first slash after
		// the scheme.
		String origine = url.substring(0, url.indexOf('/', "http://".length()));
		String requete = "GET /wsLocal?fonction=controlePSS&modeBolean=true&urlServeur=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
				+ "&cook=JSESSIONID%3Dabc&uniqueId=u1 HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nOrigin: ";
		// An unknown Origin must still get a 200 status, but with no header echoing that origin
		// and no wildcard.
		String tiers = reponseComplete(requete + "http://site-tiers.example\r\n\r\n");
		assertTrue(tiers.startsWith("HTTP/1.1 200 OK") && !tiers.contains("site-tiers.example") && !tiers.contains("Allow-Origin:*"), tiers);
		// The web server's own origin must be echoed in Access-Control-Allow-Origin.
		assertTrue(reponseComplete(requete + origine + "\r\n\r\n").contains("Access-Control-Allow-Origin: " + origine));
	}

	/**
	 * Reads until the agent closes the connection, as Connection: close asks. ISO-8859-1 maps each
	 * byte to one char, so the headers are kept exactly as sent.
	 */
	private static String reponseComplete(String requete) throws Exception {
		try (Socket s = new Socket("127.0.0.1", StandIns.agent(null))) {
			s.setSoTimeout(60000);
			s.getOutputStream().write(requete.getBytes(StandardCharsets.UTF_8));
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void wsFsvMultipartEnteteEnMinuscules() {
		// Header names are lower case and the body is multipart. The expected -1 for a root that
		// is not DialIn shows that the xml field was still found. The body is ASCII, so
		// corps.length() equals its byte count.
		String corps = "--XYZ\r\nContent-Disposition: form-data; name=\"urlServeur\"\r\n\r\n" + StandIns.serveur()
				+ "\r\n--XYZ\r\nContent-Disposition: form-data; name=\"xml\"\r\n\r\n<Autre/>\r\n--XYZ--\r\n";
		String reponse = StandIns.appelAgent("POST /wsFsv HTTP/1.1\r\nhost: 127.0.0.1\r\nconnection: close\r\n"
				+ "content-type: multipart/form-data; boundary=XYZ\r\ncontent-length: " + corps.length() + "\r\n\r\n" + corps, false);
		assertTrue(reponse.contains("codeRetour=\"-1\""), reponse);
	}

	@Test
	void wsFsvSansXmlOuMalForme() {
		String base = "urlServeur=" + URLEncoder.encode("http://127.0.0.1:9/fse/", StandardCharsets.UTF_8);
		// Three cases in order: no xml field, a DialIn without contexte (-2), and another root
		// element (-1).
		assertTrue(appelWsFsv(base).contains("<SYS erreur=\"Absence du champ de data xml\"/>"));
		String sansContexte = appelWsFsv(base + "&xml=" + URLEncoder.encode("<DialIn><protocole name=\"FSV\"/></DialIn>", StandardCharsets.UTF_8));
		assertTrue(sansContexte.contains("codeRetour=\"-2\""), sansContexte);
		String autreRacine = appelWsFsv(base + "&xml=" + URLEncoder.encode("<Autre/>", StandardCharsets.UTF_8));
		assertTrue(autreRacine.contains("codeRetour=\"-1\""), autreRacine);
	}
}
