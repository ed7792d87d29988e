/*
 * Groups three checks on the jnamica package. Both message tables must agree on a known code, give
 * empty text for zero and share a fallback for an unmapped code. ByteArray.setBytes must copy at
 * an offset. A failed initialization must not be kept by FabriqueAccesMica, so the same
 * configuration succeeds once cartes.txt is present.
 */
package fr.welsarel.mica.jnamica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.mica.jnamica.output.ByteArray;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void copieAPartirDUnDecalage() {
		ByteArray tableau = new ByteArray(6);
		tableau.setBytes(2, new ByteArray(new byte[] { 1, 2, 3 }));
		// Offset 2 in a zeroed 6-byte array puts 1, 2 and 3 at indexes 2 to 4, and index 5 stays
		// 0.
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 3, 0 }, tableau.getBytes());
	}

	@SuppressWarnings("unchecked")
	@Test
	void initialisationRateePuisReessayee(@TempDir Path dossier) throws Exception {
		// libmica.so sans son cartes.txt : MICA_Init répond A00E, à chaque appel
		Files.copy(Paths.get("stubs/mica/libmica.so"), dossier.resolve("libmica.so"));
		JSONObject cfg = new JSONObject();
		cfg.put("cheminMica", dossier.toString() + File.separator);
		cfg.put("moduleMica", "libmica.so");
		// Two rounds show that each call tries the initialization again rather than repeating a
		// stored failure.
		for (int i = 0; i < 2; i++) {
			AssertionException e = assertThrows(AssertionException.class,
					() -> FabriqueAccesMica.getAccesMica(FabriqueAccesMica.TYPE_ACCES_JNA, cfg));
			assertTrue(e.getMessage().endsWith("A00E"), e.getMessage());
		}
		Files.copy(Paths.get("stubs/mica/cartes.txt"), dossier.resolve("cartes.txt"));
		// The same configuration now succeeds because cartes.txt sits beside the library.
		assertNotNull(FabriqueAccesMica.getAccesMica(FabriqueAccesMica.TYPE_ACCES_JNA, cfg));
	}
}
