/*
 * Builds an assertion node from a CPS card read through the shared Cps3Pkcs11 instance. Callers
 * list the slots, pick one with selectCpsSlot, which also sets up a CpsSignatureFactory on the
 * cached reader info, then call createAssertion. createAssertion reads the certificate labelled
 * for signature, fills issuer, nameID and nameQualifier from it, and passes the cached reader info
 * to buildAssertion. Certificate reads reuse the cached reader's session when one is selected;
 * otherwise they open and close a session on the slot number.
 */
package fr.welsarel.assertion.cps;

import fr.welsarel.assertion.commun.AbstractAssertionBuilder;
import fr.welsarel.assertion.commun.AssertionException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.simple.JSONObject;
import org.w3c.dom.Node;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CpsAssertionBuilder extends AbstractAssertionBuilder {

	private Cps3Pkcs11 pkcs11;

	/**
	 * -1 means no slot selected, and createAssertion refuses to run until selectCpsSlot replaces
	 * it.
	 */
	private long cpsSlot;
	
	public CpsAssertionBuilder(JSONObject objConfigServeurJava) throws AssertionException {
		// A null config fails this test, so no library is loaded and pkcs11 stays null.
		if (objConfigServeurJava instanceof JSONObject) {
			try {
				pkcs11 = Cps3Pkcs11.getInstance(objConfigServeurJava);
			} catch (IOException e) {
				e.printStackTrace();
				throw new AssertionException("Librairie Cps3pkcs11 introuvable",e);
			}
		}
		cpsSlot = -1;
	}
	
	public CpsAssertionBuilder(String name, String value) throws IOException {
		super(name, value);
		pkcs11 = Cps3Pkcs11.getInstance(null);
		cpsSlot = -1;
	}

	public List<CpsInfo> getCpsSlotListe() throws AssertionException {
		try {
			return pkcs11.getSlotList();
		} catch (Exception e) {
			throw new AssertionException("Erreur initialisation et lecture slots CPS pkcs11 : ",e);
		}
	}

	public CpsInfo[] getCpsSlotInfo() throws AssertionException {
		try {
			return pkcs11.getCpsList();
		} catch (Exception e) {
			throw new AssertionException("Erreur initialisation et lecture slots CPS pkcs11 : ",e);
		}
	}

	/**
	 * When set, certificate reads go through this cache, whose session is reopened if invalid and
	 * whose certificate map is refreshed on each read.
	 */
	CpsInfo cpsCacheLecteur = null;
	public void selectCpsSlot(long slot, CpsInfo cpsCacheLecteur) throws AssertionException {
		cpsSlot = slot ;
		this.cpsCacheLecteur = cpsCacheLecteur;
		signFac =  new CpsSignatureFactory(cpsCacheLecteur);
	}

	public Map<String,X509Certificate> getCertificate(long cpsSlot) throws PKCS11Exception, CertificateException, AssertionException{
		if (cpsCacheLecteur instanceof CpsInfo) {
			return pkcs11.getCertificate(cpsCacheLecteur);
		}
		return pkcs11.getCertificate(cpsSlot);
	}

	public Cps3Pkcs11 getPKCS11() {
		return pkcs11;
	}

	public boolean initAssertion( X509Certificate cert) throws InvalidNameException{

		// Le Issuer
		issuer = cert.getSubjectX500Principal().getName("RFC1779");
		issuerFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";

		// Extraire du Common Name...
		LdapName ln = new LdapName(issuer);
		// The first CN in the subject becomes nameID; with no CN, nameID keeps whatever value it
		// held before.
		for (Rdn rdn : ln.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				nameID = (String) rdn.getValue();
				break;
			}
		}
		
		// le NameQualifier
		// se base sur l'OID 1.2.250.1.71.1.2.2
		nameQualifier = null;
		// getExtensionValue returns the DER-encoded extension value, so only a 5-byte result is
		// accepted and its last byte picks the card type, e.g. a last byte of 02 gives "CDE-CPE".
		byte[] bytes = cert.getExtensionValue("1.2.250.1.71.1.2.2");
		if (bytes == null || bytes.length == 0) {
			// Pas d'extension
			System.out.println("Extension GipCardType non trouvée");
			return false;
		}
		
		if (bytes.length == 5) {
			switch (bytes[4]) {
			case 00 :
				nameQualifier = "CPS";
				break;
			case 01 :
				nameQualifier = "CPF";
				break;
			case 02 :
				nameQualifier = "CDE-CPE";
				break;
			case 03 :
				nameQualifier = "CPA";
				break;
			default :
				// erreur
				System.out.println("GipCardType inconnu "+bytes[4] );
				return false;
			}
		} else {
			// erreur
			System.out.println("Ext GipCardType invalide");
			return false;
		}	

		return true;

	}

	
	/**
	 * A certificate missing under the signature label yields null here, and the resulting
	 * exception is wrapped below, as is a card type that initAssertion(cert) rejects.
	 */
	public void initAssertion() throws AssertionException {
		try {
			boolean ok;
			if (cpsCacheLecteur instanceof CpsInfo) {
				ok = initAssertion(pkcs11.getCertificate(cpsCacheLecteur).get(Cps3Pkcs11.LABEL_CERT_SIGNATURE));
			} else {
				// This goes through getCertificate(cpsSlot), which opens and then closes a session
				// on that slot.
				ok = initAssertion(getCertificate(cpsSlot).get(Cps3Pkcs11.LABEL_CERT_SIGNATURE));
			}
			if (!ok) {
				throw new AssertionException("Extension GipCardType invalide");
			}
		} catch (Exception e) {
			throw new AssertionException("Erreur creation assertion PS",e);
		}
	}

	public Node createAssertion() throws AssertionException {
		if (cpsSlot == -1) {
			throw new AssertionException("Slot CPS non sélectionné");
		}
		try {
			initAssertion();
			// initAssertion runs first so that issuer, nameID and nameQualifier are set before the
			// assertion is built, and only the first child of the built node is returned.
			return buildAssertion(true, cpsCacheLecteur).getFirstChild();

		} catch (Exception e) {
			throw new AssertionException("Erreur creation assertion PS",e);
		}
		
	}

	public String getNameID() {
		return nameID;
	}

}
