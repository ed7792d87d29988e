/*
 * Runs PCSC_LireSlot against a prepared conf folder under the temp directory and follows the
 * server journal in order. It expects MajPosteLocal, two GetPosteLocal lines ending with contenu=2
 * and contenu=3, JavaConfJson, JavaConfRetour, and finally the call's own log line. Afterwards,
 * conf must match the server's copies of galss.ini, io_comm.ini and lecteurs.ini, and ancien.ini
 * must be gone. A second PCSC_LireSlot must trigger none of these exchanges.
 */
package edp.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** La mise à jour du poste de travail de PCSC_LireSlot, puis l'échange JavaConfJson / JavaConfRetour. */
class PosteLocalTest {

	@Test
	void majPosteLocalPuisConfiguration() throws Exception {
		// fsvPoste is emptied first, deepest paths first through reverse order, so files left by
		// an earlier run cannot satisfy the checks.
		File base = new File(System.getProperty("java.io.tmpdir"), "fsvPoste");
		if (base.exists()) try (Stream<java.nio.file.Path> s = Files.walk(base.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		File conf = new File(base, "conf");
		conf.mkdirs();
		File source = new File(StandIns.racine(), "stubs/serveur/poste/fichiers");
		// galss.ini already matches, io_comm.ini differs, lecteurs.ini is absent and ancien.ini is
		// extra: one case of each kind for the update.
		Files.copy(new File(source, "galss.ini").toPath(), new File(conf, "galss.ini").toPath());
		Files.write(new File(conf, "io_comm.ini").toPath(), "ancienne version".getBytes());
		Files.write(new File(conf, "ancien.ini").toPath(), "a supprimer".getBytes());

		StandIns.wsLocal("PCSC_LireSlot", "");
		StandIns.attendLog("mot=MajPosteLocal", 10000);
		assertTrue(StandIns.attendLog("mot=GetPosteLocal", 10000).endsWith("contenu=2"));
		assertTrue(StandIns.attendLog("mot=GetPosteLocal", 10000).endsWith("contenu=3"));
		assertTrue(StandIns.attendLog("fichier=JavaConfJson", 10000).contains("confPoste={\"envClient\":"));
		assertTrue(StandIns.attendLog("fichier=JavaConfRetour", 10000).contains("confPoste={\"micaOk\":"));
		assertTrue(StandIns.attendLog("apifct=PCSC_LireSlot", 10000).contains("\"majPoste\":["));
		for (String nom : new String[] { "galss.ini", "io_comm.ini", "lecteurs.ini" }) {
			assertArrayEquals(Files.readAllBytes(new File(source, nom).toPath()), Files.readAllBytes(new File(conf, nom).toPath()), nom);
		}
		assertFalse(new File(conf, "ancien.ini").exists());

		// Lines already in the log are skipped, so only the second call's exchanges are examined.
		int avant = StandIns.log().size();
		StandIns.wsLocal("PCSC_LireSlot", "");
		StandIns.attendLog("apifct=PCSC_LireSlot", 10000);
		List<String> suite = StandIns.log().subList(avant, StandIns.log().size());
		assertTrue(suite.stream().noneMatch(l -> l.contains("PosteLocal") || l.contains("JavaConf")), suite.toString());
	}
}
