package fr.welsarel.assertion.vitale;

import com.sun.jna.ptr.IntByReference;

import edp.gie.fsv.client.TerminalInfo;

import fr.welsarel.assertion.commun.AbstractAssertionBuilder;
import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.assertion.util.Conversion;
import fr.welsarel.mica.jnamica.ErreurMica;
import fr.welsarel.mica.jnamica.FabriqueAccesMica;
import fr.welsarel.mica.jnamica.IMica;
import fr.welsarel.mica.jnamica.output.ByteArray;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 * Implémentation pour une assertion carte vitale, le numéro de série est lu
 * sur la carte ou donné par le gestionnaire d'appel
 * 
 */
public class VitaleAssertionBuilder extends AbstractAssertionBuilder {
	private String ressource; // ressource à utiliser

	/**
	 * Static, so all builders share one MICA access. Each constructor replaces it, and termineMica
	 * ends it for all of them.
	 */
	private static IMica jnaMica; // objet de communication avec mica
	private String numSerieTrouve  = null;


	public VitaleAssertionBuilder(JSONObject objConfigServeurJava) throws AssertionException {
		ressource = null;
		getInstanceMica(objConfigServeurJava);
	}
	
	public void termineMica() {
		if (jnaMica instanceof IMica) {
			jnaMica.MICA_Terminer();
		}
		
	}

	/**
	 * Chargement bibliothèque d'accés à MICA
	 * 
	 * @param objConfigServeurJava
	 * 
	 */
	public static IMica getInstanceMica(JSONObject objConfigServeurJava) throws AssertionException {

			jnaMica = FabriqueAccesMica.getAccesMica(FabriqueAccesMica.TYPE_ACCES_JNA,objConfigServeurJava);
		return jnaMica;
	}

	public VitaleAssertionBuilder(JSONObject objConfigServeurJava, String name, String value) throws AssertionException {
		super(name, value);
		ressource = null;
		jnaMica = FabriqueAccesMica.getAccesMica(FabriqueAccesMica.TYPE_ACCES_JNA,objConfigServeurJava);


	}

	/**
	 * Transformation d'un tableau de bytes en chaine de caract&egrave;res
	 * 
	 * @param bytes
	 * @return cha&icirc;ne hexad&eacute;cimale
	 */
	public static String toString(byte[] bytes) {
		// Each byte becomes two uppercase hex digits and a space, the trailing one included. For
		// example, {0x0A, (byte) 0xFF} gives "0A FF ".
		StringBuffer sbTmp = new StringBuffer();
		for (byte aByte : bytes) {
			sbTmp.append(String.format("%02X", aByte) + " ");
		}
		return sbTmp.toString();
	}

	/**
	 * Détection des CV : on cherche le n° de série dans les terminaux détectés,
	 * à défaut on teste les ressources Galss
	 * 
	 * @param ressourcesGalss
	 * @param listTerminal
	 * @return
	 * @throws AssertionException
	 */
	public VitaleInfo[] getListRessources(String[] ressourcesGalss, List<TerminalInfo> listTerminal)
			throws AssertionException {
		// récupération ressources avec leur numéro via les terminaux
		ArrayList<VitaleInfo> vitaleInfos = new ArrayList<VitaleInfo>();

		// PC/SC is tried first on each terminal, and MICA only when PC/SC finds no serial. A MICA
		// exception is printed and the loop continues.
		try {
			for (TerminalInfo terminal : listTerminal) {
				String noSerieVitale = CVSerialNumberPCSC.getNumSerieCarteVitale(terminal.getTerminal());

				// instanceof also rejects null; a blank serial counts as not found.
				if (noSerieVitale instanceof String && noSerieVitale.trim().length() != 0) {
					vitaleInfos.add(new VitaleInfo(terminal.getName().trim(), noSerieVitale));
				} else {
					// essai avec mica
					try {
						String name = terminal.getName().trim();
						noSerieVitale = VitaleAssertionBuilder.testPresenceVitale(name);
						if (noSerieVitale != null) {
							// An empty string from testPresenceVitale is not null, so the terminal
							// is listed with an empty serial.
							vitaleInfos.add(new VitaleInfo(name, noSerieVitale));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// récupération ressources Galss
		if (vitaleInfos.size() == 0 && ressourcesGalss != null) {
			for (int i = 0; i < ressourcesGalss.length; i++) {
				// si trouvé, c'est une CV
				String noSerieVitale = testPresenceVitale(ressourcesGalss[i]);
				if (noSerieVitale != null) {
					vitaleInfos.add(new VitaleInfo(ressourcesGalss[i], noSerieVitale));
				}
			}
		}

		// convertir en VitaleInfo[]
		VitaleInfo[] result = new VitaleInfo[vitaleInfos.size()];
		return vitaleInfos.toArray(result);
	}

	/**
	 * Test présence carte sur un lecteur donné par nom
	 * 
	 * @param lecteur nom du lecteur
	 * @return le n° de série carte si détection ok, chaîne vide pour certains
	 *         codes d'erreur, sinon null
	 */

	public static String testPresenceVitale(String lecteur) {

		// appel MICA
		String numeroSerie = null;
		ByteArray numSerie = new ByteArray(21); // numero de serie
		IntByReference etat = new IntByReference();
		// jnaMica, statique, n'est posée que par un VitaleAssertionBuilder construit : sans elle, pas de contrôle MICA
		if (!(jnaMica instanceof IMica))
			return numeroSerie;
		// Only the low 16 bits of the return code are compared.
		int ret = jnaMica.MICA_ControlePresenceCarteVitale(lecteur, numSerie, etat) & 0xFFFF;

		if (ret == 0) {
			// The buffer holds 20 characters; dropping the first 8 leaves 12.
			numeroSerie = Conversion.BufToString(numSerie, 20).substring(8);
			
		} else {
			// These three codes give an empty string rather than null.
			if (ret == ErreurMica.MICA_ERR_CAR_ABS || ret == ErreurMica.MICA_ERR_VIT_ABS || ret == ErreurMica.MICA_ERR_CAR_INVALIDE) {
				numeroSerie = "";
			}
		}

		return numeroSerie;
	}

	@Override
	public void setRessource(JSONObject objConfigServeurJava, String nomRessource, boolean sign) throws AssertionException {
		ressource = nomRessource;
		// The factory constructor queries the card immediately, so card errors surface here.
		if (sign)
			this.signFac = new VitaleSignatureFactory(objConfigServeurJava, nomRessource);
		else
			this.signFac = null;
	}

	/**
	 * Création assertion
	 * 
	 * @param issuer émetteur de l'assertion, obligatoire
	 */
	@Override
	public Node createAssertion(String issuer,boolean signature) throws AssertionException {

		// Lecture n° carte vitale
		if (ressource == null) {
			throw new AssertionException("Création assertion Vitale impossible sans nom de ressource");
		}
		nameQualifier = "VITALE";

		// A serial given through setNumSerie skips the card query.
		if (numSerieTrouve == null) {  // pas encore calculé
			ByteArray numSerie = new ByteArray(21);
			IntByReference etat = new IntByReference();

			int ret = jnaMica.MICA_ControlePresenceCarteVitale(ressource, numSerie, etat);
			if (ret != 0) { // n° carte vitale inconnu
				// substring(4) keeps the last four hex digits of an eight-digit code; for example,
				// 0xFFFFA011 reports "A011".
				System.out.println("Erreur MICA_ControlePresenceCarteVitale = "
						+ Integer.toHexString(ret).toUpperCase().substring(4));
				throw new AssertionException("Erreur MICA_ControlePresenceCarteVitale "
						+ Integer.toHexString(ret).toUpperCase().substring(4));
			}
			nameID = Conversion.BufToString(numSerie, 20).substring(8);
		} else {
			nameID = numSerieTrouve;
		}
		

		if (issuer == null) {
			System.out.println("Issuer non renseigné");
			throw new AssertionException("Issuer non renseigné pour l'assertion Vitale");
		}
		this.issuer = issuer;

		Document doc = buildAssertion(signature, null);
		if (doc instanceof Document)
			return doc.getFirstChild();
		else
			return null;
	}
	
	public String getRessource() {
		return ressource;
	}

	public void setNumSerie(String numSerieTrouve) {
		this.numSerieTrouve =numSerieTrouve;

	}
}
