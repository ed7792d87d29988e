/*
 * Starts the StandIns server and an agent on the FsvJnaSvTest.API library once for the class, then
 * calls FSV API functions through StandIns.wsLocal or StandIns.wsFsv. Each check then reads back
 * what the server logged or returned. Most tests go through appel, which needs an HTTP 200 answer
 * and then waits up to 60 s for the log line of that function. The callFsvClientWeb test waits for
 * a chain of log entries. It then uses the log size as a mark to look only at what a second,
 * halting run logs.
 */
package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import edp.socket.StandIns;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les travaux de l'api FSV par l'agent (quatrième argument : stubs/fsv) : /wsLocal SSV_*, callFsvClientWeb
 * et /wsFsv protocole FSV ; le serveur de remplacement journalise la zone rendue, décodée.
 */
class ApiFsvAgentTest {

	static final String PS = "NomRessourcePS=Virtual+PCD+00+01&CodePorteur=1234";

	/**
	 * Runs before every test here, so the server and the agent exist before any wsLocal call.
	 */
	@BeforeAll
	static void agent() {
		StandIns.serveur();
		StandIns.agent(FsvJnaSvTest.API);
	}

	private static String appel(String fonction, String autres) {
		assertTrue(StandIns.wsLocal(fonction, autres).contains("200"));
		// The space after the function name keeps a longer function name that starts with the same
		// text from matching.
		return StandIns.attendLog("apifct=" + fonction + " ", 60000);
	}

	@Test
	void lireCartePsEtCodeFaux() {
		String ligne = appel("SSV_LireCartePS", PS + "&NomRessourceLecteur=Virtual+PCD+00+00");
		// Group 1 carries the card holder's fields in order, and each group is printed as its name
		// followed by its bracketed field list.
		assertTrue(ligne.contains("apiret=0 ") && ligne.contains("groupe1[0, 8, 99900012345, 6, 22, MEDECIN, JEAN] groupe2[1, "), ligne);
		assertTrue(ligne.contains("groupe2[2, 0, 1, 31, 4, 99900098765"), ligne);
		ligne = appel("SSV_LireCartePS", "NomRessourcePS=Virtual+PCD+00+01&CodePorteur=9999&NomRessourceLecteur=Virtual+PCD+00+00");
		// The cast turns 0xF007 into the short value -4089, which is the form the log prints; a
		// wrong code must also leave no apistr in the line.
		assertTrue(ligne.contains("apiret=" + (short) 0xF007) && !ligne.contains("apistr"), ligne);
	}

	@Test
	void lireDroitsVitale() {
		// pcDateConsult 20270101 comes back as the second field of each groupe105 entry, one per
		// beneficiary.
		String ligne = appel("SSV_LireDroitsVitale", PS + "&NomRessourceLecteur=Virtual+PCD+00+00&pcDateConsult=20270101");
		assertTrue(ligne.contains("groupe104[DUPONT, MARIE, 19800115") && ligne.contains("groupe105[MARIE, 20270101, 1]"), ligne);
		assertTrue(ligne.contains("groupe105[LEO, 20270101, 0]"), ligne);
	}

	@Test
	void dechargerBeneficiairesEtFseTla() {
		String ligne = appel("SSV_DechargerBeneficiaires", PS + "&NomRessourceLecteur=TLA&numeroFacturation=F1");
		assertTrue(ligne.contains("apiret=0 ") && ligne.contains("groupe104[DUPONT, LEO"), ligne);
		ligne = appel("SSV_DechargerFSETLA", PS + "&NomRessourceLecteur=TLA&numeroFacturation=F1");
		assertTrue(ligne.contains("apiret=0 "), ligne);
	}

	@Test
	void relanceApiPuisLireConfig() {
		// The reply is not checked; the restart makes the agent call SSV_LireConfig itself,
		// flagged apireboot=1.
		StandIns.wsLocal("SYS_RelanceApi", "");
		String ligne = StandIns.attendLog("apifct=SSV_LireConfig ", 60000);
		assertTrue(ligne.contains("apireboot=1") && ligne.contains("groupe61[Virtual PCD 00 01, PSS0000001, cps1]"), ligne);
	}

	@Test
	void callFsvClientWebEnchaineLesTraitements() {
		StandIns.wsLocal("callFsvClientWeb", "url=traitementFsv.xml");
		// Each fragment must be found in a log line that also reports apiret=0, waiting up to 60 s
		// for each one in turn.
		String[] attendus = { "SSV_MajDateLecteur", "SSV_LireDateLecteur apiver=VTL0208 apireboot=0 apiAdd7=0 apiAdd8=0 apiret=0 apitrt=2 local=true apistr=20250102103000",
				"SSV_ChargerFactuesPdT", "groupe720[F0001, FACTURE001,", "SSV_SignerFactureCPS", "groupe300[FACTURE002, 2,", "groupe301[F0002, 1, FACTURE002",
				"groupe400[13T, 10, FACTURE002]", "groupe310[vit1,", "groupe320[1, LOT001", "groupe410[1, LOT001]",
				"apitrt=15 local=true apistr=zone groupe410[1, LOT001]", "groupe500[T, 3, 60]", "SSV_EffacerTLA" };
		for (String attendu : attendus) {
			assertTrue(StandIns.attendLog(attendu, 60000).contains("apiret=0 "), attendu);
		}
		int vu = StandIns.log().size();
		StandIns.wsLocal("callFsvClientWeb", "url=traitementFsvArret.xml");
		// The second file makes SSV_ChargerFactuesPdT return 0xF004, and the chain must stop there
		// without reaching SSV_IdentifierTLA.
		assertTrue(StandIns.attendLog("apifct=SSV_ChargerFactuesPdT", 60000).contains("apiret=" + (short) 0xF004));
		List<String> suite = StandIns.log();
		assertFalse(suite.subList(vu, suite.size()).stream().anyMatch(l -> l.contains("SSV_IdentifierTLA")), suite.toString());
	}

	@Test
	void wsFsvProtocoleFsv() {
		String xml = StandIns.wsFsv("<DialIn><contexte cookie=\"test\"><protocole name=\"FSV\"><fonction name=\"LireConfig\"/>"
				+ "<fonction name=\"LireCartePs\"/><fonction name=\"LireDroitsVitale\" dateLecture=\"20250601\"/>"
				+ "<fonction name=\"LireDroitsVitale\" dateLecture=\"2025061\"/><fonction name=\"LireDroitsVitale\" dateLecture=\"2025O601\"/>"
				+ "<fonction name=\"IdentifierTLA\"/></protocole></contexte></DialIn>");
		assertTrue(xml.contains("fonction=\"SSV_LireConfig\"><groupe value=\"60\"><champ index=\"1\" valeur=\"FSV-STANDIN\"/>"), xml);
		assertTrue(xml.contains("<champ index=\"8\" valeur=\"CENTRE DE SANTE DES LILAS\"/>"), xml);
		assertTrue(xml.contains("<groupe value=\"105\"><champ index=\"1\" valeur=\"MARIE\"/><champ index=\"2\" valeur=\"20250601\"/>"), xml);
		assertTrue(xml.contains("codeRetour=\"-9\" dateLecture=\"2025061\"") && xml.contains("codeRetour=\"-10\" dateLecture=\"2025O601\""), xml);
		assertTrue(xml.contains("fonction=\"SSV_IdentifierTLA\"><groupe value=\"67\"><champ index=\"1\" valeur=\"PSS0000001\"/>"), xml);
	}
}
