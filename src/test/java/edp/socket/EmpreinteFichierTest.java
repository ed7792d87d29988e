/*
 * Checks the MD5 digest from FsvServeur.calcMD5 and the SHA-256 digest from
 * GestionnaireFsv.sha256sum against fixed values for a small file written to a temporary folder.
 * It also checks that sha256sum returns an empty string for a file that does not exist.
 */
package edp.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edp.gie.fsv.jna.GestionnaireFsv;

class EmpreinteFichierTest {

	@Test
	void empreintesDUnFichier(@TempDir Path dossier) throws Exception {
		File fichier = Files.write(dossier.resolve("poste.ini"), "fichier de test\n".getBytes()).toFile();
		// calcMD5's result is lowercased before comparing, so its letter case is not part of the
		// check.
		assertEquals("4312be228a79116d068b29475eb37684", FsvServeur.calcMD5(fichier.getPath()).toLowerCase());
		assertEquals("2b396b08e767e50748bdf098bfd178d78d7ce46cd7b25821b4a83c45d4e80ee3", GestionnaireFsv.sha256sum(fichier));
		assertEquals("", GestionnaireFsv.sha256sum(dossier.resolve("absent").toFile()));
	}
}
