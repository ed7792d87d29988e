/*
 * Drives the agent's /wsFsv and /wsLocal endpoints through StandIns, then checks the XML it
 * returns and the lines the web server subprocess writes to its journal. Most tests build a DialIn
 * envelope with appel, post it, and query the reply with xpath. Journal checks go through
 * StandIns.attendLog, whose cursor only moves forward, so each expected line must appear after the
 * last line matched by any earlier call. StandIns caches the agent and the server in static
 * fields, so within one JVM every test here shares the same pair. FsvServeur.serveurName is a
 * global that one test overrides and then restores.
 */
package edp.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Les échanges de l'agent avec le serveur de l'application web (stand-in stubs/ServeurWeb.java). */
class EchangesServeurTest {

	/**
	 * Wraps the protocol elements in a DialIn/contexte envelope that carries the session cookie.
	 * The cookie is inserted as is into the attribute value.
	 */
	private static String appel(String protocoles, String cookie) {
		return StandIns.wsFsv("<DialIn><contexte cookie=\"" + cookie + "\">" + protocoles + "</contexte></DialIn>");
	}

	/**
	 * Parses the reply as UTF-8 and evaluates the expression as a string. A missing node gives an
	 * empty string, so comparing against a code also catches an absent attribute. count(...) comes
	 * back in its string form, for example "2".
	 */
	private static String xpath(String xml, String expr) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	void appliFonctionServeurEtSituation() throws Exception {
		// The two selectedSituation calls differ only by indexCarte: the numeric one is expected
		// to be echoed back, and the non-numeric one to get codeRetour -10.
		String rep = appel("<protocole name=\"APPLI\"><fonction name=\"fonctionServeur\" code=\"A1\" patient=\"Hélène Müller\"/>"
				+ "<fonction name=\"selectedSituation\" indexCarte=\"1\" indexSituation=\"2\"/>"
				+ "<fonction name=\"selectedSituation\" indexCarte=\"x\" indexSituation=\"2\"/></protocole>", "S1");
		assertEquals("0", xpath(rep, "//fonction[@name='fonctionServeur']/@codeRetour"));
		assertEquals("A1", xpath(rep, "//fonction[@name='fonctionServeur']/retourServeur/fonction/@code"));
		// le serveur renvoie le nom accentué en ISO-8859-1, l'agent le rend en UTF-8
		assertEquals("Hélène Müller", xpath(rep, "//fonction[@name='fonctionServeur']/retourServeur/fonction/@patient"));
		assertEquals("2", xpath(rep, "//fonction[@indexCarte='1']/retourServeur/fonction/@indexSituation"));
		assertEquals("-10", xpath(rep, "//fonction[@indexCarte='x']/@codeRetour"));
		// The server journal must log the selectedSituation call within five seconds, or attendLog
		// fails.
		StandIns.attendLog("mot=selectedSituation", 5000);
	}

	@Test
	void fsvLecteurs() throws Exception {
		// The second setLecteur has no numeroLecteur and is expected to be answered with -7 on its
		// own fonction element.
		String rep = appel("<protocole name=\"FSV\"><fonction name=\"getListeLecteur\"/>"
				+ "<fonction name=\"setLecteur\" numeroLecteur=\"1\"/><fonction name=\"setLecteur\"/></protocole>", "S2");
		assertEquals("2", xpath(rep, "count(//fonction[@name='getListeLecteur']//lecteur)"));
		assertEquals("Virtual PCD 00 01", xpath(rep, "//fonction[@numeroLecteur='1']/lecteur/@ressourceLecteur"));
		assertEquals("-7", xpath(rep, "//fonction[@name='setLecteur' and not(@numeroLecteur)]/@codeRetour"));
	}

	@Test
	void protocoleEtFonctionInconnus() throws Exception {
		// An unknown protocol name gets its code on the protocole element itself. An unknown
		// function inside a known protocol gets it on the fonction element.
		String rep = appel("<protocole name=\"XYZ\"><fonction name=\"getListeLecteur\"/></protocole>"
				+ "<protocole name=\"APPLI\"><fonction name=\"inconnue\"/></protocole>", "S3");
		assertEquals("-5", xpath(rep, "//protocole[@name='XYZ']/@codeRetour"));
		assertEquals("-7", xpath(rep, "//fonction[@name='inconnue']/@codeRetour"));
	}

	@Test
	void getInstanceDonneLaSession() throws Exception {
		// The cookie value INITENV is expected to make the server hand out a new session: the
		// reply's DialIn carries a 32-hex-digit cookie and expire=1.
		String rep = appel("<protocole name=\"APPLI\"><fonction name=\"fonctionServeur\"/></protocole>", "INITENV");
		String cookie = xpath(rep, "/DialIn/@cookie");
		assertEquals("1", xpath(rep, "/DialIn/@expire"));
		assertTrue(cookie.matches("[0-9A-F]{32}"), cookie);
		StandIns.attendLog("mot=getInstance", 5000);
		// la session change : loadBib envoie les fichiers de configuration sous la nouvelle session
		StandIns.attendLog("cookie=JSESSIONID=" + cookie + " mot=Fichier", 5000);
	}

	/**
	 * Posts the form by hand, unlike StandIns.wsFsv, so the test can choose the urlServeur field.
	 * HttpURLConnection's input stream yields only the body, so no header stripping is needed.
	 * agent(null) starts the agent if it is not yet running.
	 */
	private static String appelUrlServeur(String urlServeur, String cookie) throws Exception {
		String xml = "<DialIn><contexte cookie=\"" + cookie + "\"><protocole name=\"APPLI\"><fonction name=\"fonctionServeur\"/></protocole></contexte></DialIn>";
		String corps = "urlServeur=" + java.net.URLEncoder.encode(urlServeur, "UTF-8") + "&xml=" + java.net.URLEncoder.encode(xml, "UTF-8");
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + StandIns.agent(null) + "/wsFsv").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(corps.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void serveurInjoignable() throws Exception {
		// agent(null) must run first, because its first start sets FsvServeur.serveurName itself
		// and would overwrite an override made earlier.
		StandIns.agent(null);
		// The configured name is saved and restored in finally, so later tests still reach the web
		// server.
		String configure = FsvServeur.serveurName;
		FsvServeur.serveurName = "http://127.0.0.1:1/fse";
		try {
			// Nothing answers on port 1, so the agent cannot connect and is expected to report
			// -999.
			assertEquals("-999", xpath(appelUrlServeur("http://127.0.0.1:1/fse/", "S4"), "//fonction/@codeRetour"));
		} finally {
			FsvServeur.serveurName = configure;
		}
	}

	@Test
	void urlServeurAutreQueLeServeurConfigure() throws Exception {
		// l'agent n'envoie qu'au serveur de sa configuration (serveurName), pas à celui que l'appelant donne
		assertEquals("0", xpath(appelUrlServeur("http://127.0.0.1:1/fse/", "S6"), "//fonction/@codeRetour"));
		// This journal line, logged by the configured web server under session S6, shows where the
		// request really went.
		StandIns.attendLog("cookie=JSESSIONID=S6 mot=fonctionServeur", 5000);
	}

	@Test
	void waitSrvRepAttendLeProchainRetour() throws Exception {
		StandIns.wsLocal("controlePSS", "modeBolean=true");
		// waitSrvRep runs on another thread because it is expected to block until a later server
		// reply.
		CompletableFuture<String> attente = CompletableFuture.supplyAsync(() -> StandIns.wsLocal("waitSrvRep", ""));
		// After 1.5 s the call must still be pending.
		Thread.sleep(1500);
		assertFalse(attente.isDone());
		// SSV_LireConfig causes a server exchange. Once the journal shows it, the pending call
		// must finish with a 200 status line within 10 s.
		StandIns.wsLocal("SSV_LireConfig", "");
		StandIns.attendLog("apifct=SSV_LireConfig", 10000);
		assertEquals("HTTP/1.1 200 OK", attente.get(10, TimeUnit.SECONDS));
	}

	@Test
	void loadBibQuandLaSessionChange() throws Exception {
		// Session S5 is set by a wsFsv call first. The next controlePSS therefore runs under a
		// different session (the cookie test used by wsLocal) and is expected to upload
		// io_comm.ini and galss.ini.
		appel("<protocole name=\"APPLI\"><fonction name=\"fonctionServeur\"/></protocole>", "S5");
		StandIns.wsLocal("controlePSS", "modeBolean=true");
		StandIns.attendLog("cookie=JSESSIONID=test mot=Fichier apiver=VTL0208 fichier=io_comm.ini", 5000);
		StandIns.attendLog("cookie=JSESSIONID=test mot=Fichier apiver=VTL0208 fichier=galss.ini", 5000);
		// The log size is captured so that only lines added afterwards are examined. A second
		// controlePSS under the same session must not upload configuration files again.
		int avant = StandIns.log().size();
		StandIns.wsLocal("controlePSS", "modeBolean=true");
		assertTrue(StandIns.log().subList(avant, StandIns.log().size()).stream().noneMatch(l -> l.contains("mot=Fichier")));
	}
}
