/*
 * Checks PCSC_GetAssertionCps end to end. The agent is called over /wsLocal, and each result is
 * read back from the web server journal line that logs the call: its apistr JSON plus the apiret
 * code. lireSlotEtLogin runs once before the tests to find the slot that holds the signing
 * certificate and to log in. slot and certSignature are then shared by every test. The tests cover
 * a signed PS assertion, a Vitale assertion with the virtual card inserted and with a wrong
 * serial, the case with no card, and bad parameters.
 */
package fr.welsarel.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.socket.StandIns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PCSC_GetAssertionCps par l'agent, après PCSC_LireSlot et PCSC_Login sur le jeton SoftHSM ; la carte
 * Vitale virtuelle (stubs/vpcd) est mise par le test dans le lecteur « Virtual PCD 00 01 ».
 */
class AssertionFactoryTest {

	static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	static long slot;
	static X509Certificate certSignature;

	/**
	 * Takes the next journal line containing apifct=<function> followed by a space, so a longer
	 * name sharing the prefix does not match. It parses the text from after apistr= up to the last
	 * closing brace as JSON, then adds apiret taken by regex. If the pattern does not match,
	 * replaceAll leaves the whole line as apiret.
	 */
	static JSONObject retour(String fonction) throws Exception {
		String ligne = StandIns.attendLog("apifct=" + fonction + " ", 120000);
		String json = ligne.substring(ligne.indexOf("apistr=") + 7, ligne.lastIndexOf('}') + 1);
		JSONObject obj = (JSONObject) new JSONParser().parse(json);
		obj.put("apiret", ligne.replaceAll(".* apiret=(-?[0-9]+) .*", "$1"));
		return obj;
	}

	/**
	 * The PIN is fixed at 1234. jSonParam is URL-encoded because it holds braces and quotes.
	 */
	static JSONObject assertion(String cpsSlot, String jSonParam) throws Exception {
		StandIns.wsLocal("PCSC_GetAssertionCps", "cpsSlot=" + cpsSlot + "&pinCode=1234&fctTLSI=&jSonParam="
				+ java.net.URLEncoder.encode(jSonParam, "UTF-8"));
		return retour("PCSC_GetAssertionCps");
	}

	/**
	 * Parsing must be namespace-aware, for getElementsByTagNameNS in el and for signature lookup.
	 */
	static Document xml(Object base64) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(base64.toString())));
	}

	/**
	 * Returns the first SAML element with that local name, or null when there is none.
	 */
	static Element el(Document doc, String nom) {
		return (Element) doc.getElementsByTagNameNS(NS_SAML, nom).item(0);
	}

	@BeforeAll
	static void lireSlotEtLogin() throws Exception {
		StandIns.agent(null);
		StandIns.wsLocal("PCSC_LireSlot", "");
		// Walks every reader. Each one listing PKCS11X509CertificateEnc overwrites slot, and
		// certSignature comes from the entry named Certificat de Signature CPS, decoded from
		// Base64.
		for (Object o : (JSONArray) retour("PCSC_LireSlot").get("lecteur")) {
			JSONObject lecteur = (JSONObject) o;
			if (lecteur.containsKey("PKCS11X509CertificateEnc")) {
				slot = (Long) lecteur.get("PKCS11slotId");
				for (Object c : (JSONArray) lecteur.get("PKCS11X509CertificateEnc")) {
					if ("Certificat de Signature CPS".equals(((JSONObject) c).get("name"))) {
						certSignature = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
								new ByteArrayInputStream(Base64.getDecoder().decode(((JSONObject) c).get("value").toString())));
					}
				}
			}
		}
		assertNotNull(certSignature, "jeton CPS (stubs/cps/token.sh) non vu");
		// The login must return apiret 0 before any assertion test can run.
		StandIns.wsLocal("PCSC_Login", "cpsSlot=" + slot + "&pinCode=1234");
		assertEquals("0", retour("PCSC_Login").get("apiret"));
	}

	@Test
	void assertionPsSigneeParLaCarte() throws Exception {
		JSONObject ret = assertion(String.valueOf(slot), "{\"PSAttribute\":{\"urn:oasis:names:tc:xspa:1.0:subject:role\":\"10\"}}");
		assertEquals("0", ret.get("apiret"));
		Document doc = xml(ret.get("AssertionPs"));
		// The Issuer must be the certificate's subject name in RFC1779 form.
		assertEquals(certSignature.getSubjectX500Principal().getName("RFC1779"), el(doc, "Issuer").getTextContent());
		assertEquals("JEAN DUPONT", el(doc, "NameID").getTextContent());
		assertEquals("CPS", el(doc, "NameID").getAttribute("NameQualifier"));
		assertEquals("urn:oasis:names:tc:xspa:1.0:subject:role", el(doc, "Attribute").getAttribute("Name"));
		assertEquals("10", el(doc, "AttributeValue").getTextContent());

		// Declaring ID as an XML ID on the root lets the signature's same-document reference
		// resolve to the signed element.
		doc.getDocumentElement().setIdAttribute("ID", true);
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// Validation uses only the certificate's public key. The certificate must also appear,
		// Base64-encoded, inside the Signature element.
		XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(
				new DOMValidateContext(KeySelector.singletonKeySelector(certSignature.getPublicKey()), signature));
		assertTrue(sig.validate(new DOMValidateContext(KeySelector.singletonKeySelector(certSignature.getPublicKey()), signature)));
		assertTrue(signature.getTextContent().contains(Base64.getEncoder().encodeToString(certSignature.getEncoded())));
	}

	@Test
	void assertionVitaleCarteDansLeLecteur() throws Exception {
		CardTerminal lecteur = null;
		// Keeps the last terminal named Virtual PCD 00 01.
		for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
			lecteur = t.getName().equals("Virtual PCD 00 01") ? t : lecteur;
		}
		assertNotNull(lecteur, "pcscd avec vsmartcard-vpcd");
		File racine = StandIns.racine();
		// Starts CarteVitale.java from the project root with its data file and 35964 as arguments,
		// and inheritIO shows its output.
		Process carte = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/vpcd/CarteVitale.java", "stubs/vpcd/vitale.txt", "35964").directory(racine).inheritIO().start();
		try {
			assertTrue(lecteur.waitForCardPresent(60000), "carte virtuelle non insérée");
			JSONObject ret = assertion(String.valueOf(slot), "{\"numSerieVitale\":\"9544371\"}");
			assertEquals("0", ret.get("apiret"));
			Document vitale = xml(ret.get("AssertionVitale"));
			// The requested serial 9544371 comes back left-padded with thirteen zeros to 20
			// digits.
			assertEquals("00000000000009544371", el(vitale, "NameID").getTextContent());
			assertEquals("VITALE", el(vitale, "NameID").getAttribute("NameQualifier"));
			assertEquals("JEAN DUPONT", el(vitale, "Issuer").getTextContent());
			assertNotNull(ret.get("AssertionPs"));

			// Asking for another serial while the card is present is expected to fail with -3926
			// and to report both the detected serial and the requested one.
			ret = assertion(String.valueOf(slot), "{\"numSerieVitale\":\"1111111\"}");
			assertEquals("-3926", ret.get("apiret"));
			assertEquals("00000000000009544371", ret.get("CvDetect"));
			assertEquals("1111111", ret.get("CvDemande"));
		} finally {
			// The card process is stopped and its removal awaited, so the reader is left empty for
			// other tests.
			carte.destroy();
			carte.waitFor(30, TimeUnit.SECONDS);
			lecteur.waitForCardAbsent(60000);
		}
	}

	@Test
	void sansCarteVitale() throws Exception {
		// Every terminal must be empty before the call.
		for (CardTerminal lecteur : TerminalFactory.getDefault().terminals().list()) {
			assertTrue(lecteur.waitForCardAbsent(60000), "carte dans " + lecteur.getName());
		}
		// PC/SC ne trouve aucune carte, MICA répond A007 (00 00, inconnu) et A011 (00 01, vide)
		JSONObject ret = assertion(String.valueOf(slot), "{\"numSerieVitale\":\"9544371\"}");
		assertEquals("-3925", ret.get("apiret"));
		assertNull(ret.get("AssertionVitale"));
	}

	@Test
	void parametresEnErreur() throws Exception {
		// An empty jSonParam is expected to give -3841. Slot 999 is expected to give -4092
		// together with an erreur field.
		assertEquals("-3841", assertion(String.valueOf(slot), "").get("apiret"));
		JSONObject ret = assertion("999", "{}");
		assertEquals("-4092", ret.get("apiret"));
		assertNotNull(ret.get("erreur"));
	}
}
