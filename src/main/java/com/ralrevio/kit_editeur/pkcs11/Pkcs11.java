/*
 * Declares the smart-card operations the rest of the program uses: log in to a slot with a PIN,
 * read the signature and authentication keys and certificate chains, sign raw bytes, and log out.
 */
package com.ralrevio.kit_editeur.pkcs11;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public interface Pkcs11 {

	
	public void login(long slot, String pin)  throws PKCS11Exception;

	public void logout()  throws PKCS11Exception;

	public PrivateKey getAuthentificationPrivateKey();

	public PrivateKey getSignaturePrivateKey();

	public X509Certificate[] getAuthentificationCertificateChain();

	public Certificate[] getSignatureCertificateChain();

	public X509Certificate getSignatureCertificate();

	public KeyStore getKeyStore();

	public byte[] sign(byte[] dataBytes);
}
