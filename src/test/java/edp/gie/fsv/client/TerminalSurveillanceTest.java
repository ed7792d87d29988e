package edp.gie.fsv.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.gie.fsv.pcsc.CarteVirtuelle;
import edp.socket.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.Test;

/**
 * La surveillance des lecteurs de l'agent après PCSC_LireSlot, avec le module PKCS#11 de la
 * configuration commune (SoftHSM) : aucun slot ne porte le nom d'un lecteur PC/SC.
 */
class TerminalSurveillanceTest {

	/** Attend la notification InfoLecteur (fichier) du lecteur de la carte virtuelle. */
	static String attend(String fichier) {
		while (true) {
			String ligne = StandIns.attendLog("fichier=" + fichier + " ", 30000);
			if (ligne.contains("contenu=" + CarteVirtuelle.LECTEUR)) return ligne;
		}
	}

	@Test
	void lecteurSansSlot() throws Exception {
		assertTrue(StandIns.wsLocal("PCSC_LireSlot", "").contains("200"));
		String ligne = StandIns.attendLog("apifct=PCSC_LireSlot ", 120000);
		assertTrue(ligne.contains("\"directPCSC\"") && ligne.contains("\"PKCS11slotDescr\":\"" + CarteVirtuelle.LECTEUR + "\""), ligne);

		Process carte = CarteVirtuelle.insere("vitale.txt");
		try {
			attend("cacheLecteur_CP_NK");
			StandIns.wsLocal("PCSC_LireSlot", "");
			ligne = StandIns.attendLog("apifct=PCSC_LireSlot ", 120000);
			// l'ATR 3B6500009C11010103 en Base64
			assertTrue(ligne.contains("\"ATRBase\":\"O2UAAJwRAQED\""), ligne);
		} finally {
			CarteVirtuelle.retire(carte);
		}
		attend("cacheLecteur_CP_NOK");
	}

	@Test
	void interruptionArreteLeScanDUnLecteurInterroge() throws Exception {
		// un lecteur "telium" est interrogé toutes les 200 ms : l'interruption tombe dans le sommeil
		CardTerminal telium = new CardTerminal() {
			public String getName() { return "Ingenico Telium 0"; }
			public Card connect(String protocole) throws CardException { throw new CardException("pas de carte"); }
			public boolean isCardPresent() { return false; }
			public boolean waitForCardPresent(long attente) { return false; }
			public boolean waitForCardAbsent(long attente) { return true; }
		};
		TerminalInfo info = new TerminalInfo("u1", new TerminalSurveillance(false), telium, null);
		Thread scan = new Thread(new TerminalScanTask(info, telium, info));
		scan.setDaemon(true);
		scan.start();
		Thread.sleep(500);
		scan.interrupt();
		scan.join(5000);
		assertFalse(scan.isAlive(), "le scan interrompu continue");
	}

	@Test
	void relanceApiRefaitLeContextePcsc() throws Exception {
		// SYS_RelanceApi force le scan : nouveau contexte PC/SC (réflexion sur le fournisseur du JDK), lecteurs relus
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		String ligne;
		try {
			assertTrue(StandIns.wsLocal("SYS_RelanceApi", "").contains("200"));
			ligne = StandIns.attendLog("apifct=PCSC_LireSlot ", 120000);
		} finally {
			System.setErr(err);
		}
		assertFalse(trace.toString().contains("InaccessibleObjectException"), trace.toString());
		assertTrue(ligne.contains("\"PKCS11slotDescr\":\"" + CarteVirtuelle.LECTEUR + "\""), ligne);
		Process carte = CarteVirtuelle.insere("vitale.txt");
		try {
			attend("cacheLecteur_CP_NK");
		} finally {
			CarteVirtuelle.retire(carte);
		}
		attend("cacheLecteur_CP_NOK");
	}
}
