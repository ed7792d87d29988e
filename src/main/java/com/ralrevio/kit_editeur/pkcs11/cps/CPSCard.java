/*
 * Opens a PKCS#11 smart card through the JDK's SunPKCS11 provider and picks out its signature and
 * client-authentication keys by extended key usage. init writes a provider configuration for the
 * given module and slot to a temporary file, installs or reuses a provider named SunPKCS11-CPS,
 * opens the PKCS11 keystore with the card password, then scans every alias. The getters only
 * return what init stored, and sign uses the stored signature key. The installed provider and the
 * text it was built from are JVM-wide, shared by every instance.
 */
package com.ralrevio.kit_editeur.pkcs11.cps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import sun.security.pkcs11.SunPKCS11;

public class CPSCard {

    private X509Certificate cert;
    /**
     * Alias of the certificate chosen for signing; when several aliases carry the usage, the one
     * enumerated last wins.
     */
    String aliasSignature = null;

    private X509Certificate signatureCertificate;
    private Certificate[] signatureCertificationChain;
    private PrivateKey signaturePrivateKey;

    String aliasAuthent = null;
    private X509Certificate[] authentificationCertificateChain;
    private PrivateKey authentificationPrivateKey;

    private String module;
    /**
     * Presented both as the keystore PIN and as the password for each private key.
     */
    private char[] cardPassword;

    private KeyStore keystore;
    /**
     * Configuration text the installed SunPKCS11-CPS provider was built from; init compares it
     * with the new text to decide whether that provider can be reused.
     */
    private static String cfgFournisseur = null;

    public CPSCard(String module, char[] cardPassword) {
        this.module = module;
        this.cardPassword = cardPassword;
    }

    synchronized public void init(long slot, boolean initAuthentificationCertificate) {

        // The name CPS yields the provider name SunPKCS11-CPS looked up below, and slotListIndex
        // picks the slot by its position in the module's slot list, so 0 means the first slot.
        final String cfg =  "name = CPS\n" +
                "library = " + this.module + "\n" +
                "slotListIndex = " + slot + "\n" +
                "attributes = compatibility\n" +
                "disabledMechanisms = { CKM_SHA224_RSA_PKCS CKM_SHA256_RSA_PKCS CKM_SHA384_RSA_PKCS CKM_SHA512_RSA_PKCS }";

        try {
            // configure is given a file path here, hence the temporary file; deleteOnExit removes
            // it only when the JVM exits.
            File tmp = File.createTempFile("pkcs11-", ".cfg");
            tmp.deleteOnExit();

            try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                w.write(cfg);
            }
  
            java.security.Provider sunPKCS11Provider = java.security.Security.getProvider("SunPKCS11-CPS");

            // un fournisseur configure pour un autre module ou un autre slot est remplace
            if (sunPKCS11Provider != null && !cfg.equals(cfgFournisseur)) {
               // Example: a first init on slot 0 and a second on slot 1 produce different text, so
               // the old provider is removed and a new one configured; an identical call reuses
               // the installed provider.
               java.security.Security.removeProvider(sunPKCS11Provider.getName());
               sunPKCS11Provider = null;
            }

            if (sunPKCS11Provider == null) {
               // The registered SunPKCS11 provider is an unconfigured template; configure returns
               // a new provider instance set up from the file, which must then be added to be
               // found by name.
               sunPKCS11Provider = java.security.Security.getProvider("SunPKCS11").configure(tmp.getAbsolutePath());
               if (sunPKCS11Provider == null) throw new IllegalStateException("SunPKCS11 returned null (cfg/lib?)");
               java.security.Security.addProvider(sunPKCS11Provider);
               cfgFournisseur = cfg;
            }

            System.out.println("charge PK 4");

            // Binding the keystore to this provider instance lets callers reach it later through
            // getKeyStore().getProvider(), as the logout in Pkcs11Impl does.
            keystore = KeyStore.getInstance("PKCS11", sunPKCS11Provider);
            keystore.load(null, cardPassword==null? null: this.cardPassword);

            if (keystore==null) return;

            if (keystore != null) {

                Enumeration<String> aliases = keystore.aliases();

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();                    

                    // Each alias is tested against both usages independently, so a certificate
                    // carrying both OIDs fills the signature and authentication fields alike.
                    cert = (X509Certificate) keystore.getCertificate(alias);
                    // usage etendu : protection e-mail (signature)
                    String oidSignature = "1.3.6.1.5.5.7.3.4";    
                    // getExtendedKeyUsage returns the OIDs as strings, or null when the
                    // certificate has no such extension, in which case the certificate is skipped.
                    if (cert.getExtendedKeyUsage() != null && cert.getExtendedKeyUsage().contains(oidSignature)) {
                        this.aliasSignature = alias;
                        this.signaturePrivateKey = (PrivateKey) keystore.getKey(alias, this.cardPassword);
                        this.signatureCertificate = cert;
                        this.signatureCertificationChain = keystore.getCertificateChain(alias);
                        if (signaturePrivateKey == null || signatureCertificate == null) {
                        }
                    }

                    // usage etendu : authentification client
                    String oidAuthent = "1.3.6.1.5.5.7.3.2";
                    if (cert.getExtendedKeyUsage() != null && cert.getExtendedKeyUsage().contains(oidAuthent)) {
                        this.aliasAuthent = alias;
                        this.authentificationPrivateKey = (PrivateKey) keystore.getKey(alias, this.cardPassword);
                        this.authentificationCertificateChain =  (X509Certificate[])keystore.getCertificateChain(alias);
                        if (authentificationPrivateKey == null) {
                        }
                    }
                }
                System.out.println("charge PK 5");
            }

        } catch (Exception e) {
            // Every failure in init, checked or not, reaches the caller as this RuntimeException
            // with the cause attached.
            throw new RuntimeException("An exception occured while initializing CPSCard 2 ", e);
        }

    }

    /**
     * The getters hand out the fields set by init, so each is null before init or when no
     * certificate with that usage was found.
     */
    public X509Certificate getSignatureCertificate() {
        return signatureCertificate;
    }

    public Certificate[] getSignatureCertificationChain() {
        return signatureCertificationChain;
    }

    public PrivateKey getSignaturePrivateKey() {
        return signaturePrivateKey;
    }

    public X509Certificate[] getAuthentificationCertificateChain() {
        return authentificationCertificateChain;
    }

    public PrivateKey getAuthentificationPrivateKey() {
        return authentificationPrivateKey;
    }

    public KeyStore getKeyStore() {
        return keystore;
    }

    /**
     * The key is a handle on the card, so the JCA picks at initSign a provider able to use it and
     * the RSA operation runs on the card; the digest is SHA-1.
     */
    public byte[] sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(getSignaturePrivateKey());
        signature.update(data);

        return signature.sign();
    }

}
