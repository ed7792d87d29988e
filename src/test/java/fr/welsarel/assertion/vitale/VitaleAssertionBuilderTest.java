/*
 * Checks a signed assertion from VitaleAssertionBuilder. First it checks the NameID and its
 * qualifier, the signature method and the V2 type. Then it recomputes both signature parts on its
 * own: SignatureValue by signing the canonical SignedInfo again through VitaleSignatureFactory on
 * the same reader, and DigestValue as the SHA-256 of the assertion's exclusive canonical form with
 * its Signature removed. A second test checks the error codes for an unknown reader and for a
 * reader the card cannot be read from.
 */
package fr.welsarel.assertion.vitale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welsarel.assertion.commun.AssertionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.xml.security.c14n.Canonicalizer;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Assertion Vitale signée par VitaleSignatureFactory sur le remplaçant de MICA (stubs/mica, lecteurs
 * de stubs/mica/cartes.txt).
 */
class VitaleAssertionBuilderTest {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	@SuppressWarnings("unchecked")
	static JSONObject config() {
		JSONObject cfg = new JSONObject();
		cfg.put("cheminMica", new File("stubs/mica").getAbsolutePath() + File.separator);
		cfg.put("moduleMica", "libmica.so");
		return cfg;
	}

	static byte[] c14n(Node node) throws Exception {
		// Init.init registers the library's algorithms. It must run before
		// Canonicalizer.getInstance.
		org.apache.xml.security.Init.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Exclusive canonicalization without comments. The recomputed bytes match only if the
		// builder used the same algorithm.
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(node, out);
		return out.toByteArray();
	}

	static String texte(Element parent, String ns, String nom) {
		// Takes the first match anywhere under parent. If there is none, item(0) gives null and
		// getTextContent throws a NullPointerException.
		return parent.getElementsByTagNameNS(ns, nom).item(0).getTextContent();
	}

	@Test
	void assertionVitaleSignee() throws Exception {
		JSONObject cfg = config();
		VitaleAssertionBuilder builder = new VitaleAssertionBuilder(cfg);
		builder.setRessource(cfg, "Lecteur MICA 00", true);
		Element assertion = (Element) builder.createAssertion("JEAN DUPONT", true);
		Document doc = assertion.getOwnerDocument();

		Element nameID = (Element) assertion.getElementsByTagNameNS("*", "NameID").item(0);
		assertEquals("000000424242", nameID.getTextContent());
		assertEquals("VITALE", nameID.getAttribute("NameQualifier"));
		Element signature = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
		assertEquals("http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256",
				((Element) signature.getElementsByTagNameNS(DSIG, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		String vitale = "http://www.sesam-vitale.fr/xmldsig/2011/12/vitale";
		assertEquals("V2", texte(signature, vitale, "Type"));
		// Only the length of CleMere is checked, not its content.
		assertEquals(256, texte(signature, vitale, "CleMere").length());

		// SignatureValue : la carte signe le SignedInfo canonique
		Element signedInfo = (Element) signature.getElementsByTagNameNS(DSIG, "SignedInfo").item(0);
		// The comparison relies on the card signing deterministically, so the same canonical
		// SignedInfo must give the same bytes twice.
		byte[] attendue = new VitaleSignatureFactory(cfg, "Lecteur MICA 00").sign(c14n(signedInfo), null);
		assertArrayEquals(attendue, Base64.getDecoder().decode(texte(signature, DSIG, "SignatureValue")));

		// DigestValue : l'assertion sans sa signature (transformation enveloped-signature)
		assertTrue(((Element) signature.getElementsByTagNameNS(DSIG, "Reference").item(0)).getAttribute("URI")
				.equals("#" + assertion.getAttribute("ID")));
		String digest = texte(signature, DSIG, "DigestValue");
		// This changes the assertion in place, so it must come after every read of the signature
		// element.
		assertion.removeChild(signature);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(c14n(assertion))), digest);
	}

	@Test
	void lecteurVideOuInconnu() throws Exception {
		JSONObject cfg = config();
		VitaleAssertionBuilder builder = new VitaleAssertionBuilder(cfg);
		// The unknown reader fails already in setRessource. The second reader passes setRessource
		// and fails only in createAssertion. Each failure is identified by the suffix of its
		// message.
		AssertionException e = assertThrows(AssertionException.class, () -> builder.setRessource(cfg, "Lecteur inconnu", true));
		assertTrue(e.getMessage().endsWith("A007"), e.getMessage());
		builder.setRessource(cfg, "Virtual PCD 00 01", false);
		e = assertThrows(AssertionException.class, () -> builder.createAssertion("JEAN DUPONT", false));
		assertTrue(e.getMessage().endsWith("A011"), e.getMessage());
	}
}
