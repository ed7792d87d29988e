/*
 * Holds the state of one PKCS#11 reader slot: its slot id, slot and token info, the card's
 * certificates by label, session handle, ATR and its error, plus active and card-present flags and
 * an SSL socket factory. The three-argument constructor fills the certificate map through the
 * Cps3Pkcs11 singleton. PIN and initialisation queries test bits of the token info flags and
 * answer false when no token info is held. setCertificat ties the map to the other state: a null
 * map also clears the active flag and the socket factory.
 */
package fr.welsarel.assertion.cps;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import edp.gie.fsv.client.TerminalInfo;
import edp.gie.fsv.jna.CPSCard;
import edp.gie.fsv.jna.CustomSSLSocketFactory;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.smartcardio.ATR;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

public class CpsInfo{
	private long slot = 0;
	private CK_TOKEN_INFO tokenInfo = null;
	private CK_SLOT_INFO slotInfo = null;
	private Map<String, X509Certificate> certificat;
	private boolean actif;
	private CustomSSLSocketFactory sSLSocketFactory;
	private boolean cartePresent;
	private long session;
	private ATR ATR;
	private Exception errrorAtr;

	public CpsInfo() {
	}

	public CpsInfo(long slot, CK_SLOT_INFO slotInfo) {
		super();
		this.slot = slot;
		this.slotInfo = slotInfo;
		certificat = null;
		tokenInfo = null;
	}

	/**
	 * Certificates are read from the card at construction; any exception from getInstance or
	 * getCertificate leaves the map null instead of propagating.
	 */
	public CpsInfo(long slot, CK_SLOT_INFO slotInfo, CK_TOKEN_INFO tokenInfo) {
		this(slot, slotInfo);
		this.tokenInfo = tokenInfo;
		try {
			Cps3Pkcs11 pkcs11 = Cps3Pkcs11.getInstance(null);
			certificat = pkcs11.getCertificate(slot);
		} catch (Exception e) {
			certificat = null;
		}
	}

	public long getSlot() {
		return slot;
	}

	public void setSlot(long slot) {
		this.slot = slot;
	}

	/**
	 * Needs slotInfo set, which the no-argument constructor leaves null; trim strips the blank
	 * padding of the fixed-width PKCS#11 field.
	 */
	public String getDescription() {
		return new String(slotInfo.slotDescription).trim();
	}

	public String getLabel() {
		// The instanceof test also serves as a null check, so a slot without token info yields an
		// empty label.
		if (tokenInfo instanceof CK_TOKEN_INFO) {
			return new String(tokenInfo.label).trim();
		}
		return "";
	}

	/**
	 * Unlike the label, the serial number is not trimmed, so any padding in the fixed-width field
	 * is kept.
	 */
	public String getSerialNumber() {
		if (tokenInfo instanceof CK_TOKEN_INFO) {
			return new String(tokenInfo.serialNumber);
		}
		return "";
	}

	/**
	 * Needs a non-null map, which is null after a failed read at construction or after
	 * setCertificat(null).
	 */
	public X509Certificate getCertificat(String key) {
		return certificat.get(key);
	}

	public Map<String, X509Certificate> getCertificat() {
		return certificat;
	}

	public int getNbEssaiFait() {
		// Each flag adds one, so the result ranges from 0 to 2; with both the count-low and
		// final-try bits set it returns 2.
		return (this.isBadPin() ? 1 : 0) + (this.isLastPin() ? 1 : 0);
	}

	public boolean isLockedPin() {
		if (this.tokenInfo instanceof CK_TOKEN_INFO) {
			if ((this.tokenInfo.flags & CKF_USER_PIN_LOCKED) != 0)
				return true;
			return false;
		}
		return false;
	}

	public boolean isLastPin() {
		if (this.tokenInfo instanceof CK_TOKEN_INFO) {
			if ((this.tokenInfo.flags & CKF_USER_PIN_FINAL_TRY) != 0)
				return true;
			return false;
		}
		return false;
	}

	public boolean isBadPin() {
		if (this.tokenInfo instanceof CK_TOKEN_INFO) {
			if ((this.tokenInfo.flags & CKF_USER_PIN_COUNT_LOW) != 0)
				return true;
			return false;
		}
		return false;
	}
	
	public boolean isTockenInit() {
		if (this.tokenInfo instanceof CK_TOKEN_INFO) {
			if ((this.tokenInfo.flags & CKF_TOKEN_INITIALIZED) != 0)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * A null map removes the slot security provider and clears the active flag and socket factory;
	 * a non-null map only marks the card present and leaves the active flag unchanged, which is
	 * what gets returned.
	 */
	public boolean setCertificat(Map<String, X509Certificate> certificat) {
		this.certificat = certificat;
		if (this.certificat == null ) {
			CPSCard.removeSlotSecurityProvide();
			setActif(false);
			setSSLSocketFactory(null);
		} else {
			setCartePresent(true);
		}
		return isActif();
	}

	public void setActif(boolean actif) {
		this.actif = actif;
	}

	public boolean isActif() {
		return actif;
	}

	public void setSSLSocketFactory(CustomSSLSocketFactory sSLSocketFactory) {
		this.sSLSocketFactory = sSLSocketFactory;
	}

	public CustomSSLSocketFactory getSSLSocketFactory() {
		return sSLSocketFactory;
	}

	public void setCartePresent(boolean cartePresent) {
		this.cartePresent = cartePresent;
	}

	public boolean isCartePresent() {
		return cartePresent;
	}

	public void setSession(long session) {
		// Every new session handle is logged to standard output.
		System.out.println("\tNouvelle session " + session);
		this.session = session;
	}

	public long getSession() {
		return session;
	}

	public ATR getATR() {
		return ATR;
	}

	public void setATR(ATR atr) {
		ATR = atr;
	}

	public void setATR(TerminalInfo terminalInfo) {
		// A null terminal clears both the ATR and its error, so stale values never outlive a
		// reader change.
		if( terminalInfo instanceof TerminalInfo) {
			ATR = terminalInfo.getATR();
			setErrrorAtr(terminalInfo.getErrorAtr());
		} else {
			ATR = null;
			setErrrorAtr(null);
		}
	}

	public Exception getErrrorAtr() {
		return errrorAtr;
	}

	public void setErrrorAtr(Exception errrorAtr) {
		this.errrorAtr = errrorAtr;
	}

}
