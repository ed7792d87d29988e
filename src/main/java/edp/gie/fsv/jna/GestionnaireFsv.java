/*
 * Bridges a web page or server and local card services: native FSV functions run through FsvJnaSv
 * objects kept in apiJnaSSv, CPS cards through Cps3Pkcs11 over PKCS#11, and PC/SC readers through
 * a shared TerminalSurveillance. Most entry methods raise the static traitementEncours flag, do
 * the card or native work, Base64-encode a JSON object into the FsvJnaSv output string and post it
 * with sendToUrl, whose reply fills the shared result buffer they return. sendFileToUrl carries
 * reader events, configuration and file uploads. PCSC_LireSlot loads objConfigServeurJava via
 * envParamClient before the CPS and DMP methods rely on it; notifyRetour releases threads blocked
 * in waitUniqueId after each post.
 */
package edp.gie.fsv.jna;

import com.ralrevio.kit_editeur.util.SSLKeyManagers;
import com.encodage.Base64;
import com.sun.jna.Platform;

import edp.fsv.FsvSV;
import edp.fsv.scan.Numerise;
import edp.gie.fsv.BaseFsvApi;
import edp.gie.fsv.client.TerminalInfo;
import edp.gie.fsv.client.TerminalSurveillance;
import edp.gie.fsv.client.TerminalSurveillanceImpl;
import edp.socket.FsvServeur;
import edp.socket.MessageHttp;

import fr.welsarel.assertion.AssertionFactory;
import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.assertion.cps.Cps3Pkcs11;
import fr.welsarel.assertion.cps.CpsInfo;
import fr.welsarel.assertion.util.Conversion;
import fr.welsarel.assertion.vitale.CVSerialNumberPCSC;
import fr.welsarel.assertion.vitale.VitaleAssertionBuilder;
import fr.welsarel.assertion.vitale.VitaleInfo;
import fr.welsarel.mica.jnamica.FabriqueAccesMica;
import fr.welsarel.mica.jnamica.IMica;
import fr.welsarel.mica.jnamica.output.ByteArray;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mvc.dyn.DynBoot;
import mvc.system.ByteArrayOutputStreamCustom;
import mvc.system.StringBuilderCustom;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Gestionnaire des services FSV
 */
public class GestionnaireFsv implements BaseFsvApi, TerminalSurveillanceImpl {

	/**
	 * Tag and attribute names that callFsvClientWeb looks for in an XML reply: each "traitement"
	 * element under the root names one function, its "option" children fill propTraitement, and
	 * for an option of type "hex" the "data" grandchildren carry the hex text.
	 */
	public final static String API_DEMANDE_TRAITEMENT = "traitement";
	public final static String API_TRAITEMENT_TAG = "option";
	public final static String API_TRAITEMENT_DATA = "data";
	public final static String API_HEX_CONVERT = "hex";
	public static final String HOME_DIR_FSV = "C:/fsvgieGlobal/sesam";
	/**
	 * Key looked up in the JSON reply to the "initClient" post made by the URL constructor.
	 */
	public static final String VERSION_CDC_CLIENT = "versionCdc";

	public static String motDePasse = null;
	/**
	 * When true, the console traces spread through the class are printed; it starts false.
	 */
	private static boolean debug = false;
	/**
	 * Values passed as flgLireConfig; the applet constructor and InitializeApi(boolean) pass
	 * SERVEUR as the default.
	 */
	public static final boolean SERVEUR = true;
	protected static final boolean CLIENT = false;

	/**
	 * La clé de la HashMap de stockage de l'identifiant de la carte.
	 */
	public static final String SLOT_ID = "PKCS11slotId";
	/** La clé de la HashMap de stockage de la chaine de description de la carte. */
	public static final String SLOT_DESCRIPTION = "PKCS11slotDescr";
	/** La clé de la HashMap de stockage du certificat de la carte. */
	public static final String SLOT_CERTIFICAT = "PKCS11X509CertificateEnc";
	/** La clé de la HashMap de stockage de la clé privée de la carte. */
	public static final String SLOT_INFO_CPS = "PKCS11X509InfoCPS";
	/** Donnée récupérée sur la page dynamique du certificat */
	public static final String URL_DMP_APPEL_FINAL_HOST = "url_dmp_final_host";
	/**
	 * These three keys carry the host, path and protocol of the DMP URL in the JSON that
	 * checkServerTrusted posts along with the server chain.
	 */
	public static final String URL_DMP_APPEL_FINAL_PATH = "url_dmp_final_path";
	public static final String URL_DMP_APPEL_FINAL_SECU = "url_dmp_final_secu";

	/**
	 * Keys of the PCSC_Dmp result JSON: the compressed response goes under "DmpSoapOut", written
	 * as a literal equal to MESSAGE_DMP_OUT, and an HTTP error body under MESSAGE_DMP_SOAP_ERROR.
	 */
	public static final String MESSAGE_DMP_IN = "DmpSoapIn";
	public static final String MESSAGE_DMP_OUT = "DmpSoapOut";
	public static final String MESSAGE_DMP_SOAP_ERROR = "DmpSoapError";

	/**
	 * Cookie de session
	 */
	public static final String NOM_COOOKIE_JAVA = "JSESSIONID";

	/**
	 * Liste de fichiers transférés sur le serveur (utilisée dans FsvServeur). La clé
	 * est le nom du fichier.
	 */
	public final Map<String, File> fichierCharge = new HashMap<String, File>();
	/**
	 * Given a value only by the applet constructor; setUrl and the path constructor set it to
	 * null. While it is null, sendToUrl answers locally from the FsvJnaSv output unless socket or
	 * distant mode is on, and getFromUrl returns null unless distant mode is on.
	 */
	private edp.fsv.FsvSV baseApplet;
	/**
	 * useSocket adds "socket=true" to sendToUrl posts; useSocket and useDistant each disable the
	 * local short-cut in sendToUrl; useDistant also makes getFromUrl send the session cookie.
	 * modeLocal adds "local=true" to both kinds of post.
	 */
	private boolean useSocket = false;
	private boolean useDistant = false;
	private boolean modeLocal = false;
	/**
	 * Endpoint page appended to urlBase by sendToUrl, and the default page of the short
	 * sendFileToUrl overloads; replaced by setJavaProcess.
	 */
	private String urlServeurCall = "FsvServeurCall";
	/**
	 * Single reply buffer shared by every post: sendFileToUrl and sendToUrl clear it before
	 * writing, so a caller that needs one reply across a second post must copy it first, as
	 * PCSC_Dmp does with the SOAP request.
	 */
	private FluxFsvRetour result = new FluxFsvRetour();
	/**
	 * HTTP status of the last post, readable through getResponseCode; a non-200 status still
	 * leaves the sending method returning true.
	 */
	private int responseCode = 0;
	/**
	 * Shared XML parser factory; the static builder below is created from it lazily in getFromUrl
	 * with external entity features turned off.
	 */
	private static DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
	private static DocumentBuilder builder;
	/**
	 * Options of the "traitement" element being dispatched by callFsvClientWeb, keyed by option
	 * name; values are Strings, or byte arrays for hex options. Cleared at each element.
	 */
	private final Map<String, Object> propTraitement = new HashMap<String, Object>();
	/**
	 * Indique que les certificats ont été chargé et récupérés avec le slot
	 */
	private boolean okLoadCertif = false;
	/** récupere le systeme d'exploitation */
	private static String osName = "";

	/**
	 * Native API wrappers keyed by engine name; chargeReferentiel stores its FsvJnaSv under
	 * baseApi, the key every lookup in this class uses.
	 */
	private Map<String, FsvJnaSv> apiJnaSSv = new HashMap<String, FsvJnaSv>();
	private String baseApi = "APIINT";

	/**
	 * url du serveur
	 */
	private URL urlBase;

	/**
	 * Scanner helper created on first use by initScor.
	 */
	private Numerise clNumerise;
	/**
	 * Response headers of the last sendFileToUrl that got HTTP 200; set to null at the start of
	 * each such post.
	 */
	private Map<String, List<String>> propertiesUrlreturn = null;
	/**
	 * Session id sent as the JSESSIONID cookie when non-empty.
	 */
	private String cookieApi = null;

	/**
	 * One surveillance shared by all instances, built by the first getInstanceTermSurvScan; null
	 * until then, which is why callers test it with instanceof.
	 */
	private static TerminalSurveillance terminalSurveillance = null;
	/**
	 * Slot polling threads started by ajouteEcouteur; SYS_RelanceApi interrupts and forgets them
	 * before the slots are read again.
	 */
	private List<Thread> listeGeneralThread = new ArrayList<Thread>();
	/**
	 * Cleared at each PCSC_LireSlot and whenever PCSC_Dmp ends with a non-zero code or a handshake
	 * or generic failure.
	 */
	private final Map<Integer, JSONObject> listeJSonConfigurationListe = new HashMap<Integer, JSONObject>();

	/**
	 * Slot cache shared by stateChange, the polling threads, stopThread and the PCSC methods;
	 * entries are CpsInfo objects found by slot or terminal description, and the polling threads
	 * treat cached certificates as the sign of a connected slot.
	 */
	private static final CacheLecteurClient cacheLecteur = new CacheLecteurClient();

	/**
	 * Per base URL, true once every file of the local update list in PCSC_LireSlot was written;
	 * while true that update is skipped. A failure leaves it unset, so the next call tries again.
	 */
	private Map<String, Boolean> majPoste = new HashMap<String, Boolean>();

	/**
	 * Paramètre passé par la page
	 */
	private static Object baseParam = null;

	/**
	 * Strings of the "listePSS" array from the server configuration, null when the key is absent,
	 * not an array or empty; handed to AssertionFactory.getListVitale.
	 */
	private String[] listePss = null;
	/**
	 * Last Vitale serial found by lectureApcvPossible; reset at the start of each of its calls and
	 * appended by stateChange to the "autreconnect" post.
	 */
	private String numSerieCV;

	/**
	 * Set by envParamClient when the MICA module file exists: on Linux its presence is enough,
	 * elsewhere the module must also load. PCSC_GetAssertionCps needs it or at least one surveyed
	 * PC/SC terminal.
	 */
	private static boolean okMicaTlsi = false;
	/**
	 * Static busy flag: while true, stateChange ignores events and the polling threads skip their
	 * checks. Entry methods set it around their work.
	 */
	private static Boolean traitementEncours = false;
	/**
	 * Set by controlePSS; the polling threads check slots only while it is true.
	 */
	static boolean okControlePss = true;

	public String getMoteurBaseApi() {
		return baseApi;
	}

	/** AID de l'application carte Vitale (APCV) */
	public static byte[] aidApCV = {(byte) 0xD2, (byte) 0x50, 0x00, 0x00, 0x02,
			0x41, 0x50, 0x43, 0x56};

	/**
	 * Server configuration parsed in envParamClient, static so every instance shares it; read here
	 * for "instanceTls", "listeHostSNI", "cheminMica", "moduleMica" and "listePSS", and passed to
	 * Cps3Pkcs11, AssertionFactory, VitaleAssertionBuilder and CustomSSLSocketFactory.
	 */
	private static JSONObject objConfigServeurJava = null;
	/**
	 * MICA handle loaded once by envParamClient on non-Linux systems and reset to null after a
	 * failed probe; the Vitale paths call FabriqueAccesMica.initMica before use when it is loaded.
	 */
	private static IMica iMica = null;

	/**
	 * Asks Cps3Pkcs11 for its instance with the current server configuration on each call; callers
	 * then synchronize on that instance so PKCS#11 work from entry methods, stateChange and
	 * polling threads does not interleave.
	 */
	public Cps3Pkcs11 chargeCps3Pkcs11() throws IOException, ParseException {
		return Cps3Pkcs11.getInstance(objConfigServeurJava);
	}

	/**
	 * @throws ParseException
	 */
	@SuppressWarnings({"unchecked", "resource"})
	public void envParamClient(String uniqueId) throws ParseException {

		// Sends the client's Java properties and environment variables to dmp.jsp as
		// "JavaConfJson", keeps the JSON reply as objConfigServeurJava, probes the MICA module it
		// names, and posts the probe outcome back as "JavaConfRetour". Both payloads are the JSON
		// text, Base64-encoded then URL-encoded into the confPoste field.
		JSONObject obj = new JSONObject();
		JSONObject objEnv = new JSONObject();
		JSONObject objProp = new JSONObject();

		// 1. Récupération des propriétés Java
		Properties prop = System.getProperties();
		// Properties can hold non-String keys or values; those entries are left out so the JSON
		// only carries text pairs.
		for (Object name : prop.keySet()) {
			if (name instanceof String
					&& prop.getProperty((String) name) instanceof String) {
				objProp.put(name, prop.getProperty((String) name));
			}
		}

		// 1,2 ajout dans le JSon
		obj.put("envProp", objProp);

		// 2. Récupération des variables d'environnement du système
		Map<String, String> env = System.getenv();
		// getenv is read again per name; the instanceof test drops a variable that vanished
		// between the two reads.
		for (String name : env.keySet()) {
			if (System.getenv(name) instanceof String) {
				objEnv.put(name, System.getenv(name));
			}
		}

		// 2,2 ajout dans le JSON
		obj.put("envClient", objEnv);

		// 3. Transmission des paramètres et récupération du retour qui contient
		// la configuration
		if (sendFileToUrl(uniqueId, "InfoLecteur", "JavaConfJson", "creeVIHF",
				"confPoste="
						+ URLEncoder.encode(MimeEncode(obj.toJSONString().getBytes())),
				"dmp.jsp")) {
			// result holds the reply of the post just made; text that is not JSON makes parse
			// throw ParseException out of this method before the configuration is replaced, and a
			// JSON array would fail the cast.
			JSONParser parser = new JSONParser();
			objConfigServeurJava = (JSONObject) parser.parse(result.toString());
			// The static socket factory state is seeded from the new configuration before any DMP
			// socket factory is built.
			CustomSSLSocketFactory.initStatic(objConfigServeurJava);

			// 4. Controle du retour
			if (objConfigServeurJava.containsKey("listePSS")) {
				// Example: "listePSS": ["A", 12] gives listePss {"A", "12"} via toString; an empty
				// array, a non-array value or a missing key all leave listePss null.
				Object objCtrl = objConfigServeurJava.get("listePSS");
				if (objCtrl instanceof JSONArray) {
					JSONArray jListe = (JSONArray) objCtrl;
					if (jListe.size() != 0) {
						listePss = new String[jListe.size()];
						for (int index = 0; index < jListe.size(); index++) {
							listePss[index] = jListe.get(index).toString();
						}
					} else {
						listePss = null;
					}
				} else {
					listePss = null;
				}
			} else {
				listePss = null;

			}

			// 4.1 récupération d'information approprié
			if (debug) {
				System.out.println("\n\n\n\nDIAG MICA ");
			}
			if (objConfigServeurJava.containsKey("cheminMica")
					&& objConfigServeurJava.containsKey("moduleMica")) {
				// The path is the plain concatenation of "cheminMica" and "moduleMica", so the
				// directory value must end with a separator: "dir/" and "mod" give "dir/mod".
				String cheminMica =
						objConfigServeurJava.get("cheminMica").toString() + objConfigServeurJava.get("moduleMica").toString();
				if (debug) {
					System.out.println("\n\n\n\nDIAG MICA " + cheminMica);
				}

				File ficMica = new File(cheminMica);
				if (ficMica.isFile()) {

					// On Linux only the file's presence is checked; no load or version probe is
					// done there.
					if (Platform.getOSType() == Platform.LINUX) {
						okMicaTlsi = true;
					} else {
						try {
							// The module is loaded once and then reused; a failure below resets it
							// to null so the next call loads it again.
							if (iMica == null) {
								iMica = VitaleAssertionBuilder.getInstanceMica(objConfigServeurJava);
							}

							if (iMica instanceof IMica) {
								obj.put("micaOs", Platform.getOSType()); // 0 mac - 1 linux - 2 windows

								switch (Platform.getOSType()) {
									case Platform.MAC:
									case Platform.WINDOWS: {
										// The version is read into a 21-byte buffer on macOS and
										// Windows only, and reported as "micaVersion" when the
										// call returns 0.
										ByteArray numVersion = new ByteArray(21);

										short ret = iMica.MICA_LireVersion(numVersion);
										// 0 : MICA_OK
										if (ret == 0) {
											obj.put("micaVersion", Conversion.BufToString(numVersion,
													numVersion.getSize()));
										}
										break;
									}
									default:
										break;
								}

								// MICA is released right after the probe; later Vitale work
								// reinitializes it through FabriqueAccesMica.initMica.
								obj.put("micaInstall", "ok");
								iMica.MICA_Terminer();
								okMicaTlsi = true;
							} else {

								if (debug) {
									System.out.println("\t\tMICA NON CHARGE  NON CONNU "
											+ objConfigServeurJava.get("cheminMica").toString());
								}
							}
						} catch (Exception e) {
							// Any failure while loading or probing drops the handle and leaves
							// okMicaTlsi unchanged, so micaOk reflects the earlier state.
							try {
								if (iMica instanceof IMica) {
									e.printStackTrace();
									iMica = null;
								}
							} catch (Exception e1) {
								iMica = null;
								e1.printStackTrace();
							}

							// Bien paramètrer mais incapable de contacter
							e.printStackTrace();
						}
					}
				}
			} else {
				if (debug) {
					System.out.println(
							"\t\tobjConfigServeurJava.containsKey(\"cheminMica\") && objConfigServeurJava.containsKey(\"moduleMica\")  NON CONNU");
				}

			}

			// Retour à la page pour controle
			obj.remove("envProp");
			// The two environment maps are removed so the second post carries only the MICA fields
			// gathered (micaOs, micaVersion, micaInstall) plus micaOk, which is "1" or "0".
			obj.remove("envClient");
			obj.put("micaOk", (okMicaTlsi) ? "1" : "0");
			if (debug) {
				System.out.println("\n\n\n\nDIAG MICA " + okMicaTlsi);
			}
			// 4.2 retour à la page
			sendFileToUrl(uniqueId, "InfoLecteur", "JavaConfRetour", "creeVIHF",
					"confPoste=" + URLEncoder
							.encode(MimeEncode(obj.toJSONString().getBytes())),
					"dmp.jsp");
		}

	}

	public String SYS_RelanceApi(String uniqueId) {
		// Clearing initPss makes the following PCSC_LireSlot redo envParamClient, clear the slot
		// cache, rescan terminals and start new polling threads; the method returns "" when no
		// FsvJnaSv is loaded.
		initPss = false;
		FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			// les fils d'écoute des slots repartent avec la relecture des slots
			for (Thread listenerThread : listeGeneralThread) {
				listenerThread.interrupt();
			}
			listeGeneralThread.clear();
			apiUse.SYS_RelanceApi();
			// The native configuration is reread before the slots, and the slot listing reply is
			// what this method returns.
			SSV_LireConfig(uniqueId);
			return PCSC_LireSlot(uniqueId, true);
		}
		return "";
	}

	/**
	 * On vient de detecter un changement d'état sur un lecteur.
	 *
	 * @param terminalInfo
	 * @param etatCarte
	 */
	@Override
	public void stateChange(String uniqueId, TerminalInfo terminalInfo, boolean etatCarte) {
		// Events that arrive while the busy flag is set are dropped, not queued; everything below
		// swallows its exceptions so the surveillance thread keeps running.
		if (!isTraitementEncours()) {
			try {
				if (debug) {
					System.out.println("\t\tstateChange\t" + terminalInfo.getName() + "\t" + ((etatCarte) ? "OUI" : "NON") + "\t"
							+ new Date().toLocaleString());
				}
				@SuppressWarnings("unchecked")
				// On recherche les slots liés à cette description de slot
				CpsInfo cpsCacheLecteur = cacheLecteur.getListeSlot().get(terminalInfo.getName());
				// The cached CpsInfo is looked up by terminal name, so slot descriptions cached by
				// PCSC_LireSlot must equal terminal names. On removal the certificates are cleared
				// and "deconnect" posted only when the cached PKCS#11 session is no longer valid;
				// a found entry is marked absent in either case. An unknown terminal posts
				// "cacheLecteur_CP_NOK".
				if (!etatCarte) {
					if (cpsCacheLecteur instanceof CpsInfo) {
						try {
							Cps3Pkcs11 instance = chargeCps3Pkcs11();
							if (instance instanceof Cps3Pkcs11) {
								synchronized (instance) {
									if (!instance.isSessionValide(cpsCacheLecteur.getSession())) {
										// Carte retirée
										cacheLecteur.setCertificat(cpsCacheLecteur.getDescription(), null);
										this.sendFileToUrl(uniqueId, "InfoLecteur", "deconnect",
												String.valueOf(cpsCacheLecteur.getSlot()));
									}
								}
							}
						} catch (Exception e) {
						}

						// La carte a été retirée
						cpsCacheLecteur.setCartePresent(false);
					} else {
						sendFileToUrl(uniqueId, "InfoLecteur", "cacheLecteur_CP_NOK", terminalInfo.getName());
					}
				} else {
					if (cpsCacheLecteur instanceof CpsInfo) {
						try {
							Cps3Pkcs11 instance = chargeCps3Pkcs11();
							if (instance instanceof Cps3Pkcs11) {
								// On insertion the entry takes the terminal's presence, then the
								// certificates are read under the instance lock; a failed read
								// leaves listeCertificat null and sends the flow to the APCV path.
								cpsCacheLecteur.setCartePresent(terminalInfo.isCartePresente());
								synchronized (instance) {
									JSONObject jAtr = null;
									ATR atr = cpsCacheLecteur.getATR();

									try {
										Map<String, X509Certificate> listeCertificat = null;
										try {
											listeCertificat = instance.getCertificate(cpsCacheLecteur);
										} catch (Exception e) {
										}

										String param;

										// With an ATR the param is "ATR=" plus URL-encoded JSON of
										// Base64 ATR bytes, historical bytes, presence and
										// certificates; without one, the cause of the cached ATR
										// error is sent instead, or nothing when there is no
										// cause.
										if (atr instanceof ATR) {
											jAtr = new JSONObject();
											jAtr.put("ATRBase", Base64.encodeBytes(atr.getBytes()));
											jAtr.put("ATRHist", Base64.encodeBytes(atr.getHistoricalBytes()));

											// Présence de la carte
											jAtr.put("cartePresent", (cpsCacheLecteur.isCartePresent()) ? "true" : "false");

											if (listeCertificat instanceof Map) {
												jAtr.put("PKCS11X509CertificateEnc", getJsonCertificat(listeCertificat));
											}
											param = "ATR=" + URLEncoder.encode(jAtr.toJSONString(), "UTF-8");
										} else {
											// paramètre de récupération de l'exception sur l'ATR
											Exception e = cpsCacheLecteur.getErrrorAtr();
											if (e instanceof Exception) {
												Throwable cause = e.getCause();

												if (cause instanceof Throwable) {
													param = "ATRCauseErr=" + URLEncoder.encode(cause.getMessage(), "UTF-8")
															+ "&" + "&" + "ATRCauseName=" + URLEncoder
															.encode(cause.getClass().getName(), "UTF-8");
												} else {
													param = null;
												}
											} else {
												param = null;
											}
										}

										// A readable certificate list means a CPS card: "connect"
										// is posted with the slot number. Otherwise the card is
										// tried as a Vitale card through lectureApcvPossible.
										if (listeCertificat instanceof Map) {
											sendFileToUrl(uniqueId, "InfoLecteur", "connect",
													String.valueOf(cpsCacheLecteur.getSlot()), param);

										} else {

											if (!lectureApcvPossible(uniqueId,
													String.valueOf(cpsCacheLecteur.getSlot()),
													terminalInfo.getTerminal(), param)) {
												// lectureApcvPossible returned false, so nothing was
												// posted yet; a serial found on the way is appended,
												// e.g. "ATR=x" becomes "ATR=x&numSerieCV=123".
												if (numSerieCV instanceof String && numSerieCV.length() != 0) {
													param = (param == null) ? "" : param;
													param += ((param instanceof String && param.trim()
															.length() != 0) ? "&" : "")
															+ "numSerieCV=" + URLEncoder.encode(numSerieCV);
												}
												sendFileToUrl(uniqueId, "InfoLecteur", "autreconnect",
														String.valueOf(cpsCacheLecteur.getSlot()),param);

											}
											else {
												// lectureApcvPossible already posted "autreconnect";
												// this extra notify wakes a caller still waiting on
												// the id.
												notifyRetour(
														(uniqueId instanceof String && uniqueId.length() != 0) ?
																uniqueId :
																this.getUniqueId());
											}
										}
									} catch (Exception e) {

										// Mémorisation ATR

										String param;
										// Any failure inside the block retries the APCV read with
										// the ATR JSON if it was built, else with no param; here
										// notifyRetour runs when the read returns false.
										if (jAtr instanceof JSONObject) {
											param = "ATR=" + URLEncoder.encode(jAtr.toJSONString(), "UTF-8");
										} else {
											param = null;
										}
										if (!lectureApcvPossible(uniqueId, String.valueOf(cpsCacheLecteur.getSlot()),
												terminalInfo.getTerminal(), param)) {

											notifyRetour(
													(uniqueId instanceof String && uniqueId.length() != 0) ?
															uniqueId :
															this.getUniqueId());
										}
									}
								}
							}
						} catch (Exception e) {

						}
					} else {
						if (debug) {
							System.out.println("cpsCacheLecteur non trouvé :" + terminalInfo.getName());
						}
						sendFileToUrl(uniqueId, "InfoLecteur", "cacheLecteur_CP_NK", terminalInfo.getName());
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Turns a name-to-certificate map into a JSON array of {"name", "value"} objects, the value
	 * being the Base64 DER encoding; an entry whose encoding fails is dropped, so the array can be
	 * shorter than the map.
	 */
	@SuppressWarnings("unchecked")
	private JSONArray getJsonCertificat(
			Map<String, X509Certificate> listeCertificat) {
		JSONArray list = new JSONArray();

		for (Map.Entry<String, X509Certificate> entCertificat : listeCertificat
				.entrySet()) {
			try {
				JSONObject jCertificat = new JSONObject();
				jCertificat.put("name", entCertificat.getKey());
				jCertificat.put("value", StringCert(entCertificat.getValue()));
				list.add(jCertificat);
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Gestion de la lecture APCV
	 *
	 * @throws UnsupportedEncodingException
	 */
	public boolean lectureApcvPossible(String uniqueId, String numSlot, CardTerminal terminal, String paramAtr) throws UnsupportedEncodingException {

		// Looks for a Vitale serial first through PC/SC when the terminal is under surveillance,
		// then through VitaleAssertionBuilder.testPresenceVitale; only when both find nothing does
		// it select the APCV application by APDU and read a file. Returns true only when that APDU
		// path posted "autreconnect"; a found serial is left in numSerieCV for the caller and the
		// result is false.
		String param = (paramAtr instanceof String) ? paramAtr : "";
		Card card = null; // La carte
		byte[] byTab = null;// tableau de réception des octets;
		String mesCause = "";
		CardChannel channel = null;// Canal de communication
		CommandAPDU cmdAPDU = null;// Commande APDU
		ResponseAPDU answer = null;// Retour carte
		boolean modePcsc = false;

		// Gestion de la tentative de lecture d'un NFC
		TerminalSurveillance insLec = getTerminalSurveillance();
		// Names are compared after trim, so trailing spaces do not block a match.
		if (insLec instanceof TerminalSurveillance) {
			for (TerminalInfo term : insLec.getListeTerminal()) {
				if (terminal.getName().trim().equals(term.getName().trim())) {
					modePcsc = true;
					break;
				}
			}
		}

		// Reset on every call so a serial from an earlier card never carries over to this one.
		numSerieCV = null;
		if (modePcsc) {
			numSerieCV = CVSerialNumberPCSC.getNumSerieCarteVitale(terminal);
		}

		// Controle avec mica si trouvé et présent
		if (numSerieCV == null || numSerieCV.trim().length() == 0) {
			// MICA is reinitialized only when envParamClient loaded it; that probe ended with
			// MICA_Terminer.
			if (iMica instanceof IMica) {
				FabriqueAccesMica.initMica();
			}

			numSerieCV = VitaleAssertionBuilder.testPresenceVitale(terminal.getName().trim());
		}
		// The direct APDU dialog runs only when neither lookup returned a serial.
		if (numSerieCV == null || numSerieCV.trim().length() == 0) {

			try {
				if (debug) {
					System.out.println("Decoage APCV " + new Date().toLocaleString());
				}
				// "*" accepts any available protocol; beginExclusive keeps other applications off
				// the card until endExclusive in the finally block.
				card = terminal.connect("*");
				card.beginExclusive();

				channel = card.getBasicChannel();// Channel de communication

				// Sélection de l'application APCV
				cmdAPDU = new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, aidApCV);
				answer = channel.transmit(cmdAPDU);// Récupération REPONSE
				// Only SW1 0x90 after selecting the application by AID lets the read go on; any
				// other status falls through to return false.
				if (answer.getSW1() == 0x90) {
					cmdAPDU = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, 0xEF);

					answer = channel.transmit(cmdAPDU);// Récupération REPONSE

					// The next step runs on SW1 0x90 or on the full status word 0x6999.
					if (answer.getSW1() == 0x90 || answer.getSW() == 0x6999) {

						// Read loop: P1/P2 hold the offset, the last argument the expected length.
						// If the card answers 0x6C, SW2 gives the length left and one final read
						// is made. E.g. 300 bytes: read 255 at 0 (0x90), read 255 at 255 gets 0x6C
						// 0x2D, read 45 at 255 (0x90), total 300, stop. Any other status ends the
						// loop.
						int longueurLue = 0; // Longueur lue
						int longueurAlire = 0xff; // Longueur à lire
						int P1 = 0;// Adresse de départ de la lecture (octet fort)
						int P2 = 0;// Adresse de départ de la lecture (octet faible)
						boolean derniereLecture = false;

						ByteArrayOutputStream bos = new ByteArrayOutputStream(4096); // Stockage

						while (longueurAlire != 0) {
							// Nouvelle lecture
							cmdAPDU = new CommandAPDU(0x00, 0xB0, P1, P2, longueurAlire);
							answer = channel.transmit(cmdAPDU);// Récupération REPONSE
							switch (answer.getSW1()) {
								case 0x6c:
									// Longueur réécrite pour lecture complémentaire
									longueurAlire = answer.getSW2();// Longueur à lire

									// Ne plus lire
									derniereLecture = true;

									break;
								case 0x90:

									// Récupération des datas
									byTab = answer.getData();
									bos.write(byTab, 0, byTab.length);
									longueurLue += byTab.length;

									// Controle pour lecture suivante
									if (!derniereLecture) {
										// Example: after 300 bytes the next offset is P1 0x01, P2
										// 0x2C.
										P1 = (longueurLue >> 8) & 0xFF;
										P2 = longueurLue & 0xff;
									} else {
										longueurAlire = 0;// Fin de la boucle en lecture
									}

									break;
								default:
									longueurAlire = 0;
									break;
							}
						}

						// The param is rebuilt only when a slot number is given and there is an
						// ATR param or some bytes were read; the bytes are decoded as UTF-8 and
						// any ATR param is kept at the end. Otherwise paramAtr, or "", is sent as
						// is.
						if (numSlot instanceof String && numSlot.length() != 0
								&& (paramAtr instanceof String || bos.size() != 0)) {
							String strNfc = new String(bos.toByteArray(), StandardCharsets.UTF_8);
							param = "numSlot=" + numSlot + "&" + "NFCCV=" + URLEncoder
									.encode(strNfc, "UTF-8") + "&" + "NFCErrCause=" + URLEncoder
									.encode(mesCause, "UTF-8")

									+ ((paramAtr instanceof String && paramAtr.length() != 0) ?
									"&" + paramAtr :
									"");

						}

						if (debug) {
							System.out
									.println("\t\tDecoage APCV " + new Date().toLocaleString());
						}
						// This post uses the overload that targets getJavaProcess(); the card is
						// still released by the finally block after the return.
						sendFileToUrl(uniqueId, "InfoLecteur", "autreconnect", numSlot, param);

						return true;
					}
				}
			} catch (Exception eCard) {
				// Card errors are printed and end in false; the cause message, when there is one,
				// is kept in mesCause, and a missing cause is ignored.
				if (eCard instanceof CardNotPresentException) {
				} else {
					if (eCard instanceof CardException) {
					}
				}
				eCard.printStackTrace();
				try {
					mesCause = eCard.getCause().getMessage();

				} catch (Exception e) {
				}

			} finally {
				// endExclusive and disconnect are tried separately so a failure in the first does
				// not skip the second; disconnect(false) leaves the card without a reset.
				if (card instanceof Card) {
					try {
						card.endExclusive();
					} catch (Exception e) {
						try {
							mesCause = e.getCause().getMessage();
						} catch (Exception e1) {
						}
					}
					// release the card
					try {
						card.disconnect(false);
					} catch (Exception e) {
						try {
							mesCause = e.getCause().getMessage();

						} catch (Exception e1) {
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Surveillance des lecteurs. Nb les surveillances sont en mode broadCast et les observeurs interceptent le message
	 *
	 * @param forcage
	 * @return la surveillance des lecteurs
	 */
	public TerminalSurveillance getInstanceTermSurvScan(String uniqueId, boolean forcage) {
		// Builds the shared surveillance once, with the busy flag current at that time, and
		// registers this instance as the one whose stateChange receives events; every call
		// rescans, passing forcage through.
		if (!(terminalSurveillance instanceof TerminalSurveillance)) {
			terminalSurveillance = new TerminalSurveillance(isTraitementEncours());
			terminalSurveillance.setClassControle(this);
		}

		terminalSurveillance.scan(uniqueId, this, forcage);
		return terminalSurveillance;
	}

	/**
	 * Nb : utilisé pour récuperer le slot
	 *
	 * @return
	 */
	public TerminalSurveillance getTerminalSurveillance() {
		// Null until getInstanceTermSurvScan has run.
		return terminalSurveillance;
	}

	public String SSV_LireCartePS(final String uniqueId, final String NomRessourcePS,
	                              final String NomRessourceLecteur, final String CodePorteurPS) {
		// Shape shared by several SSV_ wrappers: raise the busy flag, run the native call inside a
		// privileged block, post its return code with sendToUrl, and return the server's reply or
		// an alert script. The native call runs as an argument, before sendToUrl starts.
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			setTraitementEncours(true);
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_LireCartePS", "",
							apiUse.SSV_LireCartePS(NomRessourcePS, NomRessourceLecteur,
									CodePorteurPS))) {
						return result.toString();
					} else {
						return "alert('Anomalie SSV_LireCartePS');";
					}
				}
			});
			setTraitementEncours(false);
			return info.toString();
		} else {
			return "alert('Anomalie LireCartePS');";
		}
	}

	public String numerisePj(final String uniqueId) {
		// Shows the scanner window, created on first use, then serializes the image, gzips it at
		// best compression, Base64-encodes it into the FsvJnaSv output and posts it as
		// "ScanBufferImage" with code 0. Returns "" when no image comes back or on an IOException.
		if (apiJnaSSv instanceof HashMap) {
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					// Affiche la fenêtre
					if (clNumerise instanceof Numerise) {
						clNumerise.afficheFenetre();
					} else {
						initScor();
						clNumerise.afficheFenetre();
					}
					// Récupère le buffer d'image du scanner
					BufferedImage buffImage = clNumerise.getImage();
					if (buffImage instanceof BufferedImage) {
						try {
							// Stockage
							ByteArrayOutputStream bosBufferImage = new ByteArrayOutputStream();
							ObjectOutput out = new ObjectOutputStream(bosBufferImage);
							out.writeInt(buffImage.getWidth());
							out.writeInt(buffImage.getHeight());
							out.writeInt(buffImage.getType());
							for (int i = 0; i < buffImage.getWidth(); i++) {
								for (int j = 0; j < buffImage.getHeight(); j++) {
									out.writeInt(buffImage.getRGB(i, j));
								}
							}
							out.flush();
							out.close();

							// getBuffer may be larger than the data, so only size() bytes are
							// Base64-encoded.
							ByteArrayOutputStreamCustom outputStream = new ByteArrayOutputStreamCustom();
							GZIPOutputStream gzos = new GZIPOutputStream(outputStream) {
								{
									def.setLevel(Deflater.BEST_COMPRESSION);
								}
							};
							bosBufferImage.writeTo(gzos);
							bosBufferImage.flush();
							gzos.close();
							bosBufferImage.close();
							FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());

							// Renvoi de l'image au serveur
							apiUse.setStrEncode(Base64
									.encodeBytes(outputStream.getBuffer(), 0, outputStream
											.size()));
							outputStream.close();

							if (sendToUrl(uniqueId, apiUse, "ScanBufferImage", "", (short) 0)) {
								return result.toString();
							} else {
								return "alert('Anomalie numerisePj');";
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return "";
				}
			});
			return info.toString();
		}
		return "alert('Erreur sur lancement du scanner');";
	}

	/**
	 * Serializes a DOM node to UTF-8 XML bytes without indentation; returns null when the
	 * transformer fails.
	 */
	public static byte[] nodeToString(Node node) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "no");

			t.transform(new DOMSource(node), new StreamResult(outputStream));

			return outputStream.toByteArray();
		} catch (TransformerException te) {
			if (debug) {
				System.out.println("nodeToString Transformer Exception");
			}
		}

		return null;
	}

	/**
	 * Récupération de l'assertion CPS
	 *
	 * @param uniqueId
	 * @param cpsSlot
	 * @param pinCode
	 * @param fctTLSI
	 * @param jSonParam
	 * @return
	 */
	public String PCSC_GetAssertionCps(final String uniqueId, long cpsSlot, final String pinCode,
	                                   final String fctTLSI,
	                                   final String jSonParam) {

		// Builds a CPS assertion and, on request, a Vitale assertion for a slot, then posts the
		// JSON result as "PCSC_GetAssertionCps" with a code: 0 on success, a negative value for
		// each failure branch. Needs okMicaTlsi or at least one surveyed PC/SC terminal, a present
		// token and a non-empty jSonParam.
		setTraitementEncours(true);

		JSONObject obj = new JSONObject();
		obj.put(SLOT_ID, cpsSlot);

		// fctTLSI and jSonParam must not be null, since their lengths are read directly.
		if (fctTLSI.length() != 0) {
			obj.put("fctTLSI", fctTLSI);
		}
		short bRet;
		try {

			Cps3Pkcs11 instance = chargeCps3Pkcs11();
			if (instance instanceof Cps3Pkcs11) {
				// Test mica lecture présence vitale
				boolean existePcsc;
				// existePcsc is true only when the surveillance exists and lists at least one
				// terminal.
				if (getTerminalSurveillance() instanceof TerminalSurveillance) {
					existePcsc = (getTerminalSurveillance()
							.getListeTerminal() instanceof List
							&& getTerminalSurveillance().getListeTerminal().size() > 0);
				} else {
					existePcsc = false;
				}

				if (okMicaTlsi || existePcsc) {

					synchronized (instance) {

						try {
							// The raw slot fields are copied as read, so slotDescription keeps any
							// padding; the cache lookup below uses the description from
							// getSlotInfo instead.
							CK_SLOT_INFO slotInfo = instance.GetSlotInfo(cpsSlot);
							//Récupération des infos du slot
							obj.put("PKCS11Slotflags", slotInfo.flags);
							obj.put("PKCS11slotDescription", new String(slotInfo.slotDescription));
							obj.put("PKCS11SlotmanufacturerID", new String(slotInfo.manufacturerID));


							CpsInfo cps = instance.getSlotInfo(cpsSlot);

							if (cps instanceof CpsInfo) {
								obj.put(SLOT_DESCRIPTION, cps.getDescription());
							}
							// A new PKCS#11 session is opened only when the cached one is no
							// longer valid, so a session logged in by PCSC_Login is reused.
							CpsInfo cpsCacheLecteur = cacheLecteur.getSlot(cps.getDescription());


							if (!instance.isSessionValide(cpsCacheLecteur.getSession())) {
								cpsCacheLecteur.setSession(instance.openSession(cpsSlot));
							}

							// The token-present bit of the slot flags is tested; without it the
							// code is -4075.
							boolean tockenPresent =
									(slotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0L;

							if (tockenPresent) { //Verification de la presence du jeton

								// The factory is tied to this slot and cached entry; the PS
								// assertion is seeded with the certificate stored under
								// "Certificat de Signature CPS" in that entry.
								AssertionFactory factory =
										new AssertionFactory(objConfigServeurJava).setCps(cpsSlot, cpsCacheLecteur);

								if (jSonParam.length() != 0) {

									// Génération de l'assertion CPS

									factory.getCpsAssertionBuilder()
											.initAssertion(cpsCacheLecteur
													.getCertificat("Certificat de Signature CPS"));

									//Récupération des paramètres d'entrées

									JSONParser parser = new JSONParser();
									Object objParse = parser.parse(jSonParam);
									if (objParse instanceof JSONObject) {
										JSONObject jSon = (JSONObject) objParse;
										if (jSon.containsKey("AppAssertionPs")) {

											new String(Base64.decode(jSon.get("AppAssertionUuid")
													.toString()), "UTF-8");
											String assertionPsSrv = new String(Base64.decode(jSon.get("AppAssertionPs")
													.toString()), "UTF-8");

											if (!(assertionPsSrv instanceof String)) {
											}
										}

										// Defaults when keys are missing: no serial means no
										// Vitale assertion, assertVitale true, vitNotCtrl true.
										// With vitNotCtrl true a card must match by suffix: "4567"
										// matches "1234567". With "false" the first card with any
										// serial is taken.
										String numSerieVitale = (jSon.containsKey("numSerieVitale")) ?

												jSon.get("numSerieVitale").toString() :
												"";

										boolean assertVitale = (jSon.containsKey("assertVitale")) ?

												jSon.get("assertVitale").toString().equalsIgnoreCase("true") :
												true;

										boolean vitNotCtrl = (jSon.containsKey("vitNotCtrl")) ? jSon
												.get("vitNotCtrl")
												.toString()
												.equalsIgnoreCase("true") :
												true;

										// Every PSAttribute pair is added to the PS assertion as
										// strings.
										if (jSon.containsKey("PSAttribute")) {
											JSONObject jPsAttr = (JSONObject) jSon.get("PSAttribute");
											for (Object key : jPsAttr.keySet()) {
												factory.addPSAttribute(key.toString(),
														jPsAttr.get(key).toString());
											}
										}

										if (numSerieVitale.length() != 0 && assertVitale) {
											try {
												factory.initAssetionVitaleBuilder(objConfigServeurJava);
												if (iMica instanceof IMica) {
													FabriqueAccesMica.initMica();
												}

												// The factory searches for Vitale cards using
												// listePss and the surveyed terminals.
												VitaleInfo[] listeVitale =
														factory.getListVitale(listePss, getTerminalSurveillance()
																.getListeTerminal());
												//Recherche de l'assertion d'att vitale
												if (listeVitale instanceof VitaleInfo[] && listeVitale.length != 0) {
													boolean okTrouve = false;
													String numSerieTrouve = "";
													// The first card whose serial passes the test gets
													// its Vitale assertion, Base64-encoded under
													// TAG_TLSI_AssertionVitale; the loop then stops.
													for (int index = 0; index < listeVitale.length; index++) {

														VitaleInfo vitaleInfo = listeVitale[index];
														if (vitaleInfo.getNumSerie() instanceof String && vitaleInfo
																.getNumSerie().length() != 0) {
															numSerieTrouve = vitaleInfo.getNumSerie();
															if (numSerieTrouve.endsWith(numSerieVitale) || !vitNotCtrl) {


																factory.setVitale(objConfigServeurJava,
																		listeVitale[index].getRessource(), false);
																factory.getVitAssertionBuilder()
																		.setNumSerie(numSerieTrouve);

																obj.put(BaseFsvApi.TAG_TLSI_AssertionVitale,
																		Base64
																				.encodeBytes(nodeToString(factory
																						.createAssertionVitale(false))));
																okTrouve = true;
																break;
															}
														}
													}

													// No match: -3925 when no card had a serial; -3926
													// with CvDetect and CvDemande when the last serial
													// seen is longer than 2 characters; for a serial of
													// 2 characters or fewer the PS assertion is still
													// returned with 0. E.g. asked "99", found "12345"
													// gives -3926.
													if (okTrouve) {
														obj.put("AssertionPs",
																Base64.encodeBytes(nodeToString(factory
																		.getAssertionPS())));
														bRet = 0;
													} else {
														if (numSerieTrouve.length() == 0) {
															//Erreur
															bRet = -3925;
														} else {
															//Erreur => Vitale detect autre que la vitale reçu

															if (numSerieTrouve.length() > 2) {
																//Erreur
																bRet = -3926;
																obj.put("CvDetect", numSerieTrouve);
																obj.put("CvDemande", numSerieVitale);
															} else {
																// on retourne l'AssertionPs
																obj.put("AssertionPs",
																		Base64.encodeBytes(nodeToString(factory
																				.getAssertionPS())));
																bRet = 0;
															}
														}
													}
												} else {

													//Erreur assertion vitale pas trouvé
													bRet = -3924;
													// An empty card list still returns the PS assertion,
													// with -3924.
													obj.put("AssertionPs",
															Base64.encodeBytes(nodeToString(factory
																	.getAssertionPS())));
												}
											} catch (AssertionException e) {
												//Erreur Assertion mica
												bRet = -3842;
											}
											//Fermeture mica
											try {
												// MICA is released after the Vitale attempt whether
												// it succeeded or threw an AssertionException, which
												// gives -3842.
												if (iMica instanceof IMica) {
													iMica.MICA_Terminer();
												}
											} catch (Exception e) {
											}

										} else {
											// Without a requested serial, or with assertVitale
											// false, only the PS assertion is returned.
											obj.put("AssertionPs",
													Base64.encodeBytes(nodeToString(factory
															.getAssertionPS())));
											bRet = 0;
										}

									} else {
										// -3841 when jSonParam is not a JSON object or is empty.
										bRet = -3841;//Erreur parametre d'entré
									}
								} else {
									bRet = -3841;
								}
							} else {
								bRet = -4075;
							}
						} catch (PKCS11Exception e) {
							// The PKCS#11 error code and message are kept in the JSON for the
							// page.
							bRet = -4092;
							obj.put("PKCS11ExceptionCode", e.getErrorCode());
							obj.put("erreur", e.getMessage());
						}
					}
				} else {
					bRet = -4000;
					obj.put("erreur", "Module MICA absent");
				}
			} else {
				bRet = -4000;
				obj.put("erreur", "Module Crypto absent");
			}
		} catch (AssertionException e) {
			// Outer failures map to -4093 for AssertionException, -4094 for IOException and -4095
			// for anything else, each with its message.
			e.printStackTrace();
			bRet = -4093;
			obj.put("erreur", e.getMessage());

		} catch (IOException e) {

			e.printStackTrace();
			bRet = -4094;
			obj.put("erreur", e.getMessage());

		} catch (Exception e) {

			e.printStackTrace();
			bRet = -4095;
			obj.put("erreur", e.getMessage());

		}

		// 2. Activer les cartes vitales en lecteur NFC ou PCSC
		addJsonScan(obj);

		// The Base64 JSON stored in the FsvJnaSv becomes apistr in the post; the code goes both
		// into the FsvJnaSv and as apiret.
		FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		apiUse.setApiCodeRetour(bRet);
		// RETOUR AU SERVEUR
		apiUse.setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));
		// The busy flag drops before the post, so polling threads may resume while the reply is
		// awaited.
		setTraitementEncours(false);
		if (sendToUrl(uniqueId, apiUse, "PCSC_GetAssertionCps", "", bRet)) {
			return result.toString();
		}

		return "alert('Anomalie PCSC_GetAssertionCps');";
	}

	HttpsURLConnection connectionValide = null;
	/**
	 * TLS protocol name given to SSLContext.getInstance by trustCertificate before every post.
	 */
	private String paramVersionSecure = "TLSv1.2";
	/**
	 * Guards the single retry PCSC_Dmp makes after an SSLException caused by a ProviderException;
	 * it is reset in a finally once the retry returns.
	 */
	private boolean nouvelleTentativeDmp = false;

	/**
	 * Appel du DMP avec la carte CPS
	 *
	 * @param uniqueId
	 * @param cpsSlot
	 * @param strEtape
	 * @param pinCode
	 * @return
	 */
	public String PCSC_Dmp(String uniqueId, final long cpsSlot, String strEtape, String pinCode) {
		// Sends a SOAP request to the DMP over TLS with CPS client authentication. Steps: find the
		// cached slot, post strEtape to get the SOAP body, post "DmpPage" to get the target URL
		// and headers, reuse or build the slot's socket factory, POST the body, follow 301/302/303
		// by hand, then return the gzip and Base64 reply under "DmpSoapOut", or the error body
		// with -3920.
		setTraitementEncours(true);
		JSONObject obj = new JSONObject();
		obj.put(SLOT_ID, cpsSlot);
		CpsInfo currentCps = null;
		short bRet;

		// The PIN must be exactly 4 characters: "1234" goes on, "12345" or null gives -3872.
		if ((pinCode instanceof String) && pinCode.length() == 4) {
			try {
				Cps3Pkcs11 instance = chargeCps3Pkcs11();

				CPSCard cpsCard = null;
				if (instance instanceof Cps3Pkcs11) {
					synchronized (instance) {
						try {

							cpsCard = instance.getCpsCard();

							// Recherche le bon slot
							Map<String, CpsInfo> listeCps = cacheLecteur.getListeSlot();
							// The cached entry is found by slot number; if none matches,
							// currentCps stays null and the dereference below ends in the generic
							// catch with -3936.
							for (Map.Entry<String, CpsInfo> entryCps : listeCps.entrySet()) {

								CpsInfo infoCps = entryCps.getValue();

								if (infoCps.getSlot() == cpsSlot) {
									currentCps = infoCps;
									break;
								}
							}

							// Certificates come from the cache, filled by PCSC_GetCertificatCps or
							// the polling threads; the authentication certificate is the one
							// stored under "Certificat d'Authentification CPS".
							Map<String, X509Certificate> listeCertificat =
									cacheLecteur.getCertificat(currentCps.getDescription());
							X509Certificate certAuth = listeCertificat
									.get("Certificat d'Authentification CPS");

							if (sendFileToUrl(uniqueId, "InfoLecteur", strEtape, "creeVIHF", null,
									"dmp.jsp") &&
									result.toString().length() != 0) {
								// The SOAP body is copied out of result now, because the "DmpPage"
								// post below clears result before writing its own reply.
								StringBuilderCustom soapXmlIn = new StringBuilderCustom();
								soapXmlIn
										.append(result.getObjectResult());
								if (soapXmlIn.toString().length() != 0) {

									if (sendFileToUrl(uniqueId, "InfoLecteur", "DmpPage", "creeVIHF",
											null, "dmp.jsp")) {

										JSONParser parser = new JSONParser();

										Object objParse = parser.parse(result.toString());
										JSONObject jSonPageParam = (JSONObject) objParse;

										// The DMP URL is "serveurDmpService" followed directly by
										// "pageAppelDmp"; the same JSON can carry "headerHttp" for
										// openConnectionDmp.
										String serveurDmp =
												(String) jSonPageParam.get("serveurDmpService");
										String pageDmp = jSonPageParam.get("pageAppelDmp").toString();

										URL url = new URL(serveurDmp + pageDmp);

										// The slot's factory is reused while its socket stays open
										// and connected; otherwise the card is initialized again
										// with the PIN and a new factory is built from the
										// authentication certificate and the card's private key.
										CustomSSLSocketFactory s = currentCps.getSSLSocketFactory();
										if (!(s instanceof SSLSocketFactory)
												|| s.getSocket().isClosed()
												|| !s.getSocket().isConnected()) {


											//Redemander le code porteur pour setSSLSocketFactory
											cpsCard.init(cpsSlot, pinCode, false);
											currentCps.setSSLSocketFactory(initSSLSocketFactory(uniqueId,
													url, cpsCard, objConfigServeurJava,
													certAuth));
										}

										HttpsURLConnection connection =
												openConnectionDmp(currentCps, url, jSonPageParam);

										OutputStream infWebSvcReqWriter = null;

										// Envoi du flux intégral
										if (soapXmlIn.length() != 0) {

											// A SocketException when opening the output stream
											// means the stored connection is gone; a new factory
											// and connection are made once and the write is
											// retried.
											try {
												infWebSvcReqWriter = connection.getOutputStream();
											} catch (SocketException e) {
												// une nouvelle connexion est nécessaire

												currentCps.setSSLSocketFactory(
														initSSLSocketFactory(uniqueId,url,cpsCard,
																objConfigServeurJava,certAuth));

												connection =
														openConnectionDmp(currentCps, url,
																jSonPageParam);
												infWebSvcReqWriter = connection.getOutputStream();
											}

											infWebSvcReqWriter.write(soapXmlIn.getBytes());
											infWebSvcReqWriter.flush();
											infWebSvcReqWriter.close();
										}

										int responseCode = connection.getResponseCode();

										// Redirects are followed by hand so the SOAP body can be
										// posted again to each Location; the loop has no hop limit
										// and runs while the status is 301, 302 or 303.
										while (responseCode == HttpsURLConnection.HTTP_MOVED_TEMP
												|| responseCode == HttpsURLConnection.HTTP_MOVED_PERM
												|| responseCode == HttpsURLConnection.HTTP_SEE_OTHER) {
											String newUrl = connection.getHeaderField("Location");
											url = new URL(newUrl);

											connection =
													openConnectionDmp(currentCps, url, jSonPageParam);

											// Suite à une redirection, renvoi du flux vers la nouvelle URL
											if (soapXmlIn.length() != 0) {
												try {
													infWebSvcReqWriter = connection.getOutputStream();
												} catch (SocketException e) {
													currentCps.setSSLSocketFactory(initSSLSocketFactory(
															uniqueId, url,
															cpsCard, objConfigServeurJava, certAuth));
													connection = openConnectionDmp(currentCps, url,
															jSonPageParam);
													infWebSvcReqWriter = connection.getOutputStream();
												}
												infWebSvcReqWriter.write(soapXmlIn.getBytes());
												infWebSvcReqWriter.flush();
												infWebSvcReqWriter.close();
											}

											responseCode = connection.getResponseCode();
										}
										cpsCard.close();
										switch (responseCode) {
											case HttpsURLConnection.HTTP_OK:
												// The body is read, unzipped when Content-Encoding
												// is gzip, then compressed again with gzip at best
												// compression and Base64-encoded for the page; a
												// failure in that compression gives -3935.
												InputStream inStream = connection.getInputStream();
												ByteArrayOutputStream uncompressedData =
														new ByteArrayOutputStream();

												// Prise en compte éventuelle de Zip
												GestionnaireFsv
														.readByteFromConnexion(connection.getContentEncoding(),
																inStream,
																uncompressedData);

												uncompressedData.close();
												if (inStream != null) {
													inStream.close();
												}

												// compression gzip
												try {
													ByteArrayOutputStream byteStream =
															new ByteArrayOutputStream();
													GZIPOutputStream zipStream = new GZIPOutputStream(byteStream) {
														{
															def.setLevel(Deflater.BEST_COMPRESSION);
														}
													};
													try {
														zipStream.write(uncompressedData.toByteArray());
													} finally {
														zipStream.close();
														byteStream.close();
													}

													obj.put("DmpSoapOut",
															MimeEncode(byteStream.toByteArray()));
													bRet = 0;

												} catch (Exception e) {
													bRet = -3935;
													e.printStackTrace();

												}
												break;
											// Any other status returns the status, its message and
											// the Base64 error body with -3920.
											default:
												obj.put("erreur", connection.getResponseCode());
												obj.put("message", connection.getResponseMessage());
												InputStream isError = connection.getErrorStream();
												ByteArrayOutputStream dataError =
														new ByteArrayOutputStream();
												GestionnaireFsv
														.readByteFromConnexion(connection.getContentEncoding(),
																isError,
																dataError);
												dataError.close();
												if (isError != null) {
													isError.close();
												}

												obj.put(MESSAGE_DMP_SOAP_ERROR,
														MimeEncode(dataError.toByteArray()));
												bRet = -3920;

												break;
										}

									} else {
										// -3934: the "DmpPage" post failed; -3933: the SOAP body
										// was empty; -3932: the first post failed or returned
										// nothing.
										bRet = -3934;
									}
								} else {
									bRet = -3933;
								}
							} else {
								bRet = -3932;
							}

							cpsCard.close();

						} catch (SocketException e) {
							// SocketException and UnknownHostException are caught before the SSL
							// exceptions; SSLHandshakeException has to precede SSLException, its
							// parent type.
							e.printStackTrace();
							bRet = -3966;
							obj.put("erreur", e.getMessage());
							if(cpsCard instanceof CPSCard) cpsCard.close();
						} catch (UnknownHostException e) {
							e.printStackTrace();
							bRet = -3998;
							obj.put("erreur", e.getMessage());
							if(cpsCard instanceof CPSCard) cpsCard.close();
						} catch (SSLHandshakeException e) {
							e.printStackTrace();
							if (currentCps instanceof CpsInfo) {
								currentCps.setSSLSocketFactory(null);
							}

							listeJSonConfigurationListe.clear();
							// A CertificateException cause is how a refusal by checkServerTrusted
							// reaches this point, giving -3994; any other handshake failure gives
							// -3995. In both cases the slot factory and configuration list are
							// dropped.
							if (e.getCause() instanceof CertificateException) {
								bRet = -3994;
								obj.put("erreur", e.getMessage());

							} else {
								bRet = -3995;
								obj.put("erreur", e.toString());
							}
							if(cpsCard instanceof CPSCard) cpsCard.close();
						} catch (SSLException e) {

							e.printStackTrace();
							if (currentCps instanceof CpsInfo) {
								currentCps.setSSLSocketFactory(null);
							}

							// The call is repeated once; Java monitors are reentrant, so the
							// recursive call can take the instance lock again. The retry's code
							// and reply are returned as they are.
							if ((e.getCause() instanceof ProviderException) && !nouvelleTentativeDmp) {
								// Une nouvelle tentative est nécessaire, une seule
								if(cpsCard instanceof CPSCard) cpsCard.close();
								nouvelleTentativeDmp = true;
								try {
									return this.PCSC_Dmp(uniqueId, cpsSlot, strEtape, pinCode);
								} finally {
									nouvelleTentativeDmp = false;
								}

							} else {
								bRet = -3936;
								obj.put("erreur", e.getMessage());
							}
							if(cpsCard instanceof CPSCard)cpsCard.close();
						} catch (Exception e) {
							e.printStackTrace();
							if (currentCps instanceof CpsInfo) {
								currentCps.setSSLSocketFactory(null);
							}
							listeJSonConfigurationListe.clear();
							// Echec d'ouverture du flux
							bRet = -3936;
							obj.put("erreur", e.getMessage());
							if(cpsCard instanceof CPSCard){
								// For other failures CPSCard.removeSlotSecurityProvide runs before
								// the card is closed.
								CPSCard.removeSlotSecurityProvide();
								cpsCard.close();
							}
						}
					}
				} else {
					if(cpsCard instanceof CPSCard)cpsCard.close();
					bRet = -4000;
					obj.put("erreur", "Module Crypto absent");
				}

			} catch (IOException e) {
				bRet = -4094;
				obj.put("erreur", e.getMessage());
			} catch (Exception e) {
				bRet = -4095;
				obj.put("erreur", e.getMessage());

			}
		} else {
			bRet = -3872;
			obj.put("erreur", "Code porteur non défini");
		}

		// Any non-zero code drops the slot's socket factory and the configuration list, so the
		// next call builds a new TLS session.
		if (bRet != 0) {
			if (currentCps instanceof CpsInfo) {
				currentCps.setSSLSocketFactory(null);
			}
			listeJSonConfigurationListe.clear();
		}

		// 2. Activer les cartes vitales en lecteur NFC ou PCSC
		addJsonScan(obj);

		FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		apiUse.setApiCodeRetour(bRet);
		// RETOUR AU SERVEUR
		apiUse.setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));
		// The busy flag drops before the post, as in PCSC_GetAssertionCps.
		setTraitementEncours(false);
		if (sendToUrl(uniqueId, apiUse, "PCSC_Dmp", "", bRet)) {
			return result.toString();
		}
		return "alert('Anomalie PCSC_Dmp');";

	}

	/**
	 * @param currentCps
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private HttpsURLConnection openConnectionDmp(CpsInfo currentCps, URL url, JSONObject objJsonParam)
			throws IOException {
		// Opens a connection through the slot's client-auth socket factory. When the page JSON has
		// "headerHttp", its "RequestMethod" and every {"name","value"} of "RequestProperty" are
		// applied, e.g.
		// {"RequestMethod":"POST","RequestProperty":[{"name":"Content-Type","value":"text/xml"}]}.
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(currentCps.getSSLSocketFactory());
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(true);
		connection.setDoInput(true);
		connection.setAllowUserInteraction(true);
		JSONArray jlisteReqProp;

		JSONObject jHeader = (JSONObject) objJsonParam.get("headerHttp");
		if (jHeader instanceof JSONObject) {
			connection.setRequestMethod(jHeader.get("RequestMethod").toString());
			jlisteReqProp = (JSONArray) jHeader.get("RequestProperty");
			if (jlisteReqProp instanceof JSONArray) {
				for (int index = 0; index < jlisteReqProp.size(); index++) {
					JSONObject jRequestMethod = (JSONObject) jlisteReqProp.get(index);
					connection.setRequestProperty(jRequestMethod.get("name").toString(),
							jRequestMethod.get("value").toString());
				}
			}
		}
		return connection;
	}

	/**
	 * @param url
	 * @param cpsCard
	 * @param jSonConfiguration
	 * @param certAuth
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws KeyManagementException
	 */
	private CustomSSLSocketFactory initSSLSocketFactory(String uniqueId,final URL url,
	                                                    final CPSCard cpsCard,
	                                                    final JSONObject jSonConfiguration,
	                                                    final X509Certificate certAuth)
			throws NoSuchAlgorithmException, KeyStoreException,
			KeyManagementException {


		// The TLS protocol name comes from the configuration's "instanceTls"; the key manager
		// presents the authentication certificate with the card's private key.
		SSLContext sslContextDmp = SSLContext.getInstance(jSonConfiguration.get("instanceTls").toString());
		KeyManager managers[] = new KeyManager[1];
		X509Certificate x509[] = {certAuth};

		managers[0] = new SSLKeyManagers(x509, cpsCard.getAuthentificationPrivateKey());

		TrustManager[] trustManager = new TrustManager[]{
				new X509TrustManager() {
					@Override
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					@Override
					public void checkClientTrusted(
							X509Certificate[] certs, String authType) throws CertificateException {
					}

					// Le contrôle de la chaine du serveur est délégué à la page serveur
					@Override
					public void checkServerTrusted(X509Certificate[] certs,
					                               String authType) throws CertificateException {

						// The server chain is posted to the page, each certificate named by its
						// index ("0" for the first sent), with the URL's host, path and protocol.
						// The handshake goes on only if the reply parses as JSON with "ret" and
						// without "throw"; a failed post, unparsable reply or "throw" text raises
						// CertificateException, which fails the handshake. This post also
						// overwrites result.
						JSONArray list = new JSONArray();
						for (int index = 0; index < certs.length; index++) {
							JSONObject jCertificat = new JSONObject();
							jCertificat.put("name", String.valueOf(index));
							jCertificat.put("value", StringCert(certs[index]));
							list.add(jCertificat);
						}

						JSONObject obj = new JSONObject();
						obj.put(SLOT_CERTIFICAT, list);
						obj.put(URL_DMP_APPEL_FINAL_HOST, url.getHost());
						obj.put(URL_DMP_APPEL_FINAL_PATH, url.getPath());
						obj.put(URL_DMP_APPEL_FINAL_SECU, url.getProtocol());

						short bRet = 0;
						FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
						apiUse.setApiCodeRetour(bRet)
								.setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));

						// NB la procédure de controle est sur un autre thread que son appel initial

						if (sendToUrl(uniqueId, apiUse, "PCSC_DmpValideServeur", "", bRet)) {


							JSONParser parser = new JSONParser();
							try {
								JSONObject jSonRet = (JSONObject) parser.parse(result.toString());
								if (!jSonRet.containsKey("ret")) {
									throw new CertificateException(
											"Retour de la procédure de controle incorrect");
								} else if (jSonRet.containsKey("throw")) {
									throw new CertificateException(
											jSonRet.get("throw").toString());
								}
							} catch (ParseException e) {
								if (debug) {
									System.out.println(false);
								}
								e.printStackTrace();
								if (debug) {
									System.out.println("Retour : " + result.toString());
								}
								throw new CertificateException(
										"Parsing Controle Domaine Serveur Impossible");
							}
						} else {
							throw new CertificateException("Procédure de controle du serveur injoignable");
						}
					}
				}
		};

		// No SecureRandom is given, so the platform default is used.
		sslContextDmp.init(managers, trustManager, null);

		SSLParameters sslParameters = new SSLParameters();

		// SNI names come from "listeHostSNI" when it is a non-empty array, else from the URL host;
		// e.g. ["h1","h2"] sends both names.
		JSONArray jListeHost = (JSONArray) jSonConfiguration.get("listeHostSNI");
		List<SNIServerName> sniHostNames;
		if (jListeHost instanceof JSONArray && jListeHost.size() != 0) {
			sniHostNames = new ArrayList<SNIServerName>(jListeHost.size());

			for (int index = 0; index < jListeHost.size(); index++) {
				sniHostNames.add(new SNIHostName(jListeHost.get(index).toString()));
			}
		} else {
			sniHostNames = new ArrayList<SNIServerName>(1);
			sniHostNames.add(new SNIHostName(url.getHost()));
		}
		sslParameters.setServerNames(sniHostNames);

		// CustomSSLSocketFactory applies these SSL parameters to the sockets it creates.
		return new CustomSSLSocketFactory(sslContextDmp.getSocketFactory(), sslParameters);
	}

	/**
	 * Lecture d'un flux éventuellement compressé en gzip
	 */
	public static void readByteFromConnexion(String contentEncoding, InputStream inStream,
	                                         ByteArrayOutputStream uncompressedData)
			throws IOException {
		// Copies a stream into the buffer in 4 KB chunks, through a GZIPInputStream when the
		// encoding header equals "gzip" ignoring case; reading stops at the first read returning 0
		// or -1. Only the gzip branch closes the stream.
		byte[] byteChunk = new byte[4096];
		int n;

		if (contentEncoding instanceof String && contentEncoding.equalsIgnoreCase("gzip")) {
			GZIPInputStream gzis = new GZIPInputStream(inStream);
			while ((n = gzis.read(byteChunk)) > 0) {
				uncompressedData.write(byteChunk, 0, n);
			}
			gzis.close();
		} else {
			while ((n = inStream.read(byteChunk)) > 0) {
				uncompressedData.write(byteChunk, 0, n);
			}
		}
	}

	/**
	 * Authentification par le code porteur
	 *
	 * @param uniqueId
	 * @param cpsSlot
	 * @param pinCode
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String PCSC_Login(String uniqueId, long cpsSlot, final String pinCode) {
		// Logs a PIN into the slot's PKCS#11 session, opening a session if the cached one is
		// invalid, marks the slot active, clears the change flag of the matching terminal, and
		// returns certificates and private-key info as "PCSC_Login". Here the busy flag drops only
		// after the post returns.
		setTraitementEncours(true);
		JSONObject obj = new JSONObject();
		obj.put(SLOT_ID, cpsSlot);

		short bRet;
		try {
			Cps3Pkcs11 instance = chargeCps3Pkcs11();

			if (instance instanceof Cps3Pkcs11) {
				synchronized (instance) {
					CpsInfo cps = instance.getSlotInfo(cpsSlot);
					try {

						if (cps instanceof CpsInfo) {
							obj.put(SLOT_DESCRIPTION, cps.getDescription());
						}

						CpsInfo cpsCacheLecteur = cacheLecteur.getSlot(cps.getDescription());

						if (!instance.isSessionValide(cpsCacheLecteur.getSession())) {
							cpsCacheLecteur.setSession(instance.openSession(cpsSlot));
						}

						instance.login(cpsCacheLecteur.getSession(), pinCode);
						cacheLecteur.setSlotActif(cps.getDescription(), true);

						CK_SLOT_INFO slotInfo = instance.GetSlotInfo(cpsSlot);
						if (slotInfo instanceof CK_SLOT_INFO) {
							TerminalSurveillance insLec = getTerminalSurveillance();
							if (insLec instanceof TerminalSurveillance) {
								for (int index = 0; index < insLec.getListeTerminal().size();
								     index++) {
									TerminalInfo term = insLec.getListeTerminal()
											.get(index);
									// Slot descriptions are trimmed and compared ignoring case
									// with terminal names; only the first match is updated.
									if (new String(slotInfo.slotDescription).trim()
											.equalsIgnoreCase(term.getName())) {
										term.setEtatChange(false);
										break;
									}
								}

							}
						}

						Map<String, X509Certificate> listeCertificat =
								instance.getCertificate(cpsCacheLecteur);
						if (listeCertificat instanceof Map) {
							JSONArray list = new JSONArray();
							for (Map.Entry<String, X509Certificate> entCertificat : listeCertificat
									.entrySet()) {

								JSONObject jCertificat = new JSONObject();
								jCertificat.put("name", entCertificat.getKey());
								jCertificat.put("value", StringCert(entCertificat.getValue()));
								list.add(jCertificat);
							}

							obj.put("listeCert", list);

							// Key info is read from the logged-in session of the cache entry.
							obj
									.put(SLOT_INFO_CPS, instance
											.getInfoPrivateKey(cpsCacheLecteur.getSession()));
						}
						bRet = 0;
					} catch (Exception e) {
						if (e instanceof PKCS11Exception) {
							PKCS11Exception ePk = (PKCS11Exception) e;
							// PKCS#11 code 0xB3 is passed on as the return code (179); every other
							// failure, PKCS#11 or not, gives -3950 with the message.
							if (ePk.getErrorCode() == 0x000000b3L) {
								bRet = (short) ePk.getErrorCode();
							} else {
								bRet = -3950;
							}
						} else {
							bRet = -3950;
						}

						obj.put("erreur", e.getMessage());
					}
				}
			} else {
				bRet = -4000;
				obj.put("erreur", "Module Crypto absent");
			}
		} catch (IOException e) {
			bRet = -4094;
			obj.put("erreur", e.getMessage());
		} catch (Exception e) {
			bRet = -4095;
			obj.put("erreur", e.getMessage());

		}

		// 2. Activer les cartes vitales en lecteur NFC ou PCSC
		addJsonScan(obj);
		FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		apiUse.setApiCodeRetour(bRet);

		apiUse.setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));

		if (sendToUrl(uniqueId, apiUse, "PCSC_Login", "", bRet)) {
			setTraitementEncours(false);
			return result.toString();
		}
		setTraitementEncours(false);
		return "alert('Anomalie PCSC_Login');";

	}

	/**
	 * Récupération des certificats de la carte CPS
	 *
	 * @param uniqueId
	 * @param cpsSlot
	 * @param fctTLSI
	 * @return
	 */
	public String PCSC_GetCertificatCps(String uniqueId, long cpsSlot, String fctTLSI) {
		// Reads the slot's certificates and PIN state, stores the certificates in the cache and
		// returns them as "PCSC_GetCertificatCps"; the boolean returned by setCertificat is sent
		// as "initLogin". When certificates exist but the cached session is invalid, a new session
		// is opened and "connect" is posted with the whole JSON so far as ATR param.
		setTraitementEncours(true);
		JSONObject obj = new JSONObject();
		obj.put(SLOT_ID, cpsSlot);
		if (fctTLSI.length() != 0) {
			obj.put("fctTLSI", fctTLSI);
		}

		short bRet;
		try {
			Cps3Pkcs11 instance = chargeCps3Pkcs11();

			if (instance instanceof Cps3Pkcs11) {
				synchronized (instance) {
					CpsInfo cpsInfo = instance.getCpsInfo(cpsSlot);
					String desc = cpsInfo.getDescription();
					if (cpsInfo instanceof CpsInfo) {
						obj.put(SLOT_DESCRIPTION, desc);
					}

					Map<String, X509Certificate> listeCertificat = cpsInfo.getCertificat();
					boolean isSlotActif = cacheLecteur.setCertificat(desc, listeCertificat);

					if (cpsInfo instanceof CpsInfo) {
						obj.put("NbEssaiFait", cpsInfo.getNbEssaiFait());
						obj.put("pinLocked", cpsInfo.isLockedPin());
						obj.put("pinBad", cpsInfo.isBadPin());
						obj.put("pinLast", cpsInfo.isLastPin());
						obj.put("initLogin", (isSlotActif) ? "true" : "false");
					}

					// On effectue une nouvelle session afin que le programme
					// principal synchronise la gestion de connect
					CpsInfo cpsCacheLecteur = cacheLecteur.getListeSlot().get(desc.trim());
					if (cpsCacheLecteur instanceof CpsInfo) {
						obj.put("cartePresent",
								(cpsCacheLecteur.isCartePresent()) ? "true" : "false");
					}

					if (listeCertificat instanceof Map) {
						obj.put(SLOT_CERTIFICAT, getJsonCertificat(listeCertificat));

						if (!instance.isSessionValide(cpsCacheLecteur.getSession())) {
							cpsCacheLecteur.setSession(instance.openSession(cpsSlot));
							String param;
							if (obj instanceof JSONObject) {
								param = "ATR=" + URLEncoder.encode(obj.toJSONString(), "UTF-8");
							} else {
								param = null;
							}
							sendFileToUrl(uniqueId, "InfoLecteur", "connect",
									String.valueOf(cpsInfo.getSlot()), param);
						}
					}
					bRet = 0;
				}
			} else {
				bRet = -4000;
				obj.put("erreur", "Module Crypto absent");
			}
		} catch (PKCS11Exception e) {
			// The long PKCS#11 code is cast to short, keeping the low 16 bits: 0x80000001 becomes
			// 1.
			bRet = (short) e.getErrorCode();
			obj.put("erreur", e.getMessage());
		} catch (Exception e) {
			bRet = -4095;
			obj.put("erreur", e.getMessage());

		}

		FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		apiUse.setApiCodeRetour(bRet).setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));
		setTraitementEncours(false);
		if (sendToUrl(uniqueId, apiUse, "PCSC_GetCertificatCps", "", bRet)) {
			return result.toString();
		}

		return "alert('Anomalie PCSC_GetCertificatCps');";
	}

	/**
	 * Base64 of the certificate's DER encoding.
	 */
	private String StringCert(X509Certificate cert) throws CertificateEncodingException {
		return new String(MimeEncode(cert.getEncoded()));
	}

	public static String MimeEncode(byte[] bytes) {
		return new String(Base64.encodeBytes(bytes));
	}

	/**
	 * False until PCSC_LireSlot has run once; SYS_RelanceApi sets it back.
	 */
	private boolean initPss = false;

	/**
	 * "true" in any letter case turns slot polling on; any other value turns it off. Returns "".
	 */
	public String controlePSS(String uniqueId, String commande) {
		if (commande.equalsIgnoreCase("true")) {
			okControlePss = true;
		} else {
			okControlePss = false;
		}
		return "";

	}

	/**
	 * Fonction pilotée par PCSC
	 *
	 * @param uniqueId
	 * @return le(s) slots
	 */
	public String PCSC_LireSlot(String uniqueId) {
		return PCSC_LireSlot(uniqueId, false);
	}

	public String PCSC_LireSlot(String uniqueId, boolean forcage) {
		// Slot listing: once per base URL it syncs local files listed by the server, loads the
		// server configuration if needed, on first run rebuilds the slot cache and terminal
		// surveillance, then lists PKCS#11 slots, links each to its PC/SC terminal and posts the
		// result as "PCSC_LireSlot" with "lecteur" and "directPCSC".
		listeJSonConfigurationListe.clear();
		JSONObject obj = new JSONObject();
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());

		if (!(majPoste.get(urlBase.toString()) != null && majPoste.get(urlBase.toString()))) {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					// The server returns an array of {name, loc, action, md5, indexRet} for the
					// FSV base path. The path is loc + "/" + name; "supprime" (any case) deletes a
					// file, "creedir" (exact case) creates folders, "copie" (any case) downloads
					// when the file is missing or its MD5 differs from "md5".
					if (sendFileToUrl(uniqueId, "MajPosteLocal", "localise", apiUse.getCheminBaseFSV())) {
						JSONParser jsParse = new JSONParser();
						JSONArray jsListe;
						String res = result.toString();
						if (res instanceof String && res.length() != 0) {
							try {
								jsListe = (JSONArray) jsParse.parse(res);
								boolean majOk = true;
								for (int index = 0; index < jsListe.size(); index++) {
									JSONObject jsO = (JSONObject) jsListe.get(index);

									String name = jsO.get("name").toString();
									String loc = jsO.get("loc").toString();
									String action = jsO.get("action").toString();

									String fichierCible = loc + "/" + name;
									if (action.equalsIgnoreCase("supprime")) {
										File fi = new File(fichierCible);
										if (fi.isFile()) {
											fi.delete();
										}
									} else if (action.equals("creedir")) {
										// Création du dossier
										File fi = new File(fichierCible);
										if (!fi.isDirectory()) {
											fi.mkdirs();
										}

									} else if (action.equalsIgnoreCase("copie")) {
										boolean okDownload = false;
										String md5 = jsO.get("md5").toString();
										// Vérification du MD5 du fichier
										if (new File(fichierCible).isFile()) {
											okDownload = !(FsvServeur.calcMD5(fichierCible)
													.equalsIgnoreCase(md5));
										} else {
											okDownload = true;
										}

										// Transfert du fichier à partir
										// de l'identifiant de retour
										if (okDownload) {
											System.out.println("Mise à jour requise " + fichierCible);
											// Each download is listed in the "majPoste" array of
											// the slot JSON with "err" 0 or 1; an empty or failed
											// reply marks the whole update as failed.
											if (sendFileToUrl(uniqueId, "GetPosteLocal", "index",
													String.valueOf(
															(jsO.get("indexRet").toString())))) {

												JSONArray jMajPosteErreur;
												if (obj.containsKey("majPoste")) {
													jMajPosteErreur =
															(JSONArray) obj.get("majPoste");
												} else {
													jMajPosteErreur = new JSONArray();
													obj.put("majPoste", jMajPosteErreur);
												}

												JSONObject jInfo = new JSONObject();
												jInfo.put("name", fichierCible);
												jMajPosteErreur.add(jInfo);

												StringBuilderCustom cR = result
														.getObjectResult();

												if (cR instanceof StringBuilderCustom && cR
														.length() != 0) {
													try {
														FileOutputStream fileOut =
																new FileOutputStream(fichierCible);
														// readUrl stored each reply byte as one char from 0
														// to 255, so casting back to byte restores the file
														// exactly: byte 0xE9 became char U+00E9 and is
														// written again as 0xE9.
														for (int indexFile = 0; indexFile < cR.length();
														     indexFile++) {
															fileOut.write(((byte) cR
																	.value[indexFile]));
														}
														fileOut.close();
														jInfo.put("err", "0");

													} catch (Exception e) {
														e.printStackTrace();
														jInfo.put("erreur", e.getMessage());
														jInfo.put("err", "1");
														majOk = false;
													}
												} else {
													majOk = false;
												}
											} else {
												majOk = false;
											}
										}
									}
								}

								// Only a fully successful pass marks this URL updated; a parse
								// failure prints the reply and leaves it unmarked so the next call
								// retries.
								if (majOk) {
									majPoste.put(urlBase.toString(), true);
								}
							} catch (ParseException e) {
								e.printStackTrace();
								System.out.println("Chaine JSON : " + result.toString());
							} catch (Exception e) {
							}
						}
					}
					return true;
				}
			});
		}

		// The configuration is loaded on the first run or whenever it is still null; a parse
		// failure is ignored and the slot listing goes on.
		if (!initPss || objConfigServeurJava == null) {
			try {
				envParamClient(uniqueId);
			} catch (ParseException e) {
			}
		}
		short bRet;
		try {
			// Chargement de la lib et initialisation de CRYPTOKI v2
			Cps3Pkcs11 instance = chargeCps3Pkcs11();
			if (instance instanceof Cps3Pkcs11) {
				// On the first run or when no surveillance exists, the slot cache is cleared and
				// the terminals are scanned, which creates the shared surveillance.
				if (!initPss || terminalSurveillance == null) {
					cacheLecteur.clearListeSlot();
					controleLecteur();
					getInstanceTermSurvScan(uniqueId, forcage);
				}
				cacheLecteur.setUrlBase(urlBase.toString());
				// les fils d'écoute des slots attendent la fin de la lecture
				setTraitementEncours(true);

				// The busy flag was just raised so stateChange and the polling threads stay idle
				// while slots are listed; it drops after the JSON is built.
				try {

	                /*
	                 * Récupération des infos globales
	                 * PKCS11BibDescription
	                 * PKCS11BibManufacturer
	                 * PKCS11BibVersionCryptoki
	                 * PKCS11BibVersionLibrary
	                 */
					List<CpsInfo> listeCps = null;
					// Library info and slot list are read under the instance lock; the JSON is
					// built outside it.
					synchronized (instance) {
						CK_INFO info = instance.getInfo();
						if (info instanceof CK_INFO) {

							obj.put("PKCS11BibDescription", new String(info.libraryDescription));
							obj.put("PKCS11BibManufacturer", new String(info.manufacturerID));
							obj.put("PKCS11BibVersionCryptoki", info.cryptokiVersion.toString());
							obj.put("PKCS11BibVersionLibrary", info.libraryVersion.toString());
						}
						listeCps = instance.getSlotList();
					}

					if (listeCps instanceof List) {

						JSONArray list = new JSONArray();

						for (CpsInfo cpsInfo : listeCps) {

							// Mémorisation des Slots
							cacheLecteur.ajouteListeSlot(instance, cpsInfo);
							// Each slot is cached, then matched to a terminal by trimmed name
							// ignoring case; a match gets the slot id, is initialized, and gives
							// its card presence to the slot.
							List<TerminalInfo> listeTerminal = terminalSurveillance.getListeTerminal();
							boolean slotAutreQuePCSC = true;
							for (TerminalInfo terminal : listeTerminal) {
								if (terminal.getName().trim().equalsIgnoreCase(cpsInfo.getDescription()
										.trim())) {
									slotAutreQuePCSC = false;
									terminal.setSlotId(cpsInfo.getSlot());
									terminal.initTerminal();
									cpsInfo.setCartePresent(terminal.isCartePresente());
									break;
								}
							}

							// Polling threads are started only on the first run and only for slots
							// with no matching PC/SC terminal, since stateChange events are looked
							// up by terminal name.
							if (!initPss && slotAutreQuePCSC) {
								ajouteEcouteur(uniqueId, instance, cpsInfo);
							}

							JSONObject jLecteur = new JSONObject();
							jLecteur.put(SLOT_ID, cpsInfo.getSlot());
							jLecteur.put(SLOT_DESCRIPTION, cpsInfo.getDescription());

							// PIN counters, ATR and certificates are reported only for slots whose
							// certificates are already known.
							if (((cpsInfo.getCertificat() instanceof Map))) {
								jLecteur.put("NbEssaiFait", cpsInfo.getNbEssaiFait());
								jLecteur.put("pinLocked", cpsInfo.isLockedPin());
								jLecteur.put("pinBad", cpsInfo.isBadPin());
								jLecteur.put("pinLast", cpsInfo.isLastPin());

								ATR atr = cpsInfo.getATR();
								if (atr instanceof ATR) {
									jLecteur.put("ATRBase", Base64.encodeBytes(atr.getBytes()));
									jLecteur.put("ATRHist", Base64.encodeBytes(atr.getHistoricalBytes()));
								}

								Map<String, X509Certificate> listeCertificat =
										cpsInfo.getCertificat();
								if (listeCertificat instanceof Map) {
									jLecteur.put(SLOT_CERTIFICAT, getJsonCertificat(listeCertificat));

								}
							}

							list.add(jLecteur);
						}

						bRet = 0;
						obj.put("lecteur", list);

					} else {
						// -4032 when the slot list comes back null.
						bRet = -4032;
					}
				} catch (PKCS11Exception e) {
					bRet = -4092;
					obj.put("PKCS11ExceptionCode", e.getErrorCode());
					obj.put("erreur", e.getMessage());

					Throwable cause = e.getCause();
					if (cause instanceof Throwable) {
						obj.put("PKCS11ExceptionCause", cause.getMessage());
					}
				}
			} else {
				bRet = -4000;
				obj.put("erreur", "Module Crypto absent");
			}
		} catch (IOException e) {
			bRet = -4094;
			obj.put("erreur", e.getMessage());

		} catch (Exception e) {
			bRet = -4095;
			obj.put("erreur", e.getMessage());

		}

		// Set on every path, so later calls skip reinitialization until SYS_RelanceApi clears it;
		// a null configuration or surveillance still triggers the matching setup.
		initPss = true;

		// 2. Activer les cartes vitales en lecteur NFC ou PCSC
		addJsonScan(obj);
		setTraitementEncours(false);

		apiUse.setApiCodeRetour(bRet)
				.setStrEncode(Base64.encodeBytes(JSONObject.toJSONString(obj).getBytes()));
		if (sendToUrl(uniqueId, apiUse, "PCSC_LireSlot", "", bRet)) {
			return result.toString();
		}
		return "alert('Anomalie PCSC_LireSlot');";

	}

	private void controleLecteur() {
		if (terminalSurveillance instanceof TerminalSurveillance) {
			try {
				TerminalFactory factory = TerminalFactory.getDefault();
				try {
					List<CardTerminal> terminals = factory.terminals().list();
					if (terminals instanceof List) {
						for (CardTerminal terminal : terminals) {
							boolean okFind = false;
							for (TerminalInfo term : terminalSurveillance.getListeTerminal()) {
								CardTerminal cardTerm = term.getTerminal();
								if (cardTerm instanceof CardTerminal) {
									if (cardTerm == terminal) {
										okFind = true;

										break;
									}
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void ajouteEcouteur(String uniqueId, final Cps3Pkcs11 instance,
	                            final CpsInfo cpsInfo) {
		// Polls one slot every 5 seconds while no entry method runs and polling is on. Without
		// cached certificates it tries to read them; on success it opens a session, posts
		// "connect" with ATR JSON and caches them. With cached certificates it checks the session
		// and, when invalid, clears them and posts "deconnect". Card exceptions are swallowed so
		// polling continues.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				long time = 5;
				while (!Thread.currentThread().isInterrupted()) {

					if (!isTraitementEncours() && okControlePss) {
						String desc = cpsInfo.getDescription();
						// The instance lock is shared with the PCSC methods and stateChange, so a
						// poll never runs during their PKCS#11 work.
						synchronized (instance) {

							CpsInfo cpsCacheLecteur = cacheLecteur.getSlot(cpsInfo.getDescription());

							if (!(cacheLecteur.getCertificat(desc) instanceof Map)) {

								try {
									Map<String, X509Certificate> listeCertificat =
											instance.getCertificate(cpsInfo.getSlot());

									if (listeCertificat instanceof Map) {
										cpsCacheLecteur.setSession(instance.openSession(cpsInfo.getSlot()));

										JSONObject jAtr = new JSONObject();
										ATR atr = cpsCacheLecteur.getATR();
										if (atr instanceof ATR) {
											jAtr.put("ATRBase", Base64.encodeBytes(atr.getBytes()));
											jAtr.put("ATRHist", Base64.encodeBytes(atr.getHistoricalBytes()));
										}
										jAtr.put(SLOT_CERTIFICAT, getJsonCertificat(listeCertificat));

										jAtr.put("cartePresent", "true");

										String param = "ATR=" + URLEncoder.encode(jAtr.toJSONString(), "UTF-8");
										sendFileToUrl(uniqueId, "InfoLecteur", "connect",
												String.valueOf(cpsInfo.getSlot()), param);
										// NB result non controlé à
										// ce niveau car connection
										// effectuée sur le slot
										cacheLecteur.setCertificat(desc, listeCertificat);
									}
								} catch (CertificateException | AssertionException |
								         PKCS11Exception e) {
								} catch (UnsupportedEncodingException e) {
								}

							} else {
								// On va vérifier la santé de la connection
								if (!instance.isSessionValide(cpsCacheLecteur.getSession())) {
									// Slot déconnecté
									cacheLecteur.setCertificat(cpsInfo.getDescription(), null);
									sendFileToUrl(uniqueId, "InfoLecteur", "deconnect",
											String.valueOf(cpsCacheLecteur.getSlot()));
								}
							}
						}
					}

					try {
						// An interrupt during sleep ends the loop; an interrupt between sleeps is
						// seen at the loop test.
						Thread.sleep(time * 1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};

		Thread listenerThread = new Thread(runnable, "pcsc-listener") {

			@Override
			public void run() {
				super.run();
			}

			@Override
			public void interrupt() {

				super.interrupt();
			}
		};

		// Daemon threads do not keep the JVM running; the list lets SYS_RelanceApi interrupt them.
		listenerThread.setDaemon(true);
		listenerThread.start();
		listeGeneralThread.add(listenerThread);
	}

	@SuppressWarnings("unchecked")
	private void addJsonScan(JSONObject obj) {
		// Adds "directPCSC": one object per surveyed terminal with its list position as
		// "PKCS11slotId", not a PKCS#11 slot, plus name, flags and cached ATR. Nothing is added
		// when there is no surveillance or no terminal.
		TerminalSurveillance insLec = getTerminalSurveillance();
		if (!(insLec instanceof TerminalSurveillance) || insLec.getListeTerminal().size() == 0) {
			return;
		}

		JSONArray listSurv = new JSONArray();

		for (int index = 0; index < insLec.getListeTerminal().size(); index++) {
			JSONObject jTerminal = new JSONObject();
			TerminalInfo term = insLec.getListeTerminal().get(index);

			jTerminal.put("PKCS11slotId", index);
			jTerminal.put("PKCS11slotDescr", term.getName());

			jTerminal.put("flActif", term.isActif());
			jTerminal.put("flEtatChange", term.isEtatChange());
			jTerminal.put("flCardPresent", term.isCartePresente());

			ATR atr = term.getATRCache();
			if (atr instanceof ATR) {
				jTerminal.put("ATRBase", Base64.encodeBytes(atr.getBytes()));
				jTerminal.put("ATRHist", Base64.encodeBytes(atr.getHistoricalBytes()));
			}

			listSurv.add(jTerminal);
		}

		obj.put("directPCSC", listSurv);

	}

	/**
	 * Lecture de la configuration
	 *
	 * @param uniqueId
	 * @return
	 */
	public String SSV_LireConfig(final String uniqueId) {
		// Same privileged pattern as SSV_LireCartePS, for the native configuration read.
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			setTraitementEncours(true);
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_LireConfig", "",
							apiUse.SSV_LireConfig())) {
						return result.toString();
					} else {
						return "alert('Anomalie SSV_LireConfig');";
					}
				}
			});
			setTraitementEncours(false);
			return info.toString();
		}
		return "alert('Anomalie SSV_LireConfig');";

	}

	public boolean isOkLoadCertif() {
		return okLoadCertif;
	}

	public void setOkLoadCertif(boolean okLoadCertif) {
		this.okLoadCertif = okLoadCertif;
	}

	/**
	 * Permet d'appeler le client Web
	 *
	 * @param urlXmlCaptureTraitementServeur
	 * @return
	 */
	public String callFsvClientWeb(final String uniqueId, final String urlXmlCaptureTraitementServeur) {
		// Fetches a job from the server. A JSON reply named "DynCall" is run through the shared
		// DynBoot with the session cookie and base URL. An XML reply lists "traitement" elements
		// run in order: options go to propTraitement, the function named by "name" is called
		// natively and its code posted with the element's "value" as numTrt. Replies of successful
		// posts are concatenated and returned.
		final GestionnaireFsv gestionnaireFsv = this;
		setTraitementEncours(true);
		final StringBuilder res = new StringBuilder();
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@SuppressWarnings("unused")
			@Override
			public Object run() {
				Object resultObj = getFromUrl(urlXmlCaptureTraitementServeur);
				String numTrt = "";
				boolean premiereAction = true;
				if (resultObj instanceof JSONObject) {
					JSONObject docResult = (JSONObject) resultObj;
					String fonctionDemande = (String) docResult.get("name");

					if (debug) {
						System.out.println("callFsvClientWeb " + fonctionDemande);
					}

					if (fonctionDemande.equals("DynCall")) {
						if (debug) {
							System.out.println("ici" + "\t" + docResult.toJSONString());
						}

						try {

							// Demande d'exécution qui ne revient que quand tout est terminé
							Object[] obj = {docResult};

							dynBoot.setCookie(cookieApi);
							dynBoot.setUrlBase(urlBase);
							dynBoot.setObjArgs(obj).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (resultObj instanceof Document) {
					Document docResult = (Document) resultObj;

					Node ndRoot = docResult.getDocumentElement();
					if (ndRoot != null) {
						NodeList ndlBase = ndRoot.getChildNodes();
						if (ndlBase != null && ndlBase.getLength() != 0) {
							for (int idBase = 0; idBase < ndlBase.getLength(); idBase++) {
								Node ndBase = ndlBase.item(idBase);

								if (ndBase.getNodeType() == Node.ELEMENT_NODE && ndBase.getNodeName()
										.equals(API_DEMANDE_TRAITEMENT)) {
									// Options are cleared per element so values never carry over
									// from one function to the next.
									propTraitement.clear();
									Element elBase = (Element) ndBase;
									String fonctionFsvDemande = elBase.getAttribute("name");
									numTrt = elBase.getAttribute("value");

									if (fonctionFsvDemande != null) {
										NodeList ndlListeProp = ndBase.getChildNodes();
										if (ndlListeProp != null && ndlListeProp.getLength() != 0) {
											for (int idListeProp = 0; idListeProp < ndlListeProp.getLength();
											     idListeProp++) {
												Node ndListeProp = ndlListeProp.item(idListeProp);
												if (ndListeProp.getNodeType() == Node.ELEMENT_NODE && ndListeProp
														.getNodeName().equalsIgnoreCase(API_TRAITEMENT_TAG)) {
													Element elListeProp = (Element) ndListeProp;
													String type = elListeProp.getAttribute("type");
													String name = elListeProp.getAttribute("name");

													if (type != null) {

														// Hex options join the "value" attributes of their
														// "data" children, then parse pairs of digits: "0A"
														// and "ff10" give "0Aff10" and bytes 0x0A, 0xFF,
														// 0x10. With an odd count the last digit is dropped.
														if (type.equalsIgnoreCase(API_HEX_CONVERT)) {
															NodeList ndlSuite = ndListeProp.getChildNodes();

															StringBuilder hex = new StringBuilder();
															for (int idxSuite = 0; idxSuite < ndlSuite
																	.getLength(); idxSuite++) {
																Node ndSuite = ndlSuite.item(idxSuite);
																if (ndSuite.getNodeType() == Node.ELEMENT_NODE && ndSuite
																		.getNodeName()
																		.equals(API_TRAITEMENT_DATA)) {
																	hex.append(
																			((Element) ndSuite).getAttribute("value"));
																}
															}

															byte[] bytes = new byte[hex.length() / 2];
															for (int compteur = 0; compteur < bytes.length; compteur++) {
																bytes[compteur] = (byte) Long
																		.parseLong(hex.substring(compteur * 2,
																				compteur * 2 + 2), 16);
															}

															propTraitement.put(name, bytes);
														} else {
															propTraitement.put(name, elListeProp.getAttribute("value"));
														}
													} else {
														propTraitement.put(name, elListeProp.getAttribute("value"));
													}
												}
											}
										}

										FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
										String NomRessourcePS = (String) getProperties("NomRessourcePS");
										String NomRessourceLecteur = (String) getProperties("NomRessourceLecteur");
										String codePorteur = null;

										String forcage = null;
										if (getProperties("ForceCode") instanceof String) {
											forcage = (String) getProperties("ForceCode");
										}

										// Le code porteur n'est lu qu'à la première action ou sur forçage
										if (premiereAction || (forcage instanceof String && forcage.equals("1"))) {
											try {
												codePorteur = (String) getProperties("CodePorteur");
											} catch (Exception e) {
												codePorteur = null;
											}
										}
										// ZDonneesEntree comes from a hex option; the functions
										// below that read its length need it.
										byte[] ZDonneesEntree = (byte[]) getProperties("ZDonneesEntree");

										if (fonctionFsvDemande.equals("DynCall")) {
											System.out.println("ici");
										} else if (fonctionFsvDemande.equals("SSV_MajDateLecteur")) {
											String DateLecteur = (String) getProperties("DateHeure");
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_MajDateLecteur(NomRessourceLecteur, DateLecteur))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_LireDateLecteur")) {
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_LireDateLecteur(NomRessourceLecteur))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_IdentifierTLA")) {
											String NumVersionCDC = (String) getProperties("NumVersionCDC");
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_IdentifierTLA(NomRessourceLecteur, NumVersionCDC))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_EffacerTLA")) {
											String NumFacturation = (String) getProperties("NumFacturation");
											String TypeDonnee = (String) getProperties("TypeDonnee");
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_EffacerTLA(NomRessourcePS, NomRessourceLecteur,
															codePorteur, NumFacturation, TypeDonnee))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_ChargerAppli")) {

											// One input zone: count 1 and a size array holding the
											// data length.
											short iNbZDonneesEntree = 1;
											int[] tTailleDonneesEntree = new int[1];
											tTailleDonneesEntree[0] = ZDonneesEntree.length;
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_ChargerAppli(NomRessourceLecteur, iNbZDonneesEntree,
															ZDonneesEntree,
															tTailleDonneesEntree))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_ChargerDonneesTLA")) {

											short iNbZDonneesEntree = 1;
											int[] tTailleDonneesEntree = new int[1];
											tTailleDonneesEntree[0] = ZDonneesEntree.length;
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_ChargerDonneesTLA(NomRessourceLecteur, iNbZDonneesEntree,
															ZDonneesEntree,
															tTailleDonneesEntree))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_DechargerFacturesPdT")) {

											String NumFacturation = (String) getProperties("NumFacturation");

											short iNbZDonneesEntree = 1;
											int[] tTailleDonneesEntree = new int[1];
											tTailleDonneesEntree[0] = ZDonneesEntree.length;

											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_DechargerFacturesPdT(NomRessourcePS, NomRessourceLecteur,
															codePorteur, NumFacturation, iNbZDonneesEntree, ZDonneesEntree,
															tTailleDonneesEntree))) {
												res.append(result);
											}
											// A non-zero API code ends the privileged action, so
											// later elements are skipped; the replies gathered so
											// far are still returned.
											if (result.getCodeRetourApi() != 0) {
												return numTrt;
											}
										} else if (fonctionFsvDemande.equals("SSV_ChargerFactuesPdT")) {
											String NumFacturation = (String) getProperties("NumFacturation");

											short iNbZDonneesEntree = 1;
											int[] tTailleDonneesEntree = new int[1];
											tTailleDonneesEntree[0] = ZDonneesEntree.length;
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_ChargerFactuesPdT(NomRessourceLecteur, NumFacturation,
															iNbZDonneesEntree, ZDonneesEntree,
															tTailleDonneesEntree))) {
												res.append(result);
											}

											if (result.getCodeRetourApi() != 0) {
												return numTrt;
											}
										} else if (fonctionFsvDemande.equals("SSV_SignerFactureCPS")) {

											String NologSituation = (String) getProperties("NologSituation");

											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_SignerFactureCPS(NomRessourcePS, NomRessourceLecteur,
															codePorteur, NologSituation, ZDonneesEntree))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_SecuriserFacture")) {
											String NologSituation = (String) getProperties("NologSituation");

											String identifiant = (String) getProperties("identifiant");

											// Identifier "11" routes to SSV_SignerFactureCPS; any
											// other value calls SSV_SecuriserFacture with
											// API_VERSION and the data length.
											if (identifiant instanceof String && identifiant instanceof String && identifiant
													.equals("11")) {
												if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
														apiUse.SSV_SignerFactureCPS(NomRessourcePS, NomRessourceLecteur,
																codePorteur, NologSituation, ZDonneesEntree))) {
													res.append(result);
												}
											} else {

												String NumFacturation = (String) getProperties("NumFacturation");
												String apiVersion = (String) getProperties("API_VERSION");
												if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
														apiUse.SSV_SecuriserFacture(apiVersion, NomRessourcePS, NomRessourceLecteur,
																codePorteur, NologSituation, NumFacturation, ZDonneesEntree,
																ZDonneesEntree.length))) {
													res.append(result);
												}

												if (result.getCodeRetourApi() != 0) {
													return numTrt;
												}
											}
										} else if (fonctionFsvDemande.equals("SSV_FormaterFacture")) {

											String FactureACreer = (String) getProperties("factureAcreer");
											String ModeSecur = (String) getProperties("modeSecur");
											String TypeFlux = (String) getProperties("type_flux");

											// SSV_FormaterFacture is always called with version
											// "10".
											String cdcVersion = "10";

											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_FormaterFacture(cdcVersion, NomRessourcePS,
															NomRessourceLecteur, codePorteur, FactureACreer,
															ModeSecur, TypeFlux, ZDonneesEntree))) {
												res.append(result);
											}

										} else if (fonctionFsvDemande.equals("SSV_SignerFactureVitale")) {
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_SignerFactureVitale(NomRessourceLecteur, ZDonneesEntree))) {

												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_SignerLotCPS")) {
											String NologSituation = (String) getProperties("NologSituation");
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.SSV_SignerLotCPS(NomRessourcePS, NomRessourceLecteur, codePorteur,
															NologSituation, ZDonneesEntree))) {
												res.append(result);
											}
										} else if (fonctionFsvDemande.equals("SSV_FormaterLot")) {
											short iNbZDonneesEntree = 1;
											int[] tTailleDonneesEntree = new int[1];
											tTailleDonneesEntree[0] = ZDonneesEntree.length;

											String identifiant = (String) getProperties("identifiant");

											// "11" and "10" use the loaded API; "09" builds a
											// separate FsvJnaSv for version "09" and calls it only
											// when its API loaded; other values call nothing.
											if (identifiant.equals("11") || identifiant.equals("10")) {

												// version présente
												if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
														apiUse.SSV_FormaterLot(NomRessourcePS, NomRessourceLecteur,
																codePorteur,
																ZDonneesEntree))) {
													res.append(result);
												}
												if (result.getCodeRetourApi() != 0) {
													return numTrt;
												}
											} else if (identifiant.equals("09")) {
												// version ANCIENNE
												FsvJnaSv apiUseCdc9 = new FsvJnaSv(
														gestionnaireFsv,
														false,
														identifiant, null
												);
												if (apiUseCdc9.isOkApi()) {
													if (sendToUrl(uniqueId, apiUseCdc9, fonctionFsvDemande, numTrt,
															apiUseCdc9
																	.SSV_FormaterLot(NomRessourcePS, NomRessourceLecteur,
																			codePorteur,
																			ZDonneesEntree))) {
														res.append(result);
													}
													if (result.getCodeRetourApi() != 0) {
														return numTrt;
													}
												}
											}
										} else if (fonctionFsvDemande.equals("STS_Tarification")) {
											String pcMotifAppel = (String) getProperties("pcMotifAppel");
											if (sendToUrl(uniqueId, apiUse, fonctionFsvDemande, numTrt,
													apiUse.STS_Tarification(pcMotifAppel, ZDonneesEntree.length,
															ZDonneesEntree))) {
												res.append(result);
											}
										}
										// After the first dispatched element the PIN is no longer
										// read unless forced.
										premiereAction = false;
									}
								}
							}
						}
					}
				}

				return numTrt;
			}
		});
		// The accumulated replies, not the numTrt returned by the action, are what the caller
		// gets.
		setTraitementEncours(false);
		return res.toString();
	}

	/**
	 * Returns an option of the current element: a String, a byte array for hex options, or null.
	 */
	public Object getProperties(String name) {
		return propTraitement.get(name);
	}

	public String SSV_DechargerFSETLA(final String uniqueId, final String NomRessourcePS,
	                                  final String NomRessourceLecteur, final String numeroFacturation, final String CodePorteurPS) {
		final StringBuilder res = new StringBuilder();
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			setTraitementEncours(true);
			// Same pattern as SSV_LireCartePS; the reply of the post is returned, or an alert
			// script when the post fails.
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_DechargerFSETLA", "",
							apiUse.SSV_DechargerFSETLA(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
									numeroFacturation))) {
						res.append(result);
					} else {
						return ("alert('Anomalie SSV_DechargerFSETLA');");
					}
					return res.toString();
				}
			});
			setTraitementEncours(false);
			return info.toString();
		} else {
			if (apiUse instanceof FsvJnaSv && sendToUrl(uniqueId, apiUse, "SSV_DechargerFSETLA", "",
					apiUse.SSV_DechargerFSETLA(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, numeroFacturation))) {
				res.append(result);
			} else {
				return "alert('Anomalie SSV_DechargerFSETLA');";
			}
			return res.toString();

		}

	}

	public String SSV_DechargerFSETLANC(final String uniqueId,
	                                    final String NomRessourceLecteur, final String NomRessourcePS,
	                                    final String numeroFacturation, final String CodePorteurPS) {
		// Unlike the other decharger methods this one leaves the busy flag down, so polling and
		// stateChange continue during the native call.
		final StringBuilder res = new StringBuilder();
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_DechargerFSETLANC", "",
							apiUse.SSV_DechargerFSETLANC(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
									numeroFacturation))) {
						res.append(result);
					} else {
						return ("alert('Anomalie SSV_DechargerFSETLANC');");
					}
					return res.toString();
				}
			});
			return info.toString();
		} else {
			if (apiUse instanceof FsvJnaSv && sendToUrl(uniqueId, apiUse, "SSV_DechargerFSETLANC", "",
					apiUse.SSV_DechargerFSETLANC(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, numeroFacturation))) {
				res.append(result);
			} else {
				return "alert('Anomalie SSV_DechargerFSETLANC');";
			}
			return res.toString();

		}

	}

	public String SSV_DechargerBeneficiaires(final String uniqueId, final String NomRessourcePS, final String NomRessourceLecteur, final String numeroFacturation, final String CodePorteurPS) {

		final StringBuilder res = new StringBuilder();

		// Same busy-flag and privileged pattern as SSV_DechargerFSETLA.
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (apiUse instanceof FsvJnaSv) {
			setTraitementEncours(true);
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_DechargerBeneficiaires", "",
							apiUse.SSV_DechargerBeneficiaires(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
									numeroFacturation))) {
						res.append(result);
					} else {
						return ("alert('Anomalie SSV_DechargerBeneficiaires');");
					}
					return res.toString();
				}
			});
			setTraitementEncours(false);
			return info.toString();
		} else {
			if (apiUse instanceof FsvJnaSv && sendToUrl(uniqueId, apiUse, "SSV_DechargerBeneficiaires", "",
					apiUse.SSV_DechargerBeneficiaires(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, numeroFacturation))) {
				res.append(result);
			} else {
				return "alert('Anomalie SSV_DechargerBeneficiaires');";
			}
			return res.toString();

		}


	}


	/**
	 * Identification du terminal
	 *
	 * @param NomRessourceLecteur
	 * @return
	 */
	public String SSV_IdentifierTLA(final String uniqueId, final String NomRessourceLecteur,
	                                final String NumVersionCDC) {
		// Runs on the calling thread without a privileged block or the busy flag.
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		if (sendToUrl(uniqueId, apiUse, "SSV_IdentifierTLA", "",
				apiUse.SSV_IdentifierTLA(NomRessourceLecteur, NumVersionCDC))) {
			return result.toString();
		}
		return "alert('Anomalie SSV_IdentifierTLA');";
	}

	public String SSV_LireDroitsVitale(final String uniqueId,
	                                   final String NomRessourcePS, final String NomRessourceLecteur,
	                                   final String pcDateConsult, final String CodePorteurPS) {
		// Same pattern as SSV_LireCartePS; the alert names the consultation date.
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());

		if (apiUse instanceof FsvJnaSv) {
			setTraitementEncours(true);
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (sendToUrl(uniqueId, apiUse, "SSV_LireDroitsVitale", "",
							apiUse.SSV_LireDroitsVitale(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
									pcDateConsult))) {
						return result.toString();

					} else {
						return "alert('Anomalie SSV_LireDroitsVitale');";
					}
				}
			});
			setTraitementEncours(false);
			return info.toString();
		} else {
			return "alert('Anomalie SSV_LireDroitsVitale (" + pcDateConsult + ")');";
		}
	}

	/**
	 * Changes the sendToUrl endpoint and the default page of the short sendFileToUrl overloads.
	 */
	public void setJavaProcess(String processus) {
		urlServeurCall = processus;
	}

	public String getJavaProcess() {
		return urlServeurCall;
	}

	public Object getFromUrl(String urlStr) {

		// GETs urlBase + urlStr and returns a parsed JSON value for "application/json", a DOM
		// Document for XML or a missing Content-Type, and null for HTML, other types, non-200
		// statuses or errors. Returns null at once when there is no applet and distant mode is
		// off.
		Object docResult = null;
		if (baseApplet == null && !useDistant) {
			return null;
		}

		try {
			trustCertificate();
			URL url = new URL(urlBase.toString() + urlStr);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			// In distant mode the session cookie is sent.
			if (useDistant) {
				connection.addRequestProperty("Cookie", "JSESSIONID=" + cookieApi);
			}
			connection.connect();
			int responseCode = connection.getResponseCode();

			// Obtenir le type de flux (MIME type)
			String contentType = connection.getContentType();

			switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					// La connexion est réussie, récupérer le contenu
					if (contentType != null) {
						if (contentType.contains("application/json")) {
							if (debug) {
								System.out.println("La réponse est du JSON.");
							}
							// Parse the JSON response
							BufferedReader reader =
									new BufferedReader(new InputStreamReader(connection.getInputStream(),
											"UTF-8"));
							StringBuilder jsonBuilder = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
								jsonBuilder.append(line);
							}
							reader.close();
							JSONParser parser = new JSONParser();
							docResult = parser.parse(jsonBuilder.toString());
						} else if (contentType.contains("text/html")) {
							if (debug) {
								System.out.println("La réponse est du HTML.");
							}

						} else if (contentType.contains("application/xml") || contentType
								.contains("text/xml")) {
							if (debug) {
								System.out.println("La réponse est du XML.");
							}
							// Parsing the XML response
							if (builder == null) {
								// The shared builder is made once with external entities turned
								// off; later XML replies reuse it.
								factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								factory.setExpandEntityReferences(false);
								builder = factory.newDocumentBuilder();
							}
							docResult = builder.parse(connection
									.getInputStream());
						} else {
							System.out.println("Type de réponse inconnu : " + contentType);
						}
					} else {
						// Parsing the XML response
						if (builder == null) {
							// A reply without Content-Type is parsed as XML.
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							factory.setExpandEntityReferences(false);
							builder = factory.newDocumentBuilder();
						}
						docResult = builder.parse(connection
								.getInputStream());
						System.out.println("Impossible de déterminer le type de contenu.");
					}
					break;
				default:

			}
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return docResult;
	}

	/**
	 * Posts with no extra param to the page returned by getJavaProcess().
	 */
	public boolean sendFileToUrl(String uniqueId, String mot, String fichier, String texte) {
		return sendFileToUrl(uniqueId, mot, fichier, texte, null, getJavaProcess());

	}

	public boolean sendFileToUrl(String uniqueId, String mot, String fichier, String texte,
	                             String param) {
		return sendFileToUrl(uniqueId, mot, fichier, texte, param, getJavaProcess());

	}

	/**
	 * When non-blank, sent as "ModeExtVitale" in both kinds of post.
	 */
	private String modeExterne = null;

	/**
	 * Fallback id for notifyRetour when a caller passes none; set by setUniqueId.
	 */
	private String uniqueId;

	/**
	 * Sent as apiAdd7 and apiAdd8, "1" or "0", by sendToUrl.
	 */
	private boolean addendum7 = false;
	private boolean addendum8 = false;

	/**
	 * Shared DynBoot, created by the first getBaseUrl with the base URL known then.
	 */
	private static DynBoot dynBoot = null;
	/**
	 * Global lock taken around each sendFileToUrl post, so posts from all instances run one at a
	 * time.
	 */
	private static Boolean syncBool = new Boolean(true);

	/**
	 * One Boolean monitor per uniqueId; waitUniqueId waits on it and notifyRetour notifies it.
	 */
	private static Map<String, Boolean> setUniqueId = new HashMap<String, Boolean>();

	public URL getBaseUrl() {
		URL urlBaseLocal;
		// Uses urlBase when set, otherwise a URL built from FsvServeur.serveurName plus "/applet/"
		// or a fixed default; null if that URL is malformed. The first call also creates the
		// shared DynBoot.
		if (urlBase == null) {

			try {
				urlBaseLocal = new URL(FsvServeur.serveurName != null ? FsvServeur.serveurName + "/applet/" : "https://fse-portal.example/fse/applet/");
			} catch (MalformedURLException e1) {
				urlBaseLocal = null;
			}
		} else {
			urlBaseLocal = urlBase;
		}

		if (dynBoot == null) {
			dynBoot = new DynBoot();
			dynBoot.setUrlBase(urlBaseLocal);

			if (DynBoot.debug) {
				System.out.println("Init " + urlBaseLocal);
			}
		}

		return urlBaseLocal;
	}

	/**
	 * Envoie un message Web Synchrone
	 *
	 * @param uniqueId : code unique de tracage de la requete
	 * @param mot      : envoyé à la requete url
	 * @param fichier  : flux intégral au format envoyé à la requete url
	 * @param texte    : texte envoyé à la requete url
	 * @param param    : texte envoyé à la requete url
	 * @param page     : base de l'url
	 * @return
	 */
	public synchronized boolean sendFileToUrl(final String uniqueId, final String mot, final String fichier,
	                                          final String texte,
	                                          final String param, final String page) {
		// Form POST to base URL + page with fields mot, apiver, fichier, osType, arch and, when
		// set, ModeExtVitale, local, contenu and the raw param, which must already be URL-encoded.
		// On HTTP 200 the reply goes to result and headers to propertiesUrlreturn. Returns true
		// whenever the exchange completed, even with another status; false only on a null base URL
		// or an I/O failure. notifyRetour runs in both cases.
		final URL urlBaseLocal = getBaseUrl();
		synchronized (syncBool) {
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {

					if (urlBaseLocal != null) {
						String strUrl = urlBaseLocal.toString() + page;

						try {
							trustCertificate();

							// A random query value makes every URL distinct so no cache answers.
							URL url = new URL(strUrl + "?cacheFix=" + Math.random());
							HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

							urlConn.setAllowUserInteraction(true);
							urlConn.setRequestProperty("Cache-Control", "no-cache");
							urlConn.setRequestProperty("Pragma", "no-cache");
							urlConn.setRequestMethod("POST");

							// tentative ouverture flux compressé
							urlConn.setRequestProperty("Accept-Encoding", "gzip");

							urlConn.setDoInput(true);
							urlConn.setDoOutput(true);
							urlConn.setUseCaches(false);
							urlConn.setDefaultUseCaches(false);

							urlConn.setRequestProperty("Connection", "close");

							if (cookieApi instanceof String && cookieApi.length() != 0) {
								urlConn.setRequestProperty("Cookie", NOM_COOOKIE_JAVA + "=" + cookieApi);
							}

							OutputStream out = urlConn.getOutputStream();
							OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
							String writeStr;
							try {
								// mot is sent as given, not URL-encoded. A NullPointerException
								// while building, for example from URLEncoder on a null fichier,
								// leaves the body empty and the post still goes out.
								writeStr = "mot=" + mot
										+ "&"
										+ "apiver=" + URLEncoder.encode("VTL0208", "UTF-8") + "&"
										+ "fichier=" + URLEncoder.encode(fichier, "UTF-8")
										+ "&" + "osType=" + URLEncoder
										.encode(String.valueOf(Platform.getOSType()), "UTF-8")
										+ "&" + "arch=" + URLEncoder
										.encode(String.valueOf(Platform.is64Bit()), "UTF-8")
										+ (((getModeExterne() instanceof String && getModeExterne()
										.trim().length() != 0)) ?
										("&ModeExtVitale=" + URLEncoder
												.encode(getModeExterne(), "UTF-8")) :
										"");

								if (modeLocal) {
									writeStr += "&local=true";
								}

								if (texte instanceof String && texte.trim().length() != 0) {
									writeStr += "&contenu=" + URLEncoder.encode(texte, "UTF-8");
								}

								if (param instanceof String && param.trim().length() != 0) {
									writeStr += "&" + param;
								}
							} catch (NullPointerException e) {
								writeStr = "";
							}
							wout.write(writeStr);

							wout.flush();
							wout.close();

							// result and the header map are cleared before reading, so a non-200
							// status leaves them empty.
							result.setLength(0);
							propertiesUrlreturn = null;
							responseCode = urlConn.getResponseCode();
							if (responseCode == HttpURLConnection.HTTP_OK) {
								propertiesUrlreturn = urlConn.getHeaderFields();
								result.append(readUrl(urlConn));
							} else {
								System.err.println("Download Error (1): " + responseCode + "\t" + strUrl);
							}

							out.close();
							urlConn.disconnect();

							notifyRetour((uniqueId instanceof String && uniqueId.length() != 0) ?

									uniqueId :
									getUniqueId());
							return true;
						} catch (ConnectException e) {
							System.out.println("ERREUR : ConnectException");
							e.printStackTrace();
						} catch (MalformedURLException me) {
							System.out.println("ERREUR : MalformedURLException");
							me.printStackTrace();
						} catch (IOException ioe) {
							System.out.println("ERREUR : IOException");

							ioe.printStackTrace();
						}

					}
					notifyRetour(
							(uniqueId instanceof String && uniqueId.length() != 0) ?
									uniqueId :
									getUniqueId());
					return false;
				}
			});

			return (Boolean) info;

		}

	}

	/**
	 * Gestionnaire de certificat
	 */
	private void trustCertificate() {
		// Uses the protocol set through setParamVersionSecure, TLSv1.2 by default.
		trustCertificate(getParamVersionSecure());

	}

	public static void trustCertificate(String versionTls) {
		// Install the platform trust managers with the requested TLS version
		SSLContext sc;
		try {
			// A fresh context with the default key and trust managers is installed as the default
			// for every later HttpsURLConnection in the JVM; on error the previous default stays.
			sc = SSLContext.getInstance(versionTls);

			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envoie un message Web Synchrone. Simplification de l'appel
	 *
	 * @param uniqueId : code unique de tracage de la requete
	 * @param apiUse   : instance facultative envoyé à la requete url des informations de clé ret seront pris en compte à la place du paramêtre ret
	 * @param mot      : envoyé à la requete url
	 * @param numTrt   : Numéro de traitement envoyé à la requete url
	 * @param ret      : code de retour de l'api effectué suite à la demande envoyé à la requete url
	 * @return
	 */
	public boolean sendToUrl(final String uniqueId, final FsvJnaSv apiUse, final String mot, final String numTrt, final short ret) {
		// Wraps the endpoint in a one-entry map; with a single entry the map is not written into
		// the body, only used to build the URL.
		String endPoint;
		if (apiJnaSSv != null) {
			endPoint = urlServeurCall;
		} else {
			endPoint = getJavaProcess();
		}

		Map<String, MessageHttp> map = new HashMap<String, MessageHttp>();
		MessageHttp mes = new MessageHttp();
		mes.setContenu(endPoint);
		map.put("endPoint", mes);
		// Synchronisation dans le programme appelant
		return sendToUrl(uniqueId, apiUse, mot, numTrt, ret, map, true);

	}

	/**
	 * Envoie un message Web Synchrone
	 * <p>
	 * Notifie les méthodes en attente dans le programme appelé
	 *
	 * @param uniqueId : code unique de tracage de la requete
	 * @param apiUse   : instance facultative envoyé à la requete url des informations de clé ret seront pris en compte à la place du paramêtre ret
	 * @param mot      : envoyé à la requete url
	 * @param numTrt   : Numéro de traitement envoyé à la requete url
	 * @param ret      : code de retour de l'api effectué suite à la demande envoyé à la requete url
	 * @param map      : paramètre clé-valeur
	 * @param notify   : Notifie les méthodes en attente dans le programme appelé
	 * @return
	 */
	public boolean sendToUrl(final String uniqueId, final FsvJnaSv apiUse, final String mot, final String numTrt, final short ret,
	                         final Map<String, MessageHttp> map, final boolean notify) {
		// Sends an API result. Without socket or distant mode and with no applet or an autonomous
		// applet, it answers locally: result gets mot, ret and the decoded output string, with no
		// HTTP and no notify. Otherwise it posts apifct, apiver, apireboot, apiAdd7/8, apiret,
		// apitrt and options to base URL + endpoint and puts the reply in result. Returns true
		// when the exchange completed, whatever the status.
		synchronized (this) {
			final GestionnaireFsv gestionnaireFsv = this;
			result.setLength(0);
			if (!useSocket && !useDistant && (baseApplet == null || baseApplet.isModeAutonome())) {
				if (baseApplet == null) {
					result.setAutonome(false);
				} else {
					result.setAutonome(baseApplet.isModeAutonome());
				}
				result.setMot(mot);
				result.setRet(ret);
				// la zone de sortie de l'api, un octet par caractère, que FluxFsvRetour décode
				result.append(new String(Base64.decode(apiUse.getStrEncode()), StandardCharsets.ISO_8859_1));
				return true;
			}

			result.setRet(ret);
			Object info = AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					try {
						trustCertificate();

						String writeStr = "";
						try {

							String strret = apiUse.getStrEncode();
							writeStr = "apifct=" + mot + "&"
									+ "apiver=" + URLEncoder.encode("VTL0208", "UTF-8") + "&"
									+ "apireboot=" + ((apiUse.isRebootApi()) ? "1" : "0") + "&"
									+ "apiAdd7=" + ((gestionnaireFsv.isAddendum7()) ? "1" : "0")
									+ "&" + "apiAdd8=" + ((gestionnaireFsv.isAddendum8()) ? "1" :
									"0") + "&"
									+ "apiret=" + ret + "&"
									+ "apitrt=" + numTrt
									+ ((getModeExterne() instanceof String && getModeExterne()
									.trim().length() != 0) ?
									("&ModeExtVitale=" + URLEncoder
											.encode(getModeExterne(), "UTF-8")) :
									"");

							if (useSocket) {
								writeStr += "&socket=true";
							}

							if (modeLocal) {
								writeStr += "&local=true";
							}

							// Extra map entries, endPoint included, are sent only when the map
							// holds more than one entry.
							if (map instanceof Map && map.size() > 1) {
								for (Map.Entry<String, MessageHttp> elementMap : map
										.entrySet()) {
									writeStr += "&"
											+ URLEncoder.encode(elementMap.getKey(), "UTF-8") + "="
											+ URLEncoder.encode(elementMap.getValue().getContenu()
											.toString(), "UTF-8");
								}
							}

							// The output string is sent either URL-encoded as is, or gzipped,
							// Base64-encoded and URL-encoded with zipret=1, whichever is shorter:
							// 1200 characters plain against 300 compressed sends the compressed
							// form; on a tie the plain form is sent.
							if (strret != null && strret.trim().length() != 0) {
								// On compare et on prend le plus court

								String strZip = URLEncoder.encode(MimeEncode(zipCompress(strret
										.getBytes("UTF-8"))), "UTF-8");

								String strNor = URLEncoder.encode(strret, "UTF-8");

								if (debug) {
									System.out.println("\tDiff " + strNor.length() + "\t - " +
											strZip.length());
								}

								if (strNor.length() > strZip.length()) {
									writeStr += "&apistr=" + strZip + "&zipret=1";
								} else {
									writeStr += "&apistr=" + strNor;
								}

							}
						} catch (NullPointerException e) {
							// aucune chaine par apiUse
						}

						String strUrl = urlBase.toString() + map
								.get("endPoint")
								.getContenu()
								.toString();

						URL url = new URL(strUrl + "?cacheFix=" + Math.random());
						HttpURLConnection urlConn = writeUrl(url, writeStr);

						result.setLength(0);
						responseCode = urlConn.getResponseCode();

						// A non-200 status prints the error body and still returns true with an
						// empty result.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							result.append(readUrl(urlConn));
						} else {
							System.err.println(
									"Download Error (2): " + responseCode);
							InputStream errorStream = urlConn.getErrorStream();
							if (errorStream != null) {
								try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"))) {
									StringBuilder errorMsg = new StringBuilder();
									String line;
									while ((line = reader.readLine()) != null) {
										errorMsg.append(line).append("\n");
									}
									System.err.println(
											"Contenu erreur :\n" + errorMsg.toString());
								}
							} else {
								System.err
										.println("Aucune information dans le flux d'erreur.");
							}
						}
						urlConn.disconnect();
						// The reboot marker is sent once and then cleared.
						apiUse.setRebootApi(false);

						// NOTIFICATION VIA UNIQUEID
						if (notify) {
							notifyRetour(
									(uniqueId instanceof String && uniqueId.length() != 0) ?
											uniqueId :
											getUniqueId());
						}
						return true;
					} catch (ConnectException e) {
						System.out.println("ERREUR : ConnectException");
						e.printStackTrace();
					} catch (MalformedURLException me) {
						System.out.println("ERREUR : MalformedURLException");
						me.printStackTrace();
					} catch (IOException ioe) {
						System.out.println("ERREUR : IOException");

						ioe.printStackTrace();
					}

					if (notify) {
						notifyRetour(
								(uniqueId instanceof String && uniqueId.length() != 0) ?
										uniqueId :
										getUniqueId());
					}
					return false;
				}
			});
			return (Boolean) info;
		}
	}

	protected static StringBuilder readUrl(HttpURLConnection urlConn) throws IOException {

		// Reads the whole body, unzipping gzip, then maps each byte to one char from 0 to 255, so
		// UTF-8 text shows as one char per byte: "é" (0xC3 0xA9) becomes two chars. PCSC_LireSlot
		// relies on this to write files byte for byte.
		ByteArrayOutputStream uncompressedData = new ByteArrayOutputStream();

		readByteFromConnexion(urlConn.getContentEncoding(), urlConn.getInputStream(),
				uncompressedData);

		uncompressedData.close();

		byte[] listeByte = uncompressedData.toByteArray();
		StringBuilder result = new StringBuilder(listeByte.length);
		for (int index = 0; index < listeByte.length; index++) {

			result.append((char) (listeByte[index] & 0xFF));
		}
		return result;
	}

	protected HttpURLConnection writeUrl(URL url, String writeStr) throws IOException {
		// Opens a POST with the same no-cache, gzip and close headers as sendFileToUrl, writes the
		// body in UTF-8 and returns the connection for the caller to read.
		trustCertificate();
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setAllowUserInteraction(true);
		urlConn.setRequestProperty("Cache-Control", "no-cache");
		urlConn.setRequestProperty("Pragma", "no-cache");
		urlConn.setRequestMethod("POST");

		// tentative ouverture flux compressé
		urlConn.setRequestProperty("Accept-Encoding", "gzip");

		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);

		urlConn.setRequestProperty("Connection", "close");

		if (cookieApi instanceof String && cookieApi.length() != 0) {
			urlConn.setRequestProperty("Cookie", NOM_COOOKIE_JAVA + "=" + cookieApi);
		}

		OutputStream out = urlConn.getOutputStream();
		OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
		wout.write(writeStr);
		wout.flush();
		wout.close();
		out.close();
		return urlConn;
	}

	public GestionnaireFsv(FsvSV medSsv) {
		// Applet entry point; reads configuration as the server variant.
		this(medSsv, SERVEUR);
	}

	public static String getOsName() {
		return osName;
	}

	public GestionnaireFsv(FsvSV medSsv, boolean flgLireConfig) {
		// urlBase comes from the applet's code base; the engine version loaded is "10".
		if (medSsv instanceof FsvSV) {
			baseApplet = medSsv;
			urlBase = baseApplet.getCodeBase();
		}
		osName = System.getProperty("os.name").toLowerCase();

		String versionCdc;
		versionCdc = "10";

		chargeReferentiel(flgLireConfig, versionCdc, null);

	}

	public GestionnaireFsv(URL medSsv, boolean flgLireConfig, Object objetLocal) {
		// Connects to the given base URL, asks dmp.jsp for client init data with "initClient",
		// then loads the native engine with version "11", keeping objetLocal as baseParam.
		setUrl(medSsv);

		osName = System.getProperty("os.name").toLowerCase();

		trustCertificate();

		String versionCdc = "10";

		try {
			if (sendFileToUrl(null, "InfoLecteur", "initClient", "creeVIHF",
					"confPoste=initClient", "dmp.jsp")) {
				JSONParser parser = new JSONParser();
				JSONObject retourInit = (JSONObject) parser.parse(result.toString());
				if (retourInit instanceof JSONObject && retourInit.containsKey(VERSION_CDC_CLIENT)) {
					versionCdc = retourInit.get(VERSION_CDC_CLIENT).toString();
					if (!(versionCdc instanceof String)) {
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Version CdC forcée
		versionCdc = "11";
		chargeReferentiel(flgLireConfig, versionCdc, objetLocal);

		System.out.println("Version chargée : " + versionCdc + " via " + getBaseUrl());
	}

	/**
	 * A non-null URL becomes the base and clears the applet, so sendToUrl then posts over HTTP
	 * only when socket or distant mode is on.
	 */
	public void setUrl(URL medSsv) {
		if (medSsv instanceof URL) {
			baseApplet = null;
			urlBase = medSsv;
		}
	}

	/**
	 * Chargement du référentiel
	 */
	private void chargeReferentiel(final boolean flgLireConfig, final String versionCdc, Object objetLocalParam) {
		// With a base URL or an autonomous applet, the engine is built directly with versionCdc.
		// Otherwise it is built in a privileged block: an FsvServeur location, if any, is passed,
		// and version "11" is built as "10" then loaded with chargeFsv for "11". A failure there
		// is printed and may leave apiJnaSSv without an engine.
		baseParam = objetLocalParam;

		final GestionnaireFsv gestionnaireFsv = this;
		System.out.println("Chargement referentiel");
		if (urlBase instanceof URL || (baseApplet instanceof FsvSV && baseApplet.isModeAutonome())) {
			String systemRoot = System.getenv("SystemRoot");
			String systemDrive = System.getenv("SystemDrive");
			if (systemRoot == null) {
				systemRoot = "";
			}
			if (systemDrive == null) {
				systemDrive = "";
			}
			apiJnaSSv.put(getMoteurBaseApi(),
					new FsvJnaSv(
							gestionnaireFsv,
							false,
							versionCdc,
							null));

			InitializeApi(false, flgLireConfig);
		} else {
			try {

				AccessController.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						try {
							String[] typeTraitement = null;
							if ((baseParam instanceof FsvServeur) && ((FsvServeur) baseParam)
									.getLocalisationApi() instanceof
									String) {
								typeTraitement = new String[2];
								typeTraitement[0] = null;
								typeTraitement[1] = ((FsvServeur) baseParam).getLocalisationApi();
							}

							FsvJnaSv fsvJna;
							if (versionCdc.equals("11")) {
								fsvJna =
										new FsvJnaSv(gestionnaireFsv, false, "10", typeTraitement);
								fsvJna.chargeFsv(flgLireConfig, versionCdc, typeTraitement);
							} else {
								fsvJna = new FsvJnaSv(gestionnaireFsv, false, versionCdc,
										typeTraitement);
							}
							apiJnaSSv.put(getMoteurBaseApi(), fsvJna);
							InitializeApi(false, flgLireConfig);
						} catch (Exception e) {
							System.out.println("Exception");
							e.printStackTrace();
						}
						return null;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public GestionnaireFsv(String cheminApi, Map<String, String> properties) {
		this.baseApplet = null;
		// With flgMode true, loadBib sends nothing, so this constructor only clears the applet.
		InitializeApi(true);
	}

	private void InitializeApi(boolean flgMode, boolean flgLireConfig) {
		loadBib(flgMode, flgLireConfig);
	}

	/**
	 * Named, ordered list of ElementSection key/value pairs; addElement returns this for chaining.
	 */
	public class SectionWin {
		private List<ElementSection> section = new ArrayList<ElementSection>();
		private String name = "";

		public SectionWin(String name) {
			setName(name);
		}

		public SectionWin addElement(ElementSection elementSection) {
			section.add(elementSection);
			return this;
		}

		public void setSection(List<ElementSection> section) {
			this.section = section;
		}

		public List<ElementSection> getSection() {
			return section;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Key/value pair held by SectionWin; both default to "".
	 */
	public class ElementSection {
		private String key = "";
		private String value = "";

		public ElementSection(String key, String value) {
			setKey(key);
			setValue(value);
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private void InitializeApi(boolean flgMode) {
		loadBib(flgMode, SERVEUR);
	}

	/**
	 * With flgMode false and a base URL, uploads reader configuration files with "Fichier": on
	 * Linux and macOS io_comm.ini then galss.ini from the OS directory, galss.ini only if the
	 * first send succeeded; on Windows galss.ini from SystemRoot only. A missing file sends its
	 * bare name with empty content. Files are read byte by byte, one char per byte.
	 */
	public void loadBib(boolean flgMode, boolean flgLireConfig) {
		try {
			try {
				StringBuilder systemRoot = new StringBuilder();
				if (!flgMode && urlBase != null) {
					// The OS is chosen by substring of the lowercased os.name, tested in the order
					// linux, mac, win.
					if (getOsName().indexOf("linux") != -1) {
						systemRoot.setLength(0);
						systemRoot.append("/usr/local/galss");

						// SYSTEME
						File fileInputFile =
								new File(systemRoot.toString() + "/io_comm" + ".ini");
						boolean okSend = false;
						if (fileInputFile.exists()) {
							StringBuilder txt = new StringBuilder();
							FileInputStream fileInput = new FileInputStream(fileInputFile);
							int ch;
							while ((ch = fileInput.read()) != -1) {
								txt.append((char) ch);
							}
							fileInput.close();

							if (sendFileToUrl(null, "Fichier", fileInputFile.getAbsolutePath(),
									txt.toString())) {
								if (debug) {
									System.out.println(" OK: " + fileInputFile.getAbsolutePath());
								}
								okSend = true;
							} else {
								if (debug) {
									System.out.println(
											" ANOMALIE SENDING: " + fileInputFile.getAbsolutePath());
								}
							}

						} else {
							if (sendFileToUrl(null, "Fichier", "io_comm" + ".ini", "")) {
								okSend = true;
							}
						}

						if (okSend) {

							okSend = false;
							fileInputFile = new File(systemRoot.toString() + "/galss" + ".ini");

							if (fileInputFile.exists()) {

								StringBuilder txt = new StringBuilder();
								FileInputStream fileInput = new FileInputStream(fileInputFile);
								int ch;
								while ((ch = fileInput.read()) != -1) {
									txt.append((char) ch);
								}
								fileInput.close();
								if (sendFileToUrl(null, "Fichier", fileInputFile.getAbsolutePath(),
										txt.toString())) {
									if (debug) {
										System.out.println(" OK: " + fileInputFile.getAbsolutePath());
									}
									okSend = true;
								} else {
									System.out.println(
											" ANOMALIE SENDING: " + fileInputFile.getAbsolutePath());
								}

							} else {
								sendFileToUrl(null, "Fichier", "galss" + ".ini", "");
							}
						}

					} else if (getOsName().indexOf("mac") != -1) {
						systemRoot.setLength(0);
						systemRoot.append("/Library/Preferences");

						// SYSTEME

						boolean okSend = false;
						File fileInputFile =
								new File(systemRoot.toString() + "/io_comm" + ".ini");

						if (fileInputFile.exists()) {
							StringBuilder txt = new StringBuilder();
							FileInputStream fileInput = new FileInputStream(fileInputFile);
							int ch;
							while ((ch = fileInput.read()) != -1) {
								txt.append((char) ch);
							}
							fileInput.close();
							if (sendFileToUrl(null, "Fichier", fileInputFile.getAbsolutePath(),
									txt.toString())) {
								System.out.println(" OK: " + fileInputFile.getAbsolutePath());
								okSend = true;
							} else {
								System.out.println(
										" ANOMALIE SENDING: " + fileInputFile.getAbsolutePath());
							}

						} else {
							if (sendFileToUrl(null, "Fichier", "io_comm" + ".ini", "")) {
								okSend = true;
							}
						}
						if (okSend) {

							okSend = false;

							fileInputFile = new File(systemRoot.toString() + "/galss" + ".ini");
							if (fileInputFile.exists()) {

								StringBuilder txt = new StringBuilder();
								FileInputStream fileInput = new FileInputStream(fileInputFile);
								int ch;
								while ((ch = fileInput.read()) != -1) {
									txt.append((char) ch);
								}
								fileInput.close();
								if (sendFileToUrl(null, "Fichier", fileInputFile.getAbsolutePath(),
										txt.toString())) {
									System.out.println(" OK: " + fileInputFile.getAbsolutePath());
									okSend = true;
								} else {
									System.out.println(
											" ANOMALIE SENDING: " + fileInputFile.getAbsolutePath());
								}

							} else {
								sendFileToUrl(null, "Fichier", "galss" + ".ini", "");
							}
						}
					} else if (getOsName().indexOf("win") != -1) {
						systemRoot.append(System.getenv("SystemRoot"));

						// SYSTEME SEULEMENT
						File fileInputFile = new File(systemRoot.toString() + "/galss" + ".ini");

						if (fileInputFile.exists()) {

							StringBuilder txt = new StringBuilder();
							FileInputStream fileInput = new FileInputStream(fileInputFile);
							int ch;
							while ((ch = fileInput.read()) != -1) {
								txt.append((char) ch);
							}
							fileInput.close();
							if (sendFileToUrl(null, "Fichier", fileInputFile.getAbsolutePath(),
									txt.toString())) {
								System.out.println(" OK: " + fileInputFile.getAbsolutePath());
							} else {
								System.out.println(
										" ANOMALIE SENDING: " + fileInputFile.getAbsolutePath());
							}

						} else {
							sendFileToUrl(null, "Fichier", "galss" + ".ini", "");
						}
					} else {
						systemRoot.append(System.getenv("SystemRoot"));
					}
				}
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (AccessControlException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True once chargeReferentiel stored an engine under baseApi.
	 */
	public boolean isOkSsv() {
		return apiJnaSSv.get(getMoteurBaseApi()) instanceof FsvJnaSv;
	}

	/**
	 * When an engine is loaded, ends the native libraries: SSV, then STS and SRT in client-server
	 * mode, then MICA; errors are swallowed.
	 */
	public void close() {
		final FsvJnaSv apiUse = apiJnaSSv.get(getMoteurBaseApi());
		try {
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run() {
					if (isOkSsv()) {
						try {
							apiUse.getFsvSsv67().SSV_TermLIB();
							if (apiUse.isModeClientServeur()) {
								apiUse.getFsvSts().STS_TermLIB();
								apiUse.getFsvSrt().SRT_TermLIB();

							}

							if (iMica instanceof IMica) {
								iMica.MICA_Terminer();
							}

						} catch (Exception e) {
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the lowercase hex SHA-256 of a readable file, or "" when the file is missing, not a
	 * file, unreadable or fails to read.
	 */
	public static String sha256sum(File file) {
		if ((file.exists()) && (file.isFile()) && (file.canRead())) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				DigestInputStream dis = new DigestInputStream(new FileInputStream(file), md);

				dis.on(true);
				byte[] buf = new byte[8192];
				while (dis.read(buf) != -1) {
				}
				byte[] b = md.digest();
				dis.close();

				return getHexString(b);
			} catch (Exception ex) {
				ex.printStackTrace();
				return "";
			}
		}
		System.out.println("impossible de trouver le fichier : " + file.getAbsolutePath());

		return "";
	}

	private static String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// %x on a Byte prints negative values as unsigned 8-bit, and values 0 to 15 get a
			// leading zero: 0x0A gives "0a", -1 gives "ff".
			if ((b <= 15) && (b >= 0)) {
				sb.append('0');
			}
			sb.append(String.format("%x", new Object[]{b}));
		}
		return sb.toString();
	}

	public FluxFsvRetour getResult() {
		return result;
	}

	public void initScor() {
		clNumerise = new Numerise();
		clNumerise.init();
	}

	public Map<String, List<String>> getPropertiesUrlreturn() {
		return propertiesUrlreturn;
	}

	public void clearPropertiesUrlreturn() {
		propertiesUrlreturn = null;
	}

	public void setCookieApi(String cookieApi) {
		this.cookieApi = cookieApi;
	}

	public String getCookieApi() {
		return cookieApi;
	}

	public void setSocketUse(boolean usage) {
		this.useSocket = usage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setDistant(boolean usage) {
		this.useDistant = usage;
	}

	public void setModeLocal(boolean b) {
		modeLocal = b;

	}

	public String getParamVersionSecure() {
		return paramVersionSecure;
	}

	public void setParamVersionSecure(String paramVersionSecure) {
		this.paramVersionSecure = paramVersionSecure;
	}

	public static boolean isOkMicaTlsi() {
		return okMicaTlsi;
	}

	public String getModeExterne() {
		return modeExterne;
	}

	public void setModeExterne(String modeExterne) {
		this.modeExterne = modeExterne;
	}

	/**
	 * Gzips at best compression; returns null for null or empty input or an IOException.
	 */
	public static byte[] zipCompress(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out) {
				{
					def.setLevel(Deflater.BEST_COMPRESSION);
				}
			};
			gzip.write(data);
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts "crahsSlot" with the slot cached under the terminal's name when there is one, then
	 * passes the terminal to supprimeTerminal. Returns false on every path.
	 */
	public synchronized static boolean stopThread(String uniqueId,
	                                              GestionnaireFsv gestionnaireFsv, TerminalInfo termInfo,
	                                              CardTerminal terminalTh) {
		if (debug) {
			System.out.println("\t\tTest stopThread " + terminalTh.getName());
		}
		if (cacheLecteur instanceof CacheLecteurClient) {
			@SuppressWarnings("unchecked")
			CpsInfo cpsCacheLecteur =
					cacheLecteur.getListeSlot().get(terminalTh.getName());
			if (cpsCacheLecteur instanceof CpsInfo) {

				// Thread crash
				gestionnaireFsv.sendFileToUrl(uniqueId, "InfoLecteur", "crahsSlot",
						String.valueOf(cpsCacheLecteur.getSlot()));

				TerminalSurveillance insLec = gestionnaireFsv.getTerminalSurveillance();
				if (insLec instanceof TerminalSurveillance) {
					supprimeTerminal(termInfo, terminalTh, cacheLecteur, insLec,
							gestionnaireFsv.listeGeneralThread);

				}
			} else {
				if (debug) {
					System.out.println("cacheLecteur.getListeSlot() non trouvé");
				}

			}
		} else {
			if (debug) {
				System.out.println("cacheLecteur non init");
			}
		}

		return false;
	}

	private static synchronized boolean supprimeTerminal(TerminalInfo termInfo,
	                                                     CardTerminal terminalTh, CacheLecteurClient cachelecteur,
	                                                     TerminalSurveillance insLec, List<Thread> listeGeneralThread) {
		return false;
	}

	/**
	 * Two lowercase hex digits per byte: {0x01, 0xAB} gives "01ab"; the 16 extra chars are spare
	 * capacity.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilderCustom builder = new StringBuilderCustom(bytes.length * 2 + 16);

		for (byte b : bytes) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	public static CacheLecteurClient getCacheLecteur() {
		return cacheLecteur;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Suppression d'un id unique_Id
	 *
	 * @param uniqueIdAppel NB Ne peut pas être supprimée tant que toutes les
	 *                      notifications ne sont pas retournées
	 */
	public void removeUniqueId(String uniqueIdAppel) {
		if ((uniqueIdAppel instanceof String && uniqueIdAppel.trim().length() != 0)) {

			if (debug) {
				System.out.println("\nremoveUniqueId => " + uniqueId + "\t" + setUniqueId.size());
			}
		}
	}

	/**
	 * Sets the fallback id and, the first time an id is seen, registers a new Boolean for it; new
	 * Boolean gives each id its own monitor, which the shared Boolean.TRUE would not.
	 */
	public void setUniqueId(String uniqueIdAppel) {
		if (uniqueIdAppel instanceof String && uniqueIdAppel.length() != 0) {
			this.uniqueId = uniqueIdAppel;

			if (setUniqueId.get(uniqueIdAppel) == null) {
				setUniqueId.put(uniqueId, new Boolean(true));
			}
		}
	}

	public static Boolean getSetUniqueId(String uniqueId) {
		return setUniqueId.get(uniqueId);
	}

	/**
	 * If the id is registered, blocks until a notifyRetour for it; if not, it registers the id and
	 * returns at once, so the first call for an id does not wait. An interrupt is printed and ends
	 * the wait.
	 */
	public void waitUniqueId(String uniqueId) {
		if (debug) {
			System.out.println( "wait on" );
		}
		try {
			// Gestion du uniqueID pour les traitements non synchronisé
			if ((uniqueId instanceof String && uniqueId.length() != 0)) {
				if(debug) {
					System.out.println("\nwaitUniqueId DEBUT=> " + uniqueId + "\t" + setUniqueId
							.size());
				}

				Boolean valeurPourBlocage = getSetUniqueId(uniqueId);
				if (valeurPourBlocage instanceof Boolean) {
					synchronized (valeurPourBlocage) {
						valeurPourBlocage.wait();
					}
				}
				else {
					// On ajoute l'identifiant pour synchronisation
					this.setUniqueId(uniqueId);


				}

				if(debug) {
					System.out.println("\nwaitUniqueId FIN=> " + uniqueId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (debug) {
			System.out.println( "wait off" );
		}

	}

	/**
	 * notify wakes one thread waiting on the id's monitor; ids not registered are ignored.
	 */
	public static void notifyRetour(String uniqueId) {
		if ((uniqueId instanceof String && uniqueId.length() != 0) && (setUniqueId
				.get(uniqueId) instanceof Boolean)) {
			if (debug) {
				System.out.println("\nnotifyRetour DEBUT=> " + uniqueId);
			}

			synchronized (setUniqueId.get(uniqueId)) {
				setUniqueId.get(uniqueId).notify();
			}
			if (debug) {
				System.out.println(
						"\nnotifyRetour FIN=> " + uniqueId + "\t" + setUniqueId.size());
			}
		} else {
			if (debug) {
				System.out.println("\nnotifyRetour NON TROUVE=> " + uniqueId);
			}
		}

	}

	public boolean isAddendum7() {
		return addendum7;
	}

	public void setAddendum7(boolean addendum7) {
		this.addendum7 = addendum7;
	}

	public boolean isAddendum8() {
		return addendum8;
	}

	public void setAddendum8(boolean addendum8) {
		this.addendum8 = addendum8;
	}

	/**
	 * Static, so one busy flag covers every instance.
	 */
	public static Boolean isTraitementEncours() {
		return traitementEncours;
	}

	public static void setTraitementEncours(Boolean traitementEncours) {
		GestionnaireFsv.traitementEncours = traitementEncours;
	}

}
