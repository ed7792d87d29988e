package com.ralrevio.kit_editeur.pkcs11.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrevio.kit_editeur.util.Properties;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Le kit sur le jeton CPS de SoftHSM fait par stubs/cps/token.sh (code porteur 1234).
 * Le code faux passe en premier : tant que le kit garde sa carte (sans logout), login ne se reconnecte pas.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11ImplTest {

	private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@Test
	@Order(1)
	void codePorteurFauxPuisBonCode() throws Exception {
		Pkcs11Impl pkcs11 = new Pkcs11Impl(MODULE);
		assertThrows(RuntimeException.class, () -> pkcs11.login(0, "9999"));
		// le même objet se connecte ensuite avec le bon code
		pkcs11.login(0, "1234");
		verifieSignature(pkcs11);
		pkcs11.logout();
	}

	@Test
	@Order(2)
	void connexionEtSignature() throws Exception {
		Pkcs11Impl pkcs11 = new Pkcs11Impl(MODULE);
		pkcs11.login(0, "1234");

		X509Certificate signature = pkcs11.getSignatureCertificate();
		assertEquals(List.of("1.3.6.1.5.5.7.3.4"), signature.getExtendedKeyUsage());
		assertTrue(signature.getSubjectX500Principal().getName().contains("CN=JEAN DUPONT"));
		assertEquals(signature, pkcs11.getSignatureCertificateChain()[0]);
		assertEquals(List.of("1.3.6.1.5.5.7.3.2"), pkcs11.getAuthentificationCertificateChain()[0].getExtendedKeyUsage());
		assertEquals("RSA", pkcs11.getAuthentificationPrivateKey().getAlgorithm());
		verifieSignature(pkcs11);

		assertTrue(Properties.load("SERVER_URL").startsWith("http://127.0.0.1:"));
		assertTrue(Properties.useCPS());
	}

	@Test
	@Order(3)
	void apresLogoutLeCodeLeSlotEtLeModuleComptent() throws Exception {
		Pkcs11Impl pkcs11 = new Pkcs11Impl(MODULE);
		pkcs11.login(0, "1234");
		pkcs11.logout();
		// le jeton est déconnecté : le code faux est de nouveau refusé
		assertThrows(RuntimeException.class, () -> pkcs11.login(0, "9999"));
		// un autre slot (1 : le jeton vide de SoftHSM) ou un autre module ne reprend pas le fournisseur du slot 0
		assertThrows(RuntimeException.class, () -> pkcs11.login(1, "1234"));
		assertThrows(RuntimeException.class, () -> new Pkcs11Impl("/inexistant/libpkcs11.so").login(0, "1234"));
		Pkcs11Impl retour = new Pkcs11Impl(MODULE);
		retour.login(0, "1234");
		verifieSignature(retour);
		retour.logout();
	}

	private static void verifieSignature(Pkcs11Impl pkcs11) throws Exception {
		byte[] donnees = "Feuille de soins".getBytes(StandardCharsets.UTF_8);
		byte[] signe = pkcs11.sign(donnees);
		Signature verif = Signature.getInstance("SHA1withRSA");
		verif.initVerify(pkcs11.getSignatureCertificate());
		verif.update(donnees);
		assertTrue(verif.verify(signe));
	}
}
