/*
 * Starts PcscPoller as a child JVM on the test classpath, and a daemon thread queues each line it
 * prints. The test waits for a REM line for the virtual reader, inserts a card and waits for the
 * INS line, then removes it and waits for REM again. A newline on the child's standard input must
 * then make it exit within 10 s.
 */
package edp.gie.fsv.pcsc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Le programme PcscPoller sur les lecteurs de pcscd/vpcd : une ligne par changement, Entrée l'arrête.
 */
class PcscPollerTest {

	private final BlockingQueue<String> lignes = new LinkedBlockingQueue<String>();

	/**
	 * Takes queued lines for up to 20 s, 500 ms at a time, until one contains every fragment;
	 * lines that don't match are dropped.
	 */
	private void attend(String... contient) throws Exception {
		long fin = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < fin) {
			String l = lignes.poll(500, TimeUnit.MILLISECONDS);
			boolean ok = l != null;
			for (String c : contient) ok = ok && l.contains(c);
			if (ok) return;
		}
		throw new AssertionError("Pas de ligne " + String.join(" ", contient));
	}

	@Test
	void insertionEtRetrait() throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		Process poller = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PcscPoller.class.getName())
				.redirectErrorStream(true).start();
		// Also echoes each child line to this test's output with a [PcscPoller] prefix.
		Thread lecteur = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(poller.getInputStream()))) {
				for (String l; (l = br.readLine()) != null;) {
					System.out.println("[PcscPoller] " + l);
					lignes.add(l);
				}
			} catch (Exception e) {
			}
		});
		lecteur.setDaemon(true);
		lecteur.start();
		try {
			attend(CarteVirtuelle.LECTEUR, "REM");
			Process carte = CarteVirtuelle.insere("vitale.txt");
			attend(CarteVirtuelle.LECTEUR, "INS 3B6500009C11010103");
			CarteVirtuelle.retire(carte);
			attend(CarteVirtuelle.LECTEUR, "REM");
			poller.getOutputStream().write('\n');
			poller.getOutputStream().flush();
			assertTrue(poller.waitFor(10, TimeUnit.SECONDS), "Entrée arrête PcscPoller");
		} finally {
			// Kills the child even if a wait failed, so it does not outlive the test.
			poller.destroyForcibly();
		}
	}
}
