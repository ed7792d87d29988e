package edp.gie.fsv.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.socket.StandIns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * Le relais lancé par son main, en processus comme ses utilisateurs le lancent, sur la WinSCard de remplacement
 * (stubs/winscard), contre le serveur WebSocket de remplacement (stubs/ServeurWebSocket.java) dont on lit les réponses.
 */
class PcscWebSocketClientTest {

	@Test
	void relaieLesActionsDuServeur() throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		Process serveur = new ProcessBuilder(java, "stubs/ServeurWebSocket.java", "0").directory(StandIns.racine())
				.redirectErrorStream(true).start();
		Process relais = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(serveur.getInputStream(), StandardCharsets.UTF_8));
			String ligne = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> br.readLine());
			assertTrue(ligne != null && ligne.startsWith("Serveur WebSocket sur ws://"), ligne);
			relais = new ProcessBuilder(java, "-Djna.library.path=stubs/winscard", "-cp", System.getProperty("java.class.path"),
					PcscWebSocketClient.class.getName(), ligne.substring(ligne.indexOf("ws://"))).directory(StandIns.racine())
					.redirectErrorStream(true).start();
			// le relais s'arrête seul quand le serveur ferme la session
			assertTrue(relais.waitFor(60, TimeUnit.SECONDS), "le relais ne s'arrête pas");
			System.out.print(new String(relais.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(0, relais.exitValue());
			assertTrue(serveur.waitFor(30, TimeUnit.SECONDS), "le serveur ne s'arrête pas");
			String journal = br.lines().collect(Collectors.joining("\n"));
			System.out.println(journal);
			// les actions envoyées (->) et les réponses du relais (<-), dans l'ordre
			List<JSONObject> envois = new ArrayList<>(), reponses = new ArrayList<>();
			for (String l : journal.split("\n"))
				if (l.startsWith("-> ") || l.startsWith("<- ")) (l.startsWith("->") ? envois : reponses).add((JSONObject) new JSONParser().parse(l.substring(3)));
			assertEquals(List.of("initContext ok", "listReaders ok", "connect error", "connect ok", "control ok", "control ok",
					"control error", "disconnect ok", "releaseContext ok", "reset error"),
					reponses.stream().map(r -> r.get("action") + " " + r.get("status")).collect(Collectors.toList()), journal);
			for (int i = 0; i < envois.size(); i++)
				assertEquals(envois.get(i).get("correlationId"), reponses.get(i).get("correlationId"), journal);
			assertEquals(2, ((JSONArray) reponses.get(1).get("readers")).size());
			assertEquals(0x80100009L, reponses.get(2).get("result"));	// SCARD_E_UNKNOWN_READER
			assertEquals(envois.get(4).get("sendBase64"), reponses.get(4).get("recvBase64"));
			assertEquals("", reponses.get(5).get("recvBase64"));	// commande vide (demande des fonctions)
			assertEquals("Action non reconnue", reponses.get(9).get("message"));
		} finally {
			serveur.destroyForcibly();
			if (relais != null) relais.destroyForcibly();
		}
	}
}
