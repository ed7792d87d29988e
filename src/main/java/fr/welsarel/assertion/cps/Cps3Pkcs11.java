package fr.welsarel.assertion.cps;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import edp.gie.fsv.jna.CPSCard;
import edp.gie.fsv.jna.GestionnaireFsv;

import fr.welsarel.assertion.commun.AssertionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Singleton wrapper over one loaded PKCS#11 module. The module path is kept in a static field, and
 * every card operation goes through the single PKCS11 handle.
 */
public class Cps3Pkcs11 {

	public static final String NOM_OPEN_SESSION = "Cps3Pkcs11";

	public static final String LABEL_CERT_SIGNATURE = "Certificat de Signature CPS";
	public static final String LABEL_CERT_AUTHENTIFICATION = "Certificat d'Authentification CPS";

	// Instance unique
	private static Cps3Pkcs11 instance = null;

	private PKCS11 lib;

	public PKCS11 getPKCS11() {
		return this.lib;
	}

	private static String cheminFinal; 

	private CPSCard cpsCard;

	private Cps3Pkcs11(JSONObject objConfigServeurJava) throws IOException {

		// Initialise la librairie PKCS11
		if (objConfigServeurJava.containsKey("moduleCrypto")){
			cheminFinal = objConfigServeurJava.get("moduleCrypto").toString();
			if (cheminFinal instanceof String) {		
				try {
					lib = PKCS11.getInstance(cheminFinal, "C_GetFunctionList", null, false);
					// The instance is published before the CPSCard is built. If CPSCard
					// construction throws, the catch below swallows it and the instance stays
					// usable with a loaded library and no card.
					instance = this;
					this.setCpsCard(new CPSCard(objConfigServeurJava));
				} catch (Throwable t) {
					// Gestion générique d'une erreur inattendue
					System.out.println("Une erreur inattendue est survenue : "  + t);
					// Librairie non chargée : pas d'instance, l'appelant reçoit l'erreur
					if (lib == null)
						throw new IOException("Chargement de la librairie PKCS11 impossible : " + cheminFinal, t);
				}
			}
		}
		 
	}

	/**
	 * We use the RSA mechanism with SHA-1 and SHA-256 respectively.
	 */
	public static long RSA_SHA1 = CKM_SHA1_RSA_PKCS;
	public static long RSA_SHA256 = CKM_SHA256_RSA_PKCS;

	/**
	 * Retourne l'unique instance Cps3Pkcs11 du lecteur
	 * @param objConfigServeurJava 
	 *
	 * @return instance Cps3Pkcs11 du lecteur
	 * @throws IOException 
	 */
	public static Cps3Pkcs11 getInstance(JSONObject objConfigServeurJava) throws IOException {

		if (instance == null) {
			new Cps3Pkcs11(objConfigServeurJava);      
		}

		return instance;
	}

	public static void deleteInstance() {
	}

	@Override
	public void finalize() throws Exception {
		try {
			if (lib != null) {
				try {
					lib.C_Finalize(null);
					instance = null;
				} catch (PKCS11Exception e) {
					// Erreur de la fonction C_Finalize
					System.out.println("Operation echouee : " + e.getErrorCode());
				}
			}
			else {
				// Algorithme innatendu
				System.out.println("La librairie est nulle");
				throw new Exception("La librairie est inaccessible");
			}
		} catch (Throwable t) {
			// Gestion générique d'une erreur inattendue
			System.out.println("Une erreur inattendue est survenue : "  + t.getStackTrace());	
		}



	}


	/**
	 * Soit on ne fait rien et le retour est null, soit le tableau d'infos contient au moins un item et le retour contient les infos des slots présent de la machine cliente
	 * 
	 * @return List
	 */
	public List<CpsInfo> getSlotList() {
		List<CpsInfo> soltList = new ArrayList<CpsInfo>();
		try {
			if (lib != null) {
				try {
					long[] slotList = lib.C_GetSlotList(false);
					if (slotList.length != 0) {
						int i = 0;
						for (i = 0; i < slotList.length; i++) {
							try {
								soltList.add(this.getCpsInfo(slotList[i]));
							} catch (@SuppressWarnings("unused") PKCS11Exception e) {
								continue;
							}
						}
						return soltList;
					}
					return soltList;
				} catch (@SuppressWarnings("unused") PKCS11Exception e) {
					// Operation echouee
					return soltList;
				}
			}
			else {
				// Algorithme innatendu
				throw new Exception("La librairie est inaccessible");
			}
		} catch (Throwable t) {
			// Gestion générique d'une erreur inattendue
			System.out.println("Une erreur inattendue est survenue : "  + t.getStackTrace());
			return null;
		}
	}

	/**
	 * Unlike getSlotList, this keeps one entry per slot: a slot that fails stays null in the
	 * array. It returns null when there are no slots or on any error.
	 */
	public CpsInfo[] getCpsList() {
		try {
			if (lib != null) {
				try {
					long[] slotList = lib.C_GetSlotList(false);
					if (slotList.length != 0) {
						CpsInfo[] cpsInfos = new CpsInfo[slotList.length];
						int i = 0;
						for (i = 0; i < slotList.length; i++) {
							try {
								cpsInfos[i] = this.getCpsInfo(slotList[i]);
							} catch (@SuppressWarnings("unused") PKCS11Exception e) {
								continue;
							}
						}
						return cpsInfos;
					}
					return null;
				} catch (PKCS11Exception e) {
					// Operation echouee
					System.out.println("Operation echouee : " + e.getErrorCode());
					return null;
				}
			}
			else {
				// Algorithme innatendu
				System.out.println("La librairie est nulle");
				throw new Exception("La librairie est inaccessible");
			}
		} catch (Throwable t) {
			// Gestion générique d'une erreur inattendue
			System.out.println("Une erreur inattendue est survenue : "  + t.getStackTrace());
			return null;
		}
	}

	public CpsInfo getSlotInfo(long slotID) throws PKCS11Exception {
		return new CpsInfo(slotID,this.GetSlotInfo(slotID));
	}

	/**
	 * Reads the slot and, when possible, the token. If the slot query fails with an invalid-slot
	 * or general error, C_GetSlotList is called again to make the module re-enumerate readers, and
	 * the query is retried once. Any other error code leaves slotInfo null. With no token present,
	 * only slot information is returned.
	 */
	public CpsInfo getCpsInfo(long slotID) throws PKCS11Exception {
		CK_SLOT_INFO slotInfo = null;
		// Gestion du hotplug et du refresh après insertion de la CPS
		try {
			slotInfo = lib.C_GetSlotInfo(slotID);
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == 0x00000003L // erreur CKR_SLOT_ID_INVALID
					|| e.getErrorCode() == PKCS11Exception.CKR_GENERAL_ERROR) {
				lib.C_GetSlotList(false);
				slotInfo = lib.C_GetSlotInfo(slotID);
			}
		}
		try {
			return new CpsInfo(slotID, slotInfo, lib.C_GetTokenInfo(slotID));
		} catch (PKCS11Exception e) {
			return new CpsInfo(slotID, slotInfo);
		}
	}

	public CK_MECHANISM_INFO[] getMechanismInfo(long slotID) throws Exception {
		try {
			if (lib != null) {
				try {
					long[] types = lib.C_GetMechanismList(slotID);
					CK_MECHANISM_INFO[] mec_infos = new CK_MECHANISM_INFO[types.length];
					for (int i=0; i<types.length; i++) {
						mec_infos[i] = lib.C_GetMechanismInfo(slotID, types[i]);
					}
					return mec_infos;
				} catch (PKCS11Exception e) {
					// Operation echouee
					System.out.println("Operation echouee : " + e.getErrorCode());
					throw e;
				}
			}
			throw new Exception("La librairie est inaccessible");
		} catch (Throwable t) {
			// Gestion générique d'une erreur inattendue
			System.out.println("Une erreur inattendue est survenue : "  + t.getStackTrace());
			throw t;
		}
	}

	/**
	 * Reuses the cached session only while isSessionValide accepts it. Otherwise it opens a new
	 * one and stores it in the cache, and that session is left open for later signing. Only the
	 * first 10 certificate objects are read. Certificates are keyed by label, so a duplicate label
	 * keeps the last one read.
	 */
	public Map<String, X509Certificate> getCertificate(CpsInfo cpsCacheLecteur) throws AssertionException, PKCS11Exception, CertificateException {
		if (!isSessionValide(cpsCacheLecteur.getSession())) {
			cpsCacheLecteur.setSession(openSession(cpsCacheLecteur.getSlot()));
		}
		long session = cpsCacheLecteur.getSession();
		// Récupération du label du certificat : 
		CK_ATTRIBUTE typeAttr =new CK_ATTRIBUTE();
		typeAttr.type = CKA_CLASS;
		typeAttr.pValue = CKO_CERTIFICATE;
		CK_ATTRIBUTE[] attributsRecherche = {typeAttr};

		// Initialisation de la recherche de l'objet certificat
		lib.C_FindObjectsInit(session, attributsRecherche);

		// Lancement de la recherche de l'objet certificat
		long[] objHandle = lib.C_FindObjects(session, 10);
		// Arrêt de la recherche
		lib.C_FindObjectsFinal(session);
		if (objHandle == null || objHandle.length == 0) {
			throw new AssertionException("Objet Certificat de Signature non trouve dans PKCS#11 CPS");
		}
		// Récupère le label du certificat
		Map<String, X509Certificate> certificat = new HashMap<String, X509Certificate>() ;
		for (int index = 0; index < objHandle.length; index++) {
			CK_ATTRIBUTE[] attribsRecup =	{getCK_ATTRIBUTE(CKA_VALUE),getCK_ATTRIBUTE(CKA_LABEL)};
			lib.C_GetAttributeValue(session,objHandle[index],attribsRecup);
			byte[] certBin = (byte[]) attribsRecup[0].pValue;
			String certLabel = new String((char[])attribsRecup[1].pValue);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			certificat.put(certLabel,(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBin)));
		}
		cpsCacheLecteur.setCertificat(certificat);
		return certificat;
	}

	/**
	 * Opens its own session, and closes it on every path, errors included.
	 */
	public Map<String, X509Certificate> getCertificate(long cpsSlot) throws AssertionException, PKCS11Exception, CertificateException {
		// Récupération du label du certificat : 
		CK_ATTRIBUTE typeAttr =new CK_ATTRIBUTE();
		typeAttr.type = CKA_CLASS;
		typeAttr.pValue = CKO_CERTIFICATE;
		long session = openSession(cpsSlot);
		try {
			CK_ATTRIBUTE[] attributsRecherche = {typeAttr};

			// Initialisation de la recherche de l'objet certificat
			lib.C_FindObjectsInit(session, attributsRecherche);

			// Lancement de la recherche de l'objet certificat
			long[] objHandle = lib.C_FindObjects(session, 10);
			// Arrêt de la recherche
			lib.C_FindObjectsFinal(session);
			if (objHandle == null || objHandle.length == 0) {
				throw new AssertionException("Objet Certificat de Signature non trouve dans PKCS#11 CPS");
			}
			// Récupère le label du certificat
			Map<String, X509Certificate> certificat = new HashMap<String, X509Certificate>() ;
			for (int index = 0; index < objHandle.length; index++) {
				CK_ATTRIBUTE[] attribsRecup =	{getCK_ATTRIBUTE(CKA_VALUE),getCK_ATTRIBUTE(CKA_LABEL)};
				lib.C_GetAttributeValue(session,objHandle[index],attribsRecup);
				byte[] certBin = (byte[]) attribsRecup[0].pValue;
				String certLabel = new String((char[])attribsRecup[1].pValue);
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				certificat.put(certLabel,(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBin)));
			}
			return certificat;
		} finally {
			// Fermeture de la session sur le lecteur CPS
			closeSession(session);
		}
	}

	/**
	 * Expects the cached session to already be logged in. Signs with the first private key
	 * labelled CPS_PRIV_SIG. Every failure inside the try, including the key-not-found case,
	 * reaches the caller as AssertionException("Acces ").
	 */
	public final byte[] sign(byte[] buffer, long algo, CpsInfo cpsCacheLecteur) throws AssertionException, PKCS11Exception {
		// Contrôle de l'algorithme
		if ((algo != RSA_SHA1 ) && (algo != RSA_SHA256 )) {
			throw new AssertionException("Algorithme de signature incorrect");
		}
		try {
			CK_ATTRIBUTE typeAttr =new CK_ATTRIBUTE();
			typeAttr.type = CKA_CLASS;
			typeAttr.pValue = CKO_PRIVATE_KEY;
			CK_ATTRIBUTE labelAttr = new CK_ATTRIBUTE();
			labelAttr.type = CKA_LABEL;
			labelAttr.pValue = "CPS_PRIV_SIG";
			CK_ATTRIBUTE[] attribsRecherche = {typeAttr,labelAttr};

			long session = cpsCacheLecteur.getSession();
			// Recherche de l'objet private key
			lib.C_FindObjectsInit(session, attribsRecherche);
			long[] objHandle = lib.C_FindObjects(session, 1);

			// Arrêt de la recherche
			lib.C_FindObjectsFinal(session);

			if (objHandle == null || objHandle.length == 0) {
				logout(session);
				throw new AssertionException("Objet Clé privée de Signature non trouvé dans PKCS#11 CPS");
			}

			// Initialisation de la signature
			byte[] pParameter = null;
			lib.C_SignInit(session, new CK_MECHANISM(algo,pParameter),objHandle[0]);

			// Lancement de la signature
			return lib.C_Sign(session,buffer);
		}
		catch (Exception e) {
			throw new AssertionException("Acces ");
		}
	}

	public boolean closeSession(long session) {
		try {
			lib.C_CloseSession(session);
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public long openSession(long cpsSlot) throws PKCS11Exception {
		return lib.C_OpenSession(cpsSlot, CKF_SERIAL_SESSION, null, null);
	}

	/**
	 * Only CKR_SESSION_HANDLE_INVALID marks a session as invalid. Any other error is treated as a
	 * live session, so the session is reused.
	 */
	public boolean isSessionValide(long session) {
		try {
			lib.C_GetSessionInfo(session);
			return true;
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == 0xB3L) { //CKR_SESSION_HANDLE_INVALID
				return false;
			}
			return true;
		}
	}

	/**
	 * An already logged-in user is not an error, so calling this repeatedly on one session is
	 * harmless.
	 */
	public void login(long session, String pinCode) throws PKCS11Exception {

		try {
			lib.C_Login(session, CKU_USER, pinCode.toCharArray());
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN) {
				return;
			}
			throw e;
		}

	}

	public void logout(long session) {
	} 

	public CK_SLOT_INFO GetSlotInfo(long cpsSlot) throws PKCS11Exception {
		return lib.C_GetSlotInfo(cpsSlot);
	}

	public CK_INFO getInfo() throws PKCS11Exception {
		return lib.C_GetInfo();
	}

	public CPSCard getCpsCard() {
		return this.cpsCard;
	}
	public void setCpsCard(CPSCard cpsCard) {
		this.cpsCard = cpsCard;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getInfoPrivateKey(long session) throws PKCS11Exception {
		// Initialisation d'un json
		JSONObject jsonListe = new JSONObject();
		try {
			// Construction de la réponse CPS Info   
			JSONArray infoCps = new JSONArray();

			// Récupère les infos de la carte avec mode PUBLIC
			Map<String, byte[]> donneesPubliques = recherchePK(session, false);
			for(Map.Entry<String, byte[]> element : donneesPubliques.entrySet()){
				JSONObject json = new JSONObject();
				json.put("name", element.getKey());
				String encodedBytes = GestionnaireFsv.MimeEncode(element.getValue());
				json.put("value", encodedBytes);
				infoCps.add(json);
			}
			if (infoCps.size() != 0) {
				jsonListe.put("INFO_CPS", infoCps);
			} 
			// Construction de la réponse Private Info   
			JSONArray infoSit = new JSONArray();
			// Récupère les infos de la carte avec mode PRIVATE
			Map<String, byte[]> donneesPrivees = recherchePK(session, true);
			for(Map.Entry<String, byte[]> element : donneesPrivees.entrySet()){
				JSONObject json = new JSONObject();
				json.put("name", element.getKey() );
				String encodedBytes = GestionnaireFsv.MimeEncode(element.getValue());
				json.put("value", encodedBytes);
				infoSit.add(json);
			}			
			if (infoSit.size() != 0) {
				jsonListe.put("INFO_SIT", infoSit);
			} 
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}	
		return jsonListe;
	}

	/**
	 * Lists token data objects that have the requested CKA_PRIVATE flag, up to 20 of them. Values
	 * are keyed by label, so a duplicate label keeps the last value. C_FindObjectsFinal ends the
	 * search also when an attribute read fails.
	 */
	private Map<String, byte[]> recherchePK(long session, boolean isPrivate) throws PKCS11Exception {
		// Initialisation de la recherche de l'objet données
		CK_ATTRIBUTE [] attributsRecherche = new CK_ATTRIBUTE []
				{
			getCK_ATTRIBUTE(CKA_CLASS,  CKO_DATA),
			new CK_ATTRIBUTE(CKA_TOKEN,   true),
			new CK_ATTRIBUTE(CKA_PRIVATE,   isPrivate),
				};
		lib.C_FindObjectsInit(session, attributsRecherche);

		// Lancement de la recherche d'un objet données
		Map<String, byte[]> mapRetour = new HashMap<String, byte[]>();

		try {
			long[] objHandle = lib.C_FindObjects(session, 20);

			for(int index = 0; index < objHandle.length; index++) {
				long oHandle = objHandle[index];
				CK_ATTRIBUTE[] attribsRecup = new CK_ATTRIBUTE[2];
				attribsRecup[0] =  new sun.security.pkcs11.wrapper.CK_ATTRIBUTE();
				attribsRecup[0].type =  CKA_VALUE;
				attribsRecup[1] =  new sun.security.pkcs11.wrapper.CK_ATTRIBUTE();
				attribsRecup[1].type =  CKA_LABEL;

				lib.C_GetAttributeValue(session,oHandle,attribsRecup);			

				byte[] byteRetour = attribsRecup[0].getByteArray();

				String label = new String((char[])attribsRecup[1].pValue);
				mapRetour.put(label,byteRetour);		    
			}
		} finally {
			// Fermeture de la recherche de l'objet données
			lib.C_FindObjectsFinal(session);
		}
		return 	mapRetour;
	}

	public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type) {
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = type;
		return attr;
	}

	public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, long pValue) {
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = type;
		attr.pValue = pValue;
		return attr;
	}

	private static final CK_ATTRIBUTE[] A0 = new CK_ATTRIBUTE[0];

	// optimization if we already have a known certificate and the attribute
	// is available there
	public CK_ATTRIBUTE[] getAttributes(long session, long keyID, CK_ATTRIBUTE[] knownAttributes, 
			CK_ATTRIBUTE[] desiredAttributes) throws PKCS11Exception {
		if (knownAttributes == null) {
			knownAttributes = A0;
		}
		for (int i = 0; i < desiredAttributes.length; i++) {
			CK_ATTRIBUTE attr = desiredAttributes[i];
			for (CK_ATTRIBUTE known: knownAttributes) {
				if ((attr.type == known.type) && (known.pValue != null)) {
					attr.pValue = known.pValue;
					break;
				}
			}
			if (attr.pValue == null) {
				// not already known, must query
				for (int j = 0; j < i; j++) {
					desiredAttributes[j].pValue = null;
				}
				try {
					lib.C_GetAttributeValue(session, keyID, desiredAttributes);
					return desiredAttributes;
				} catch (PKCS11Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return desiredAttributes;
	}
}
