/*
 * Checks CpsAssertionBuilder against X.509 certificates that the openssl command line generates
 * for each CSV row, with or without the card-type extension, so openssl must be on the PATH.
 * certificat writes the key and certificate into the shared temporary folder. typeDeCarte then
 * runs initAssertion followed by buildAssertion and reads the NameQualifier of the NameID.
 * moduleCryptoIntrouvable checks that the constructor throws when its configuration names a
 * missing crypto module.
 */
package fr.welsarel.assertion.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.welsarel.assertion.commun.AssertionException;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;

/**
 * initAssertion : l'extension 1.2.250.1.71.1.2.2 (type de carte) donne le NameQualifier ; absente,
 * de mauvaise longueur ou d'un code inconnu, pas de NameQualifier.
 */
class CpsAssertionBuilderTest {

	/**
	 * Static so that the static helper and every test share one folder, which JUnit creates before
	 * the first test.
	 */
	@TempDir
	static Path dossier;

	static X509Certificate certificat(String extension) throws Exception {
		// Colons become underscores to give a legal file name, e.g. 02:01:00 gives c02_01_00.pem.
		// Each call overwrites k.pem.
		Path pem = dossier.resolve("c" + extension.replace(':', '_') + ".pem");
		ProcessBuilder pb = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
				"ec_paramgen_curve:P-256", "-nodes", "-keyout", dossier.resolve("k.pem").toString(), "-out", pem.toString(),
				"-subj", "/C=FR/O=CABINET/CN=JEAN DUPONT", "-days", "2");
		// The value "-" means that no extension is added.
		if (!extension.equals("-")) {
			pb.command().add("-addext");
			pb.command().add("1.2.250.1.71.1.2.2=DER:" + extension);
		}
		// inheritIO puts openssl's output in the test log. A non-zero exit fails the test before
		// the PEM is read.
		assertEquals(0, pb.inheritIO().start().waitFor());
		try (FileInputStream in = new FileInputStream(pem.toFile())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@ParameterizedTest
	@CsvSource({ "02:01:00, true, CPS", "-, false, ''", "02:02:01:00, false, ''",
			"02:01:07, false, ''" })
	void typeDeCarte(String extension, boolean ok, String qualifier) throws Exception {
		CpsAssertionBuilder builder = new CpsAssertionBuilder((JSONObject) null);
		assertEquals(ok, builder.initAssertion(certificat(extension)));
		// This check runs for every row, including rejected ones, so the name comes from the
		// subject CN whatever initAssertion returns.
		assertEquals("JEAN DUPONT", builder.getNameID());
		Element nameID = (Element) builder.buildAssertion(false, null).getElementsByTagNameNS(
				"urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0);
		// Element.getAttribute gives "" for an absent attribute, which is why rejected rows expect
		// ''.
		assertEquals(qualifier, nameID.getAttribute("NameQualifier"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void moduleCryptoIntrouvable() {
		JSONObject cfg = new JSONObject();
		cfg.put("moduleCrypto", dossier.resolve("absent.so").toString());
		assertThrows(AssertionException.class, () -> new CpsAssertionBuilder(cfg));
	}
}
