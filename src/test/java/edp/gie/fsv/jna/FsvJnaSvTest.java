package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;

import edp.fsv.FsvSV;

import org.junit.jupiter.api.Test;

/**
 * FsvJnaSv sur la bibliothèque de remplacement (stubs/fsv, construite par stubs/fsv/build.sh), et le
 * gestionnaire embarqué par un hôte en mode autonome (l'api que .ci/setup installe dans le répertoire par
 * défaut) ; sans bibliothèque, un code d'erreur.
 */
class FsvJnaSvTest {

	static final String API = new File("stubs/fsv").getAbsolutePath();

	@Test
	void fluxAutonomeDeLireCartePs() {
		// l'hôte qui embarque le gestionnaire, en mode autonome : l'api de son répertoire par défaut
		GestionnaireFsv gestionnaire = new GestionnaireFsv(new FsvSV() {
			public URL getCodeBase() {
				return null;
			}

			public boolean isModeAutonome() {
				return true;
			}
		});
		String xml = gestionnaire.SSV_LireCartePS("u1", "Virtual PCD 00 01", "Virtual PCD 00 00", "1234");
		assertTrue(xml.contains("<api error=\"0\" fonction=\"SSV_LireCartePS\">"), xml);
		assertTrue(xml.contains("<champ index=\"8\" valeur=\"CENTRE DE SANTE DES LILAS\"/>"), xml);
		xml = gestionnaire.SSV_LireCartePS("u1", "Virtual PCD 00 01", "Virtual PCD 00 00", "0000");
		assertTrue(xml.contains("error=\"61447\"") && !xml.contains("groupe"), xml);
		// close() termine l'api : elle ne répond plus que « non initialisée » (0xF001)
		gestionnaire.close();
		xml = gestionnaire.SSV_LireCartePS("u1", "Virtual PCD 00 01", "Virtual PCD 00 00", "1234");
		assertTrue(xml.contains("error=\"61441\"") && !xml.contains("groupe"), xml);
	}

	@Test
	void sansBibliothequeUnCodeDErreur() {
		FsvJnaSv api = new FsvJnaSv(null, false, "10", new String[] { null, new File("stubs").getAbsolutePath() });
		assertFalse(api.isOkApi());
		assertEquals(FsvJnaSv.API_NON_DISPONIBLE, api.SSV_LireConfig());
		assertEquals(FsvJnaSv.API_NON_DISPONIBLE, api.STS_Tarification("T", 1, new byte[] { 1 }));
		assertEquals("", api.getStrEncode());
	}
}
