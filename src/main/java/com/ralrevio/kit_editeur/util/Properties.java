/*
 * Holds process-wide static state: configuration read lazily from the classpath, plus the PKCS#11
 * wrapper, slot, VIHF handler, login certificate data and beneficiary that other code sets and
 * reads. load and loadObject read config_DEV.properties when the context class loader finds it,
 * else config.properties, and cache the result so the file is read once. isTLS and useCPS derive
 * booleans from that cache on first call and keep them.
 */
package com.ralrevio.kit_editeur.util;

import com.ralrevio.kit_editeur.pkcs11.impl.Pkcs11Impl;
import com.ralrevio.kit_editeur.vihf.InfoCertLogin;
import com.ralrevio.patient.objet.Beneficiaire;
import com.ralrevio.security.vihf.handlers.VIHFClientHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Properties {

	private static final Log log = LogFactory.getLog(Properties.class);

	private static final String propertiesFileName = "config.properties";
	private static final String dev_propertiesFileName = "config_DEV.properties";

	private static java.util.Properties properties = null;

	/**
	 * Boxed so that null can mean not computed yet.
	 */
	private static Boolean isTLS = null;
	private static Boolean useCPS = null;
	private static VIHFClientHandler svIHFClientHandler = null;
	private static long currentSlot;
	
	private static Pkcs11Impl PKCS11;
	
	private static InfoCertLogin infoCertLogin;
	
	private static Beneficiaire beneficiaire;

	
	public static String load(String key) throws IOException {
		
		if (properties == null) {

			String props2Load = dev_propertiesFileName;
			java.util.Properties chargees = new java.util.Properties();
		    InputStream in = null;
			try {
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(props2Load);
				// If neither resource exists, in stays null and Properties.load throws
				// NullPointerException, which the IOException handler does not catch.
				if (in == null) {
					props2Load = propertiesFileName;
					in = Thread.currentThread().getContextClassLoader().getResourceAsStream(props2Load);
				}
				log.info("Chargement du fichier "+props2Load);
				chargees.load(in);
				in.close();
				// Assigned only after a full read, so a failed attempt is retried by the next
				// call.
				properties = chargees;
			}
			catch (IOException e) {
				throw new IOException("Impossible de charger le fichier [" +props2Load + "]", e);
			}
		}
		String val = properties.getProperty(key);
		if (key.equals("SERVER_URL")) log.info("URL SERVEUR = "+val);
		return val;
	}

	public static Object loadObject(String key) throws IOException {		
		if (properties == null) {
			String props2Load = dev_propertiesFileName;
			java.util.Properties chargees = new java.util.Properties();
		    InputStream in = null;
			try {
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(props2Load);
				if (in == null) {
					props2Load = propertiesFileName;
					in = Thread.currentThread().getContextClassLoader().getResourceAsStream(props2Load);
				}
				log.info("Chargement du fichier "+props2Load);
				chargees.load(in);
				in.close();
				properties = chargees;
			}
			catch (IOException e) {
				throw new IOException("Impossible de charger le fichier [" +props2Load + "]", e);
			}
		}

		return properties.getProperty(key);
		
	}

	
	public static boolean isTLS() throws IOException {
		if (isTLS == null) {
			isTLS = load("SERVER_URL").startsWith("https");
		}
		return isTLS;
	}

	public static boolean useCPS() throws IOException {
		if (useCPS == null) {
			// Compared ignoring case, so cps or Cps also selects the card.
			useCPS = load("CERTIFICATE_TYPE").equalsIgnoreCase("CPS");
		}
		return useCPS;
	}

	public java.util.Properties getProperties() {
		return properties;
	}
	
	public static void setHandlerVIHF(VIHFClientHandler vIHFClientHandler) {
		svIHFClientHandler = vIHFClientHandler;
	}
	public static VIHFClientHandler getHandlerVIHF() {
		return svIHFClientHandler;
	}
	public static void setPKCS11(Pkcs11Impl pkcs11) {
		PKCS11 = pkcs11;
	}
	public static Pkcs11Impl getPKCS11() {
		return PKCS11;
	}
	public static void setSlot(long slot) {
		currentSlot = slot;
		
	}
	public static long getSlot() {
		return currentSlot;
	}

	public static void setProperties(String key, String value) {
		// Works only after a load has filled the cache; the value is seen by later load calls, but
		// not by isTLS or useCPS once they have cached.
		properties.put(key, value);
	}
	
	public static void setProperties(String key, Object value) {
		properties.put(key, value);
	}

	public static InfoCertLogin getInfoCertLogin() {
		return infoCertLogin;
	}

	public static void setInfoCertLogin(InfoCertLogin infoCertLogin) {
		Properties.infoCertLogin = infoCertLogin;
	}

	public static Beneficiaire getBeneficiaire() {
		return beneficiaire;
	}

	public static void setBeneficiaire(Beneficiaire beneficiaire) {
		Properties.beneficiaire = beneficiaire;
	}
}
