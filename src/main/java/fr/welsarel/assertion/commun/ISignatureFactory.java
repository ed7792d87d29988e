package fr.welsarel.assertion.commun;

import fr.welsarel.assertion.cps.CpsInfo;

/**
 * Signature d'une assertion par une carte : algorithme, KeyInfo et calcul de la signature.
 */
public interface ISignatureFactory {

	String getKeyInfo() throws AssertionException;

	String getSignatureAlgorithm() throws AssertionException;

	byte[] sign(byte[] buf, CpsInfo cpsCacheLecteur) throws AssertionException;
}
