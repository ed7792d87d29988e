package fr.welsarel.mica.jnamica;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErreurMicaTest {

	@Test
	void lesDeuxTablesDeMessages() {
		assertEquals("Carte PS absente", ErreurMica.MessageErreur(ErreurMica.MICA_ERR_CPS_ABS));
		assertEquals("Carte PS absente", ErreurMica.MessageErreurMICA(ErreurMica.MICA_ERR_CPS_ABS));
		assertEquals("", ErreurMica.MessageErreur(0));
		assertEquals("", ErreurMica.MessageErreurMICA(0));
		assertEquals("Erreur inconnue", ErreurMica.MessageErreur(0xA01B));
		assertEquals("Erreur inconnue", ErreurMica.MessageErreurMICA(0xA01B));
	}
}
