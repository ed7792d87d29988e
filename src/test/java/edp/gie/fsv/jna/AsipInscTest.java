/*
 * Computes an INSC with AsipInsc.getINSC from a name, a 6-digit date and a NIR containing "2A",
 * then checks the result. The value must be 20 digits with a 2-digit key, and it must pass
 * validateINSC. Another key, a NIR starting with 8, a wrong NIR key or an 8-digit date must throw
 * AsipInscException.
 */
package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AsipInscTest {
	private static final AsipValue NIR_CORSE = new AsipValue("185032A123456", "01");

	@Test
	void inscCalculeEtValideDepuisNomAccentueEtNirCorse() throws Exception {
		AsipValue insc = AsipInsc.getINSC("Élodie Dupont-Martin", "850312", NIR_CORSE);
		assertTrue(insc.getValue().matches("\\d{20}"), insc.getValue());
		assertTrue(insc.getKey().matches("\\d{2}"), insc.getKey());
		// accents, espaces et tirets sont ramenés aux 10 lettres du nom
		assertEquals(insc.getValue(), AsipInsc.getINSC("ELODIEDUPO", "850312", NIR_CORSE).getValue());
		AsipInsc.validateINSC(insc);
		// Picks any key other than the computed one ("01" becomes "02", anything else becomes
		// "01"), so validation must fail.
		String autreCle = insc.getKey().equals("01") ? "02" : "01";
		assertThrows(AsipInscException.class, () -> AsipInsc.validateINSC(new AsipValue(insc.getValue(), autreCle)));
	}

	@Test
	void nirTemporaireCleFausseEtDateInvalideRefuses() {
		assertThrows(AsipInscException.class, () -> AsipInsc.getINSC("DUPONT", "850312", new AsipValue("885032A123456", "01")));
		assertThrows(AsipInscException.class, () -> AsipInsc.getINSC("DUPONT", "850312", new AsipValue("185032A123456", "02")));
		assertThrows(AsipInscException.class, () -> AsipInsc.getINSC("DUPONT", "19850312", NIR_CORSE));
	}
}
