package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edp.socket.StandIns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * La carte CPS (jeton SoftHSM de stubs/cps/token.sh) lue par l'agent : PCSC_LireSlot, PCSC_Login,
 * PCSC_GetCertificatCps, résultats lus dans le journal du serveur de remplacement.
 * Le code faux passe avant le bon : une session déjà connectée accepte tout code.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CarteCpsTest {

	private static long slot;

	/** Rend le JSON (apistr décodé) de la ligne du journal du retour de cette fonction ; vérifie apiret. */
	static JSONObject retour(String fonction, String apiret) throws Exception {
		String ligne = StandIns.attendLog("apifct=" + fonction + " ", 60000);
		assertTrue(ligne.contains(" apiret=" + apiret + " "), ligne);
		Matcher m = Pattern.compile("apistr=(\\{.*\\})").matcher(ligne);
		assertTrue(m.find(), ligne);
		return (JSONObject) new JSONParser().parse(m.group(1));
	}

	/** Lit les slots et rend l'identifiant de celui du jeton CPS. */
	static long lireSlot() throws Exception {
		assertTrue(StandIns.wsLocal("PCSC_LireSlot", "").contains("200"));
		JSONObject json = retour("PCSC_LireSlot", "0");
		assertTrue(json.get("PKCS11BibManufacturer").toString().contains("SoftHSM"));
		assertNotNull(json.get("PKCS11BibVersionLibrary"));
		for (Object o : (JSONArray) json.get("lecteur")) {
			JSONObject lecteur = (JSONObject) o;
			if (lecteur.containsKey("PKCS11X509CertificateEnc")) {
				assertEquals(2, ((JSONArray) lecteur.get("PKCS11X509CertificateEnc")).size());
				assertEquals(Boolean.FALSE, lecteur.get("pinLocked"));
				return (Long) lecteur.get("PKCS11slotId");
			}
		}
		throw new AssertionError("Aucun slot avec certificats : " + json);
	}

	@Test
	@Order(1)
	void lireSlotPuisEcouteur() throws Exception {
		slot = lireSlot();
		// le fil d'écoute du slot annonce la carte avec ses certificats
		String connect = StandIns.attendLog("fichier=connect ", 20000);
		assertTrue(connect.contains("contenu=" + slot + " "), connect);
		assertTrue(connect.contains("Certificat de Signature CPS"), connect);
		assertTrue(connect.contains("\"cartePresent\":\"true\""), connect);
	}

	@Test
	@Order(2)
	void loginCodeFaux() throws Exception {
		StandIns.wsLocal("PCSC_Login", "cpsSlot=" + slot + "&pinCode=9999");
		String ligne = StandIns.attendLog("apifct=PCSC_Login ", 60000);
		assertTrue(ligne.contains(" apiret=-3950 ") && ligne.contains("\"erreur\":\"CKR_PIN_INCORRECT\""), ligne);
	}

	@Test
	@Order(3)
	void login() throws Exception {
		StandIns.wsLocal("PCSC_Login", "cpsSlot=" + slot + "&pinCode=1234");
		JSONObject json = retour("PCSC_Login", "0");
		assertEquals(2, ((JSONArray) json.get("listeCert")).size());
		JSONObject info = (JSONObject) json.get("PKCS11X509InfoCPS");
		assertTrue(info.get("INFO_CPS").toString().contains("CPS_INFO_PS"), info.toJSONString());
		assertTrue(info.get("INFO_SIT").toString().contains("CPS_INFO_SITUATION"), info.toJSONString());
	}

	@Test
	@Order(4)
	void certificatCps() throws Exception {
		StandIns.wsLocal("PCSC_GetCertificatCps", "cpsSlot=" + slot + "&fctTLSI=");
		JSONObject json = retour("PCSC_GetCertificatCps", "0");
		assertTrue(json.get("PKCS11slotDescr").toString().startsWith("SoftHSM slot"));
		assertEquals(0L, json.get("NbEssaiFait"));
		assertEquals("true", json.get("cartePresent"));
		assertNotEquals(null, json.get("pinLast"));
		assertEquals(2, ((JSONArray) json.get("PKCS11X509CertificateEnc")).size());
	}

	@Test
	@Order(5)
	void moduleIntrouvableDonneSaCause() {
		// le fournisseur PKCS#11 ne se crée pas : l'erreur rendue en garde la cause
		JSONObject conf = new JSONObject();
		conf.put("library", "/inexistant/libcps.so");
		RuntimeException e = assertThrows(RuntimeException.class, () -> new CPSCard(conf).init(1, "1234", false));
		StringBuilder causes = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) causes.append(t).append('\n');
		assertTrue(causes.toString().contains("Library /inexistant/libcps.so does not exist"), causes.toString());
	}
}
