package edp.gie.fsv.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The relay of PcscWebSocketClient through PcscController on the WinSCard stand-in (stubs/winscard). */
class PcscWebSocketClientTest {

	private final List<String> envois = new ArrayList<>();
	private final PcscWebSocketClient client = new PcscWebSocketClient();

	@BeforeAll
	static void bibliotheque() throws Exception {
		File dossier = new File("stubs/winscard").getAbsoluteFile();
		if (!new File(dossier, "libWinSCard.so").exists())
			assertEquals(0, new ProcessBuilder("sh", "build.sh").directory(dossier).inheritIO().start().waitFor());
		System.setProperty("jna.library.path", dossier.getPath());
	}

	/** The session the client replies on: its texts go to envois. */
	@BeforeEach
	void session() {
		RemoteEndpoint.Async async = (RemoteEndpoint.Async) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Async.class }, (p, m, a) -> {
					if (m.getName().equals("sendText")) envois.add((String) a[0]);
					return null;
				});
		client.onOpen((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(p, m, a) -> m.getName().equals("getAsyncRemote") ? async : null));
	}

	/** Sends one message to onMessage and returns the JSON reply it sent back. */
	private JSONObject relaie(String message) throws Exception {
		int avant = envois.size();
		client.onMessage(message);
		assertEquals(avant + 1, envois.size());
		return (JSONObject) new JSONParser().parse(envois.get(avant));
	}

	@Test
	void relaieLesSixActions() throws Exception {
		JSONObject r = relaie("{\"action\":\"initContext\",\"scope\":2,\"correlationId\":\"a1\"}");
		assertEquals("ok", r.get("status"));
		assertEquals("a1", r.get("correlationId"));
		r = relaie("{\"action\":\"listReaders\",\"correlationId\":\"a2\"}");
		JSONArray lecteurs = (JSONArray) r.get("readers");
		assertEquals(2, lecteurs.size());
		r = relaie("{\"action\":\"connect\",\"reader\":\"" + lecteurs.get(1) + "\",\"correlationId\":\"a3\"}");
		assertEquals("ok", r.get("status"));
		r = relaie("{\"action\":\"control\",\"controlCode\":3225264,\"sendBase64\":\"AQIDBP8=\",\"correlationId\":\"a4\"}");
		assertEquals("ok", r.get("status"));
		assertEquals("AQIDBP8=", r.get("recvBase64"));
		r = relaie("{\"action\":\"disconnect\",\"correlationId\":\"a5\"}");
		assertEquals("ok", r.get("status"), r.toJSONString());
		r = relaie("{\"action\":\"releaseContext\",\"correlationId\":\"a6\"}");
		assertEquals("ok", r.get("status"), r.toJSONString());
		assertEquals("a6", r.get("correlationId"));
	}

	@Test
	void lecteurNonListeEtActionInconnue() throws Exception {
		assertEquals("ok", relaie("{\"action\":\"initContext\"}").get("status"));
		JSONObject r = relaie("{\"action\":\"connect\",\"reader\":\"Lecteur absent\",\"correlationId\":\"b1\"}");
		assertEquals("error", r.get("status"));
		assertEquals(0x80100009L, r.get("result"));	// SCARD_E_UNKNOWN_READER
		r = relaie("{\"action\":\"reset\",\"correlationId\":\"b2\"}");
		assertEquals("error", r.get("status"));
		assertEquals("Action non reconnue", r.get("message"));
		assertEquals("b2", r.get("correlationId"));
	}
}
