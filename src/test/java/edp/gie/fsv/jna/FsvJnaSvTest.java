package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.encodage.Base64;

import org.junit.jupiter.api.Test;

/**
 * FsvJnaSv sur la bibliothèque de remplacement (stubs/fsv, construite par stubs/fsv/build.sh), et
 * FluxFsvRetour en mode autonome ; sans bibliothèque, un code d'erreur.
 */
class FsvJnaSvTest {

	static final String API = new File("stubs/fsv").getAbsolutePath();

	@Test
	void fluxAutonomeDeLireCartePs() {
		FsvJnaSv api = new FsvJnaSv(null, false, "10", new String[] { null, API });
		assertTrue(api.isOkApi());
		assertEquals(0, api.SSV_LireCartePS("Virtual PCD 00 01", "Virtual PCD 00 00", "1234"));
		FluxFsvRetour flux = new FluxFsvRetour();
		flux.setAutonome(true);
		flux.setMot("SSV_LireCartePS").setRet(api.getCodeApiRetour());
		flux.append(new String(Base64.decode(api.getStrEncode()), StandardCharsets.ISO_8859_1));
		String xml = flux.toString();
		assertTrue(xml.contains("<api error=\"0\" fonction=\"SSV_LireCartePS\">"), xml);
		assertTrue(xml.contains("<champ index=\"8\" valeur=\"CENTRE DE SANTE DES LILAS\"/>"), xml);

		assertEquals((short) 0xF007, api.SSV_LireCartePS("Virtual PCD 00 01", "Virtual PCD 00 00", "0000"));
		assertEquals("", api.getStrEncode());
		flux.setLength(0);
		flux.setRet(api.getCodeApiRetour());
		assertTrue(flux.toString().contains("error=\"61447\""), flux.toString());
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
