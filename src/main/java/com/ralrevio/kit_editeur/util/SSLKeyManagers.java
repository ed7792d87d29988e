/*
 * A client-side X509KeyManager that offers one fixed alias. Whatever alias the TLS engine asks
 * for, it returns the chain and private key given at construction. Both server-side alias lookups
 * return null, so it can only present a client certificate.
 */
package com.ralrevio.kit_editeur.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Gestionnaire de cles TLS cote client : presente la chaine de certificats et la cle privee de la
 * carte.
 */
public class SSLKeyManagers implements X509KeyManager {
	private static final String ALIAS = "carte";
	private final X509Certificate[] chaine;
	private final PrivateKey cle;

	public SSLKeyManagers(X509Certificate[] chaine, PrivateKey cle) {
		this.chaine = chaine;
		this.cle = cle;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { ALIAS };
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return ALIAS;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	/**
	 * The alias argument is not checked, so every alias gets the same chain, and getPrivateKey
	 * below does the same with the key.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return chaine;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return cle;
	}
}
