/*
 * Adapts CPSCard to the Pkcs11 interface, keeping one card and one module path in static fields
 * shared by every instance. login builds and initialises a card only when none is held, logout
 * closes the provider session and drops it, and the other methods delegate to the held card, so
 * they need a prior login.
 */
package com.ralrevio.kit_editeur.pkcs11.impl;

import com.ralrevio.kit_editeur.pkcs11.Pkcs11;
import com.ralrevio.kit_editeur.pkcs11.cps.CPSCard;
import com.sun.jna.Platform;

import java.security.AuthProvider;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Impl implements Pkcs11 {
	private static CPSCard pkcs11 = null;
	private static String pkcs11ModulePath = null;
	/**
	 * Constructeur de l'objet
	 * 
	 * @param pkcs11Path
	 *            Chemin vers la librairie PKCS11 (DLL, .so ...)
	 */
	public Pkcs11Impl(String pkcs11Path) {
		// Example: with a card held from module a.dll, new Pkcs11Impl("b.dll") throws; after
		// logout the card is null and the path is simply overwritten.
		if (pkcs11 == null)
			pkcs11ModulePath = pkcs11Path;
		else if (!pkcs11ModulePath.equals(pkcs11Path))
			throw new RuntimeException("Impossible d'utiliser deux modules pkcs11 differents");
	}

	@Override
	public void login(long slot, String pin)  throws PKCS11Exception {
		// A second login while a card is held does nothing, even with another slot or PIN.
		if (pkcs11 == null) {
			CPSCard carte = new CPSCard(pkcs11ModulePath, pin.toCharArray());
			carte.init(slot,true);
			// Stored only after init returns, so a failing init leaves the object logged out.
			pkcs11 = carte;
		}
	}

	@Override
	public void logout()  throws PKCS11Exception {
		try {
			if (pkcs11 != null) ((AuthProvider) pkcs11.getKeyStore().getProvider()).logout();
		} catch (LoginException e) {
			throw new RuntimeException(e);
		} finally {
			// Cleared in finally so that the next login builds a new card even when the provider
			// logout fails.
			pkcs11=null;
		}
	}

	@Override
	public X509Certificate[] getAuthentificationCertificateChain() {
		return pkcs11.getAuthentificationCertificateChain();
	}

	@Override
	public PrivateKey getAuthentificationPrivateKey() {
		return pkcs11.getAuthentificationPrivateKey();
	}

	@Override
	public Certificate[] getSignatureCertificateChain() {
		return pkcs11.getSignatureCertificationChain();
	}

	@Override
	public PrivateKey getSignaturePrivateKey() {
		return pkcs11.getSignaturePrivateKey();
	}

	@Override
	public X509Certificate getSignatureCertificate() {
		return pkcs11.getSignatureCertificate();
	}

	@Override
	public KeyStore getKeyStore() {
		return pkcs11.getKeyStore();
	}

	@Override
	public byte[] sign(byte[] data) {
		try {
			return pkcs11.sign(data);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException( e);
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Picks the 64- or 32-bit library name from the JVM data model as JNA reports it, under a
	 * fixed directory.
	 */
	public static String getCheminCps3() {
		String chemin ;
		if (Platform.is64Bit()) {
			chemin = "cps3_pkcs11_w64.dll";
		}
		else {
			chemin = "cps3_pkcs11_w32.dll";
		}
		return "C:/fsvgieGlobal/sesam/lib/"+chemin;
	}
}
