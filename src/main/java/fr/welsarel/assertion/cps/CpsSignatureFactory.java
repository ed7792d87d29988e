/*
 * Signs data with the CPS card through the Cps3Pkcs11 singleton and supplies the XML Signature
 * pieces that go with it: a KeyInfo fragment carrying the signature certificate and the RSA-SHA256
 * algorithm URI. The CpsInfo given at construction supplies the certificate, while each sign call
 * takes its own CpsInfo.
 */
package fr.welsarel.assertion.cps;

import com.encodage.Base64;

import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.assertion.commun.ISignatureFactory;

import java.io.IOException;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class CpsSignatureFactory implements ISignatureFactory {
	private Cps3Pkcs11 pkcs11;
	private CpsInfo cpsCacheLecteur;

	/**
	 * An IOException from loading the library is rethrown as AssertionException.
	 */
	public CpsSignatureFactory(CpsInfo cpsInfo) throws AssertionException {
		this.cpsCacheLecteur = cpsInfo;
		try {
			this.pkcs11 = Cps3Pkcs11.getInstance(null);
		} catch (IOException e) {
			throw new AssertionException("librairie cps3pkcs11 non trouvée : ", e);
		}
	}

	public String getKeyInfo() throws AssertionException {
		byte[] certEncoded;
		// A missing certificate map or entry fails here as well and is reported as an
		// AssertionException.
		try {
			X509Certificate cert = cpsCacheLecteur
					.getCertificat(Cps3Pkcs11.LABEL_CERT_SIGNATURE);
			certEncoded = cert.getEncoded();
		} catch (Exception e) {
			throw new AssertionException("Erreur lecture certificat X509 CPS : ",
					e);
		}

		// Produces <X509Data><X509Certificate>base64 DER</X509Certificate></X509Data>.
		StringBuilder keyInfo = new StringBuilder("<X509Data>"
				+ "<X509Certificate>");
		keyInfo.append(Base64.encodeBytes(certEncoded));
		keyInfo.append("</X509Certificate></X509Data>");
		return keyInfo.toString();
	}

	public String getSignatureAlgorithm() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	}

	/**
	 * The parameter shadows the field, so signing uses the CpsInfo passed in, not the one given at
	 * construction.
	 */
	public byte[] sign(byte[] buf, CpsInfo cpsCacheLecteur) throws AssertionException {
		try {
			return pkcs11.sign(buf, Cps3Pkcs11.RSA_SHA256, cpsCacheLecteur);
		} catch (PKCS11Exception e) {
			throw new AssertionException("Erreur de signature CPS : ", e);
		}
	}

}
