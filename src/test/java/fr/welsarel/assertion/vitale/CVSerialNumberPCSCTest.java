/*
 * Reads the serial number through javax.smartcardio on the reader CarteVirtuelle.LECTEUR. Before
 * each read, lit inserts a virtual card built from a data file and removes it afterwards. Three
 * cases are covered: a valid card, a card with a refused control word, and no card, and the last
 * two give null.
 */
package fr.welsarel.assertion.vitale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.gie.fsv.pcsc.CarteVirtuelle;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.Test;

/**
 * Numéro de série de la carte Vitale virtuelle (stubs/vpcd) lu par PC/SC.
 */
class CVSerialNumberPCSCTest {

	private static String lit(String donnees) throws Exception {
		CardTerminal lecteur = TerminalFactory.getDefault().terminals().getTerminal(CarteVirtuelle.LECTEUR);
		// With null, no card is inserted, so the read runs on an empty reader.
		if (donnees == null) {
			return CVSerialNumberPCSC.getNumSerieCarteVitale(lecteur);
		}
		Process carte = CarteVirtuelle.insere(donnees);
		try {
			assertTrue(lecteur.waitForCardPresent(20000));
			return CVSerialNumberPCSC.getNumSerieCarteVitale(lecteur);
		} finally {
			CarteVirtuelle.retire(carte);
			lecteur.waitForCardAbsent(20000);
		}
	}

	@Test
	void numeroDeSerie() throws Exception {
		// mot de contrôle 3FB9 : les octets 12 34 56 78 décalés de 5 bits, 0x0091A2B3
		assertEquals("00000000000009544371", lit("vitale.txt"));
	}

	@Test
	void motDeControleInterdit() throws Exception {
		assertNull(lit("interdite.txt"));
	}

	@Test
	void sansCarte() throws Exception {
		assertNull(lit(null));
	}
}
