/*
 * Sends callFsvClientWeb through the local web service and checks the agent's traffic in the log
 * of the server that StandIns.serveur starts. The first test expects the named jar to be fetched
 * and a result posted back, both with the session cookie. The second expects the agent to keep
 * answering after the named jar is missing.
 */
package mvc.dyn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import edp.socket.StandIns;

/**
 * callFsvClientWeb recevant un document DynCall : DynBoot charge du serveur le code nommé (stubs/dyn,
 * construit par stubs/dyn/build.sh dans stubs/serveur/applet/dyncall.jar) et l'exécute.
 */
public class DynCallTest {

	@Test
	public void leCodeDuServeurEstChargeEtExecute() {
		StandIns.serveur();
		assertEquals("HTTP/1.1 200 OK", StandIns.wsLocal("callFsvClientWeb", "url=dyncall.json"));
		String jar = StandIns.attendLog("GET /fse/applet/dyncall.jar", 30000);
		// The jar download carries the session cookie, so code loading reuses the web session.
		assertTrue(jar.contains("cookie=JSESSIONID=test"), jar);
		String retour = StandIns.attendLog("POST /fse/applet/dynRetour", 30000);
		assertTrue(retour.contains("cookie=JSESSIONID=test") && retour.contains("\"patient\":\"DUPONT Jean\"")
				&& retour.contains("\"montant\":\"25.00\""), retour);
	}

	@Test
	public void codeAbsentDuServeurLAgentContinue() {
		StandIns.serveur();
		assertEquals("HTTP/1.1 200 OK", StandIns.wsLocal("callFsvClientWeb", "url=dynabsent.json"));
		StandIns.attendLog("GET /fse/applet/absent.jar", 30000);
		// A call answered after the failed download shows that the agent still runs.
		assertEquals("HTTP/1.1 200 OK", StandIns.wsLocal("SSV_LireConfig", ""));
		StandIns.attendLog("apifct=SSV_LireConfig", 30000);
		// Every line logged so far is scanned, and none may contain the forbidden text.
		for (String ligne : StandIns.log()) {
			assertFalse(ligne.contains("DURAND"), ligne);
		}
	}
}
