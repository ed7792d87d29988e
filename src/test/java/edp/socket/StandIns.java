/*
 * Shared test harness holding process-wide state. serveur() starts the web server subprocess once
 * and caches its URL. agent() starts FsvServeur once on a daemon thread and caches its port.
 * wsLocal and wsFsv both go through appelAgent, which starts both if needed. A reader thread
 * copies the server's output into journal. attendLog scans it from the cursor vu and advances that
 * cursor, so a line matched once is never matched again. The lock on journal guards both the list
 * and the cursor, and it is the monitor the reader notifies.
 */
package edp.socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Banc de test partagé : le serveur de l'application web (stubs/ServeurWeb.java, lancé en sous-processus,
 * son journal lu ligne à ligne) et l'agent FsvServeur démarré dans cette JVM.
 */
public class StandIns {

	private static String urlServeur;
	private static Process processus;
	/**
	 * Every line the web server has printed, in order. It is only touched under its own lock.
	 */
	private static final List<String> journal = new ArrayList<String>();
	/**
	 * Index of the first journal line attendLog has not consumed yet. serveur() sets it past the
	 * start-up lines.
	 */
	private static int vu = 0;
	/**
	 * Stays at -1 until the agent accepts a connection.
	 */
	private static int portAgent = -1;

	public static File racine() {
		// Uses basedir when that property is set, otherwise the working directory.
		return new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	public static synchronized String serveur() {
		if (urlServeur != null) return urlServeur;
		try {
			File stubs = new File(racine(), "stubs");
			// Runs ServeurWeb.java as a single source file with this JVM's launcher. The argument
			// 0 for the port, and the standins.serveur property (default serveur) chooses its data
			// folder.
			String java = ProcessHandle.current().info().command()
					.orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			ProcessBuilder pb = new ProcessBuilder(java, new File(stubs, "ServeurWeb.java").getPath(), "0",
					new File(stubs, System.getProperty("standins.serveur", "serveur")).getPath());
			pb.redirectErrorStream(true);
			// DMP_PORT is taken from the dmp.port property, or 8443 when that is unset.
			pb.environment().put("DMP_PORT", System.getProperty("dmp.port", "8443"));
			pb.directory(racine());
			processus = pb.start();
			final Process p = processus;
			// The shutdown hook kills the server when the test JVM ends.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> p.destroyForcibly()));
			Thread lecteur = new Thread(() -> {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					String ligne;
					while ((ligne = br.readLine()) != null) {
						System.out.println("[ServeurWeb] " + ligne);
						synchronized (journal) {
							journal.add(ligne);
							journal.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}, "journal-ServeurWeb");
			lecteur.setDaemon(true);
			lecteur.start();
			// Waits up to 60 s for a line that starts with ServeurWeb and contains the loopback
			// URL, and takes the text from the URL to the end of the line. If the process dies
			// first, the loop stops and the AssertionError lists everything it printed.
			long fin = System.currentTimeMillis() + 60000;
			synchronized (journal) {
				while (System.currentTimeMillis() < fin) {
					for (String ligne : journal) {
						int pos = ligne.indexOf("http://127.0.0.1:");
						if (ligne.startsWith("ServeurWeb") && pos != -1) {
							urlServeur = ligne.substring(pos).trim();
							vu = journal.size();
							return urlServeur;
						}
					}
					if (!p.isAlive()) break;
					journal.wait(200);
				}
			}
			throw new AssertionError("ServeurWeb ne démarre pas : " + journal);
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError("ServeurWeb : " + e, e);
		}
	}

	public static List<String> log() {
		synchronized (journal) {
			return new ArrayList<String>(journal);
		}
	}

	/** Attend une nouvelle ligne du journal (après la dernière rendue) contenant le texte. */
	public static String attendLog(String contient, long ms) {
		// Searches lines from vu onward and, on a match, moves vu just past it, so two calls with
		// the same text need two distinct lines. Otherwise it waits on journal for the time left:
		// 5000 ms asked with 1200 ms spent leaves 3800 ms.
		long fin = System.currentTimeMillis() + ms;
		synchronized (journal) {
			while (true) {
				for (int i = vu; i < journal.size(); i++) {
					if (journal.get(i).contains(contient)) {
						vu = i + 1;
						return journal.get(i);
					}
				}
				long reste = fin - System.currentTimeMillis();
				if (reste <= 0) throw new AssertionError("Pas de ligne « " + contient + " » dans le journal : " + journal.subList(vu, journal.size()));
				try {
					journal.wait(reste);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * Synchronized and cached: only the first call picks a port, starts the web server and the
	 * agent, and uses apiDir. Later calls return the cached port. serveurName is set to the server
	 * URL without its last character.
	 */
	public static synchronized int agent(String apiDir) {
		if (portAgent != -1) return portAgent;
		try {
			int port;
			try (ServerSocket ss = new ServerSocket(0)) {
				port = ss.getLocalPort();
			}
			String url = serveur();
			FsvServeur.serveurName = url.substring(0, url.length() - 1);
			Thread th = new Thread(new FsvServeur(false, port, new String[] { String.valueOf(port), "-", "auto", apiDir }), "FsvServeur");
			th.setDaemon(true);
			th.start();
			long fin = System.currentTimeMillis() + 120000;
			// Polls every 200 ms, each attempt with a 500 ms connect timeout, for up to 120 s. The
			// first accepted connection marks the agent as ready.
			while (System.currentTimeMillis() < fin) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress("127.0.0.1", port), 500);
					portAgent = port;
					return port;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			throw new AssertionError("L'agent n'écoute pas sur le port " + port);
		} catch (InterruptedException | java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** GET /wsLocal de l'agent ; rend la ligne de statut HTTP ("" si l'agent ferme sans répondre). */
	public static String wsLocal(String fonction, String autres) {
		// Every call uses the session cookie test and uniqueId u1. Extra parameters are appended
		// exactly as the caller encoded them.
		String requete = "/wsLocal?fonction=" + encode(fonction) + "&urlServeur=" + encode(serveur())
				+ "&cook=JSESSIONID%3Dtest&uniqueId=u1" + (autres == null || autres.isEmpty() ? "" : "&" + autres);
		return appelAgent("GET " + requete + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n", true);
	}

	/** POST /wsFsv de l'agent ; rend le corps de la réponse. */
	public static String wsFsv(String xml) {
		// Content-Length counts the UTF-8 bytes of the URL-encoded body.
		String corps = "urlServeur=" + encode(serveur()) + "&xml=" + encode(xml);
		byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
		return appelAgent("POST /wsFsv HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + octets.length + "\r\n\r\n" + corps, false);
	}

	/**
	 * Sends one raw request and reads until the agent closes the connection. With statut, it
	 * returns the trimmed first line. Otherwise it returns the body after the first blank line,
	 * matched with or without CR, or "" when the response has no blank line.
	 */
	static String appelAgent(String requete, boolean statut) {
		int port = agent(null);
		try (Socket s = new Socket("127.0.0.1", port)) {
			// Reads time out after 180 s.
			s.setSoTimeout(180000);
			OutputStream out = s.getOutputStream();
			out.write(requete.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			byte[] tout = in.readAllBytes();
			String reponse = new String(tout, StandardCharsets.UTF_8);
			if (statut) {
				int fin = reponse.indexOf('\n');
				return (fin == -1 ? reponse : reponse.substring(0, fin)).trim();
			}
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\r?\n\r?\n").matcher(reponse);
			return m.find() ? reponse.substring(m.end()) : "";
		} catch (Exception e) {
			throw new AssertionError("Appel de l'agent : " + e, e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
