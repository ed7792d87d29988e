package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.gie.fsv.pcsc.CarteVirtuelle;
import edp.socket.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * La surveillance des lecteurs avec le module PKCS#11 d'OpenSC (configuration de stubs/vpcd/serveur) :
 * son slot porte le nom du lecteur, et une carte sans certificat y est lue par stateChange puis
 * lectureApcvPossible (numéro de série Vitale, sinon données APCV).
 */
class LectureApcvTest {

	@BeforeAll
	static void configuration() {
		System.setProperty("standins.serveur", "vpcd/serveur");
	}

	private static String autreconnect(String donnees) throws Exception {
		Process carte = CarteVirtuelle.insere(donnees);
		try {
			return StandIns.attendLog("fichier=autreconnect ", 60000);
		} finally {
			CarteVirtuelle.retire(carte);
		}
	}

	@Test
	void carteVitalePuisApcv() throws Exception {
		assertTrue(StandIns.wsLocal("PCSC_LireSlot", "").contains("200"));
		String ligne = StandIns.attendLog("apifct=PCSC_LireSlot ", 120000);
		assertTrue(ligne.contains("\"PKCS11slotDescr\":\"" + CarteVirtuelle.LECTEUR + "\""), ligne);

		ligne = autreconnect("vitale.txt");
		assertTrue(ligne.contains("numSerieCV=00000000000009544371"), ligne);

		// pas de zone Vitale ni de MICA : lecture de l'EF APCV (394 octets, en deux READ BINARY)
		ligne = autreconnect("apcv.txt");
		assertTrue(ligne.contains("NFCCV=APCV;01=VALEUR01-") && ligne.contains(";10=VALEUR10-ABCDEFGHIJKLMNOPQRSTUVWXYZ "), ligne);
	}
}
