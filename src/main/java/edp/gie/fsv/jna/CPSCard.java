package edp.gie.fsv.jna;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.json.simple.JSONObject;

import sun.security.pkcs11.SunPKCS11;

/**
 * Cette librairie sert a interagir avec les cartes a puces via Java en utilisant
 * SunPKCS11
 *
 *
 */
public class CPSCard {

    String aliasSignature = null;
    String aliasAuthent = null;
    private Certificate[] signatureCertificationChain;
    private X509Certificate[] authentificationCertificateChain;
    private KeyStore keystore;
    /**
     * The provider and its slot are static, so every CPSCard instance shares them; a slot of -1
     * means no provider has been built yet.
     */
    private static Provider securityProvider = null;
    private List<X509Certificate> listeCerificat = new ArrayList<X509Certificate>();
    private JSONObject objConfigServeurJava;
    private static long slotSecurityProvider = -1;//NOSONAR

    private X509Certificate signatureCertificate;
    private X509Certificate authentificationCertificate;
    private PrivateKey signaturePrivateKey;
    private PrivateKey authentificationPrivateKey;

    /**
     * Construit la carte a partir de la configuration JSON du serveur.
     *
     * @param objConfigServeurJava
     */
    public CPSCard(JSONObject objConfigServeurJava) {
        this.objConfigServeurJava = objConfigServeurJava;
    }


    public static void removeSlotSecurityProvide() {
    	if (securityProvider != null) Security.removeProvider(securityProvider.getName());
    	slotSecurityProvider = -1;
	}

    /**
     * Init du PKCS11
     * @param slot
     * @param pinCode
     * @param initAuthentificationCertificate
     */
    public synchronized void init(long slot, String pinCode, boolean initAuthentificationCertificate) {

        // The PIN must be four characters, each accepted by Character.isDigit.
        if ( pinCode == null  || pinCode.length() != 4 || !pinCode.chars().allMatch(Character::isDigit)) {
            throw new RuntimeException("Code Pin invalide");
        }

        char[] cardPassword = pinCode.toCharArray();

        // Switching to another slot removes the installed provider. The same slot reuses it.
        if ( slotSecurityProvider != -1 && slotSecurityProvider != slot ) {
            Security.removeProvider(securityProvider.getName());
            slotSecurityProvider = -1;//NOSONAR
            securityProvider = null;
        }  
        
        if ( slotSecurityProvider == -1 ) {
            String providerName = String.valueOf(objConfigServeurJava.getOrDefault("provider", "SunPKCS11-CPS"));

            // 1) Construire le contenu exact de configuration (sans BOM/CRLF parasites)
            String extraCfg = String.valueOf(objConfigServeurJava.getOrDefault("cardConfig", ""));
            // The library entry is cast to String, so a value of another type throws
            // ClassCastException.
            String library  = (String) objConfigServeurJava.get("library");

            StringBuilder cfg = new StringBuilder();

            // name : si déjà présent dans extraCfg, ne pas le réécrire
            if (!hasDirective(extraCfg, "name")) {
                cfg.append("name = ").append(providerName).append('\n');
            }
            // library : si absent dans extraCfg, ajoute celle de la config
            if (library != null && !hasDirective(extraCfg, "library")) {
                cfg.append("library = ").append(library).append('\n');
            }
            // slot/compatibility + extras
            cfg.append("slot = ").append(slot).append('\n');
            cfg.append("attributes = compatibility").append('\n');
            if (!extraCfg.isEmpty()) {
                cfg.append(extraCfg).append('\n');
            }

            try {
                // 2) Écrire en UTF-8 sans BOM et charger via chemin fichier absolu
                String cfgPath = writeTmpCfg(cfg.toString());

                Provider p;

                // From Java 9 on, SunPKCS11 has no public constructor. configure is called by
                // reflection on the registered base provider, and it returns a new configured
                // provider.
                if (javaMajor() >= 9) {
                    Provider base = Security.getProvider("SunPKCS11");
                    if (base == null) {
                        throw new IllegalStateException("SunPKCS11 indisponible (ajoute --add-modules jdk.crypto.cryptoki)");
                    }
                    Method m = base.getClass().getMethod("configure", String.class);
                    // IMPORTANT : passer le CHEMIN du fichier
                    p = (Provider) m.invoke(base, cfgPath);
                    Security.addProvider(p);
                } else {
                    // Chemin de fichier
                    p = SunPKCS11.class.getConstructor(String.class).newInstance(cfgPath);
                    Security.addProvider(p);
                }
                securityProvider = p;
                slotSecurityProvider = slot;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("An exception occured while initializing CPSCard 1", e);//NOSONAR
            }
        }

        try {
            String typeKeyStore = "PKCS11";
            typeKeyStore = String.valueOf(objConfigServeurJava.getOrDefault("typeKeyStore", typeKeyStore));

            keystore = KeyStore.getInstance(typeKeyStore, securityProvider);

            // A PKCS11 keystore takes no stream; the PIN is used to log in to the token.
            keystore.load(null, cardPassword);

            // The list and the signature and authentication fields are reset; this card's
            // certificates fill them again.
            listeCerificat.clear();
            aliasSignature = null;
            aliasAuthent = null;
            signaturePrivateKey = null;
            authentificationPrivateKey = null;
            setSignatureCertificate(null);
            setAuthentificationCertificate(null);
            signatureCertificationChain = null;
            authentificationCertificateChain = null;
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Every entry is assumed to be an X509Certificate; any other type throws
                // ClassCastException.
                X509Certificate c = (X509Certificate) keystore.getCertificate(alias);
                listeCerificat.add(c);

                List<String> eku = null;
                try {
                    eku = c.getExtendedKeyUsage(); // peut être null
                } catch (Exception ignore) { }

                // Certificates without extended key usage are listed but never chosen for
                // signature or authentication.
                if (eku == null) continue;

                // When several certificates match, the last alias enumerated wins. A single
                // certificate with both usages fills both roles.
                if (eku.contains("1.3.6.1.5.5.7.3.4")) { // email protection (CPS signature)
                    aliasSignature = alias;
                    signaturePrivateKey = (PrivateKey) keystore.getKey(aliasSignature, cardPassword);
                    setSignatureCertificate(c);
                    signatureCertificationChain = keystore.getCertificateChain(aliasSignature);
                }

                if (eku.contains("1.3.6.1.5.5.7.3.2")) { // client auth
                    aliasAuthent = alias;
                    authentificationPrivateKey = (PrivateKey) keystore.getKey(aliasAuthent, cardPassword);
                    setAuthentificationCertificate(c);
                    Certificate[] chain = keystore.getCertificateChain(aliasAuthent);
                    // The chain is copied into an X509Certificate[]; a non-X509 element throws
                    // ArrayStoreException.
                    authentificationCertificateChain =
                        (chain != null) ? Arrays.copyOf(chain, chain.length, X509Certificate[].class) : null;
                }
            }
        } catch (Exception e1) {
            // Resetting the slot makes the next init build the provider again.
            removeSlotSecurityProvide();
            throw new RuntimeException("An exception occured while initializing CPSCard 2",  e1);//NOSONAR
        }
    }

    /**
     * Methode permettant de recuperer la liste des certicats present dans le
     * lecteur.
     *
     * @return
     */
    public List<X509Certificate> getlisteCerificat() {
        return listeCerificat;
    }

    /**
     * Ne fait rien.
     */
    public void close() {
    }

    public void setSignatureCertificate(X509Certificate signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    /**
     * Renvoi le certicat de signature
     *
     * @return X509Certificate
     */
    public X509Certificate getSignatureCertificate() {
        return signatureCertificate;
    }

    /**
     * Renvoi la chaine de certification de signature
     *
     * @return Certificate[]
     */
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
     * Permet de signer un tableau de byte[] Services basiques JCA.
     *
     * @param data
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public byte[] sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        //TODO voir si l'opération marche sans erreur.
        Signature signature = Signature.getInstance(objConfigServeurJava.get("typeChiffrement").toString());
        // Requires init to have found a signature certificate; otherwise the key is null. The
        // algorithm name comes from "typeChiffrement".
        signature.initSign(getSignaturePrivateKey());
        signature.update(data);
        return signature.sign();
    }

    public X509Certificate getAuthentificationCertificate() {
        return authentificationCertificate;
    }

    public void setAuthentificationCertificate(X509Certificate authentificationCertificate) {
        this.authentificationCertificate = authentificationCertificate;
    }
    
    private static int javaMajor() {
        String v = System.getProperty("java.version", "1.8");
        try {
            String[] p = v.split("[._-]");
            int maj = Integer.parseInt(p[0]);
            // "1.8.0_292" gives 8 and "17.0.2" gives 17; an unparsable version falls back to 8.
            return (maj == 1 && p.length > 1) ? Integer.parseInt(p[1]) : maj;
        } catch (Exception ignored) {
            return 8;
        }
    }

    // Écrit au format UTF-8 sans BOM, et renvoie le chemin
    private static String writeTmpCfg(String cfg) throws IOException {
        // A new file is created each time a provider is built, and it is deleted only when the JVM
        // exits.
        File tmp = File.createTempFile("pkcs11-", ".cfg");
        tmp.deleteOnExit();
        // UTF-8 is set explicitly so that library paths with non-ASCII characters are written
        // unchanged.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(cfg);
        }
        return tmp.getAbsolutePath();
    }

    // Vérifie si une directive commence par "clé =" (tolère espaces)
    private static boolean hasDirective(String cfg, String key) {
        for (String line : cfg.split("\\R")) {
            String s = line.trim();
            // This is a prefix match: "nameX = 1" also counts as "name". A line starting with "#"
            // never matches.
            if (s.startsWith(key) && s.contains("=")) return true;
        }
        return false;
    }
    
}
