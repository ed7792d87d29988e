/*
 * Runs FsvServeur as a separate java process in auto mode, with a free port and an empty home
 * folder. Agent watches its merged output through a reader thread that appends each line to a list
 * and wakes attend. The tests run in a fixed order. First, with no notification area, the agent
 * must log that tray mode is impossible and still answer HTTP. Then trayer provides a tray,
 * xdotool finds the icon and popup windows by name and clicks them, and the agent must exit with
 * status 0 and leave no icon visible.
 */
package edp.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * L'icône de l'agent (FsvServeur.majMenu) sur l'écran de DISPLAY (Xvfb en CI) : sans zone de notification,
 * l'agent le dit et continue ; avec celle de trayer (lancé ici), le menu "Quitter l'application" (cliqué
 * par xdotool) retire l'icône et termine l'agent. L'agent tourne dans un processus à part (System.exit).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FsvServeurTrayTest {

	@Test
	@Order(1)
	public void sansZoneDeNotificationLAgentContinue() throws Exception {
		Agent a = new Agent();
		try {
			// Both log lines must appear before the HTTP call is made.
			a.attend("System mode tray non possible");
			a.attend("Attente client sur le port");
			String urlServeur = URLEncoder.encode(StandIns.serveur(), "UTF-8");
			try (Socket s = new Socket("127.0.0.1", a.port)) {
				// The only check is the status line, taken by the first readLine.
				s.getOutputStream().write(("GET /wsLocal?fonction=SSV_LireConfig&urlServeur=" + urlServeur
						+ "&cook=JSESSIONID%3Dtest&uniqueId=t1 HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes());
				String statut = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				assertEquals("HTTP/1.1 200 OK", statut);
			}
		} finally {
			// destroyForcibly in finally stops an agent that is still running once the test ends.
			a.p.destroyForcibly();
		}
	}

	@Test
	@Order(2)
	public void quitterDepuisLIcone() throws Exception {
		Process trayer = new ProcessBuilder("trayer", "--edge", "top", "--align", "right", "--widthtype", "pixel",
				"--width", "200", "--height", "32").inheritIO().start();
		Agent a = null;
		try {
			// The panel window must exist before the agent starts, so that the agent finds a tray.
			attendFenetre("panel");
			a = new Agent();
			String icone = attendFenetre("JavaEmbeddedFrame");
			// A right click (button 3) at 10,10 inside the icon window opens the popup. The left
			// click at 20,10 inside the popup is expected to hit the quit entry.
			xdotool("mousemove", "--window", icone, "10", "10", "click", "3");
			String menu = attendFenetre("sun-awt-X11-XPopupMenuPeer");
			xdotool("mousemove", "--window", menu, "20", "10", "click", "1");
			assertTrue(a.p.waitFor(30, TimeUnit.SECONDS), "l'agent ne s'arrête pas");
			assertEquals(0, a.p.exitValue());
			// After the exit, no visible JavaEmbeddedFrame remains, so xdotool search prints
			// nothing.
			assertEquals("", xdotool("search", "--onlyvisible", "--name", "JavaEmbeddedFrame"));
		} finally {
			if (a != null) a.p.destroyForcibly();
			trayer.destroy();
			trayer.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Polls every 300 ms for up to 60 s. When several windows match, it returns the first id.
	 */
	private static String attendFenetre(String nom) throws Exception {
		long fin = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < fin) {
			String id = xdotool("search", "--onlyvisible", "--name", nom);
			if (!id.isEmpty()) return id.split("\\s+")[0];
			Thread.sleep(300);
		}
		throw new AssertionError("Pas de fenêtre " + nom);
	}

	/**
	 * Runs xdotool with stderr discarded and returns its trimmed stdout. Stdout is read fully
	 * before waitFor, so a full pipe cannot stall the child.
	 */
	private static String xdotool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("xdotool");
		for (String a : args) cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String sortie = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return sortie;
	}

	/** L'agent lancé comme son utilisateur : FsvServeur <port> - auto, dans un dossier personnel vierge */
	private static class Agent {
		final Process p;
		final int port;
		final List<String> sortie = new ArrayList<String>();

		Agent() throws Exception {
			// A free port is found by binding port 0 and closing the socket before the agent
			// starts.
			try (ServerSocket ss = new ServerSocket(0)) {
				port = ss.getLocalPort();
			}
			File home = Files.createTempDirectory("fsvhome").toFile();
			String java = ProcessHandle.current().info().command().orElse("java");
			// Uses the same java binary and class path as the test JVM, adds the cryptoki module
			// and exports two of its internal packages to unnamed modules. stderr is merged into
			// stdout so attend sees both.
			p = new ProcessBuilder(java, "-Duser.home=" + home, "--add-modules", "jdk.crypto.cryptoki",
					"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED",
					"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
					"-cp", System.getProperty("java.class.path"), "edp.socket.FsvServeur", String.valueOf(port), "-", "auto")
					.redirectErrorStream(true).start();
			// The reader is a daemon thread, so a blocked readLine never keeps the JVM alive. Each
			// line is added under the list's lock, and notifyAll wakes attend.
			Thread t = new Thread(() -> {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					String l;
					while ((l = br.readLine()) != null) {
						synchronized (sortie) {
							sortie.add(l);
							sortie.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		/**
		 * Waits up to 60 s for any line received so far that contains the text, rescanning the
		 * whole list after each wakeup. wait(reste) releases the lock so the reader can keep
		 * adding lines.
		 */
		void attend(String texte) throws Exception {
			long fin = System.currentTimeMillis() + 60000;
			synchronized (sortie) {
				while (sortie.stream().noneMatch(l -> l.contains(texte))) {
					long reste = fin - System.currentTimeMillis();
					if (reste <= 0) throw new AssertionError("Pas de « " + texte + " » : " + sortie);
					sortie.wait(reste);
				}
			}
		}
	}
}
