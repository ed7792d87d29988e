/*
 * Stand-in for the web application's server (the agent's urlServeur, e.g. http://127.0.0.1:8090/fse/).
 * The agent posts its reports to <urlServeur>applet/FsvServeurCall and <urlServeur>applet/dmp.jsp
 * (form fields mot/fichier/contenu, or apifct/apiret/apistr) and GETs files from <urlServeur>applet/.
 * This server answers from the data folder (default stubs/serveur) and logs every call on one line of
 * stdout with its decoded fields (apistr Base64-decoded, gunzipped when zipret=1; confPoste decoded).
 *
 * Run: java stubs/ServeurWeb.java <port> [dataDir]     (port 0: a free port; listens on 127.0.0.1 only)
 *
 * Data folder:
 *   reponses/<mot>-<fichier>.<xml|json|txt>, reponses/<mot>.<ext>  replies to mot=... posts (fichier: its base name)
 *   reponses/getListeLecteur.xml                                   the readers; setLecteur/getLecteur pick one of them
 *   poste/liste.json, poste/fichiers/                              the workstation update (MajPosteLocal/GetPosteLocal)
 *   applet/<name> (or <name>)                                      files served to GET <urlServeur>applet/<name>
 * In every text file served, @STUBS@ is the absolute path of the stubs folder (the data folder's parent),
 * @TMP@ the temporary folder, @CONTENU@ the contenu field of the request, @DMP_PORT@ the DMP_PORT
 * environment variable (default 8443). Text replies are sent in ISO-8859-1, declared in the
 * Content-Type header and in the prolog of XML replies.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServeurWeb {

	private static File dataDir;
	private static String cheminStubs;
	/** Lecteur choisi (setLecteur) par session */
	private static final Map<String, String> lecteurChoisi = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		dataDir = new File(args.length > 1 ? args[1] : "stubs/serveur").getAbsoluteFile();
		cheminStubs = dataDir.getParentFile().getAbsolutePath();
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		serveur.createContext("/", ServeurWeb::traite);
		serveur.setExecutor(Executors.newCachedThreadPool());
		serveur.start();
		journal("ServeurWeb ecoute sur http://127.0.0.1:" + serveur.getAddress().getPort() + "/fse/");
	}

	private static synchronized void journal(String ligne) {
		System.out.println(ligne);
		System.out.flush();
	}

	private static void traite(HttpExchange ex) throws IOException {
		try {
			String chemin = ex.getRequestURI().getPath();
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String session = session(cookie);
			byte[] corps = ex.getRequestBody().readAllBytes();
			Map<String, String> champs = new LinkedHashMap<String, String>();
			if (ex.getRequestURI().getRawQuery() != null) decodeForm(ex.getRequestURI().getRawQuery(), champs);
			decodeForm(new String(corps, StandardCharsets.UTF_8), champs);
			champs.remove("cacheFix");

			StringBuilder ligne = new StringBuilder("APPEL ").append(ex.getRequestMethod()).append(' ').append(chemin)
					.append(" cookie=").append(cookie);
			for (Map.Entry<String, String> e : champs.entrySet()) {
				String valeur = e.getValue();
				if (e.getKey().equals("apistr")) valeur = decodeApistr(valeur, "1".equals(champs.get("zipret")));
				else if (e.getKey().equals("confPoste")) valeur = decodeBase64Texte(valeur);
				ligne.append(' ').append(e.getKey()).append('=').append(valeur.replace("\r", "\\r").replace("\n", "\\n"));
			}
			journal(ligne.toString());

			if (ex.getRequestMethod().equals("GET")) {
				String nom = chemin.contains("/applet/") ? chemin.substring(chemin.indexOf("/applet/") + 8) : chemin.substring(chemin.lastIndexOf('/') + 1);
				File f = new File(new File(dataDir, "applet"), nom);
				if (!f.isFile()) f = new File(dataDir, nom);
				if (nom.contains("..") || !f.isFile()) {
					envoie(ex, 404, "text/plain", "absent".getBytes(StandardCharsets.ISO_8859_1), null);
				} else {
					envoieFichier(ex, f, champs.get("contenu"), null);
				}
				return;
			}
			String contenu = champs.get("contenu");
			if (champs.containsKey("apifct")) {
				repondApi(ex, champs);
				return;
			}
			String mot = champs.getOrDefault("mot", "");
			String fichier = new File(champs.getOrDefault("fichier", "")).getName();
			String nouveauCookie = null;
			if (mot.equals("getInstance")) {
				nouveauCookie = "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "; Path=/fse";
			}
			if (mot.equals("MajPosteLocal")) {
				envoie(ex, 200, "application/json", listePoste().getBytes(StandardCharsets.ISO_8859_1), null);
				return;
			}
			if (mot.equals("GetPosteLocal")) {
				File f = fichierPoste(Integer.parseInt(contenu.trim()));
				if (f == null) envoie(ex, 404, "text/plain", new byte[0], null);
				else envoie(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), null);
				return;
			}
			if (mot.equals("setLecteur") || mot.equals("getLecteur")) {
				if (mot.equals("setLecteur")) lecteurChoisi.put(session, contenu == null ? "" : contenu.trim());
				String numero = lecteurChoisi.getOrDefault(session, "0");
				Element lecteur = lecteur(numero);
				if (lecteur == null) {
					envoie(ex, 200, "text/xml", ("<erreur lecteur=\"" + xml(numero) + "\">lecteur inconnu</erreur>").getBytes(StandardCharsets.ISO_8859_1), null);
				} else {
					envoie(ex, 200, "text/xml", texteXml(lecteur).getBytes(StandardCharsets.ISO_8859_1), null);
				}
				return;
			}
			File f = reponse(mot + "-" + fichier);
			if (f == null) f = reponse(mot);
			if (f != null) {
				envoieFichier(ex, f, contenu, nouveauCookie);
			} else {
				envoie(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.ISO_8859_1), nouveauCookie);
			}
		} catch (Exception e) {
			journal("ERREUR " + e);
			envoie(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.ISO_8859_1), null);
		}
	}

	private static String session(String cookie) {
		if (cookie != null) {
			Matcher m = Pattern.compile("JSESSIONID=([^;\\s]*)").matcher(cookie);
			if (m.find()) return m.group(1);
		}
		return "";
	}

	private static void decodeForm(String texte, Map<String, String> champs) {
		for (String paire : texte.split("&")) {
			if (paire.isEmpty()) continue;
			int pos = paire.indexOf('=');
			String cle = pos == -1 ? paire : paire.substring(0, pos);
			String valeur = pos == -1 ? "" : paire.substring(pos + 1);
			try {
				champs.put(URLDecoder.decode(cle, "UTF-8"), URLDecoder.decode(valeur, "UTF-8"));
			} catch (Exception e) {
				champs.put(cle, valeur);
			}
		}
	}

	/** apistr : (gzip si zipret=1 puis) Base64 du texte Base64 de la zone de sortie ou du JSON */
	private static byte[] payload(String apistr, boolean zip) throws IOException {
		String texte = apistr;
		if (zip) {
			byte[] gz = Base64.getMimeDecoder().decode(apistr);
			texte = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
		}
		return Base64.getMimeDecoder().decode(texte.trim());
	}

	private static String decodeApistr(String apistr, boolean zip) {
		try {
			byte[] octets = payload(apistr, zip);
			if (estTexte(octets)) return new String(octets, StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder("zone");
			for (Object[] g : zone(octets)) sb.append(" groupe").append(g[0]).append(g[1]);
			return sb.toString();
		} catch (Exception e) {
			return apistr + " (non decode : " + e + ")";
		}
	}

	private static String decodeBase64Texte(String valeur) {
		try {
			byte[] octets = Base64.getMimeDecoder().decode(valeur);
			String texte = new String(octets, StandardCharsets.UTF_8);
			return estTexte(octets) && !texte.contains("\uFFFD") ? texte : valeur;
		} catch (Exception e) {
			return valeur;
		}
	}

	private static boolean estTexte(byte[] octets) {
		if (octets.length == 0) return true;
		for (byte b : octets) {
			if ((b & 0xFF) < 0x20 && b != '\n' && b != '\r' && b != '\t') return false;
		}
		return true;
	}

	private static int[] longueur(byte[] z, int pos) {
		int l = z[pos] & 0xFF;
		if (l < 0x80) return new int[] { l, pos + 1 };
		int n = l - 0x80, v = 0;
		for (int i = 0; i < n; i++) v = (v << 8) | (z[pos + 1 + i] & 0xFF);
		return new int[] { v, pos + 1 + n };
	}

	/** Zone de sortie FSV : groupes (numero sur 2 octets, longueur, champs longueur+valeur) */
	private static List<Object[]> zone(byte[] z) {
		List<Object[]> groupes = new java.util.ArrayList<Object[]>();
		int pos = 0;
		while (pos < z.length) {
			int groupe = ((z[pos] & 0xFF) << 8) | (z[pos + 1] & 0xFF);
			int[] lg = longueur(z, pos + 2);
			int fin = lg[1] + lg[0];
			if (fin > z.length) throw new IllegalArgumentException("zone tronquee");
			List<String> valeurs = new java.util.ArrayList<String>();
			pos = lg[1];
			while (pos < fin) {
				int[] lc = longueur(z, pos);
				valeurs.add(new String(z, lc[1], lc[0], StandardCharsets.ISO_8859_1));
				pos = lc[1] + lc[0];
			}
			groupes.add(new Object[] { groupe, valeurs });
		}
		return groupes;
	}

	private static void repondApi(HttpExchange ex, Map<String, String> champs) throws Exception {
		String fct = champs.get("apifct");
		if (fct.equals("PCSC_DmpValideServeur")) {
			// la chaîne du serveur DMP (certificat "0") doit être émise par l'AC de test de stubs/cps/token.sh
			String json = new String(payload(champs.get("apistr"), "1".equals(champs.get("zipret"))), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"value\":\"([^\"]*)\"").matcher(json);
			String rep = "{\"ret\":\"1\",\"throw\":\"Chaine du serveur DMP refusee\"}";
			if (m.find()) {
				java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
				java.security.cert.Certificate c = cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(m.group(1).replace("\\/", "/"))));
				try (java.io.InputStream in = new java.io.FileInputStream(new File(cheminStubs, "cps/genere/ac.pem"))) {
					c.verify(cf.generateCertificate(in).getPublicKey());
					rep = "{\"ret\":\"0\"}";
				} catch (Exception e) {
					journal("PCSC_DmpValideServeur refuse : " + e);
				}
			}
			envoie(ex, 200, "application/json", rep.getBytes(StandardCharsets.ISO_8859_1), null);
			return;
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element racine = doc.createElement("apiRetour");
		doc.appendChild(racine);
		racine.setAttribute("fonction", fct);
		racine.setAttribute("apiret", champs.getOrDefault("apiret", ""));
		racine.setAttribute("apitrt", champs.getOrDefault("apitrt", ""));
		if (champs.containsKey("apistr")) {
			byte[] octets = payload(champs.get("apistr"), "1".equals(champs.get("zipret")));
			List<Object[]> groupes = null;
			if (!estTexte(octets)) {
				try {
					groupes = zone(octets);
				} catch (Exception e) {
					groupes = null;
				}
			}
			if (groupes != null) {
				for (Object[] g : groupes) {
					Element eg = doc.createElement("groupe");
					eg.setAttribute("value", String.valueOf(g[0]));
					racine.appendChild(eg);
					int index = 1;
					for (Object v : (List<?>) g[1]) {
						Element c = doc.createElement("champ");
						c.setAttribute("index", String.valueOf(index++));
						c.setAttribute("valeur", v.toString());
						eg.appendChild(c);
					}
				}
			} else if (estTexte(octets)) {
				Element t = doc.createElement("donnees");
				t.setTextContent(new String(octets, StandardCharsets.UTF_8));
				racine.appendChild(t);
			} else {
				Element t = doc.createElement("base64");
				t.setTextContent(Base64.getEncoder().encodeToString(octets));
				racine.appendChild(t);
			}
		}
		envoie(ex, 200, "text/xml", texteXml(racine).getBytes(StandardCharsets.ISO_8859_1), null);
	}

	private static File reponse(String cle) {
		for (String ext : new String[] { ".xml", ".json", ".txt" }) {
			File f = new File(new File(dataDir, "reponses"), cle + ext);
			if (f.isFile()) return f;
		}
		return null;
	}

	private static String substitue(String texte, String contenu) {
		return texte.replace("@STUBS@", cheminStubs).replace("@TMP@", new File(System.getProperty("java.io.tmpdir")).getAbsolutePath())
				.replace("@CONTENU@", contenu == null ? "" : contenu)
				.replace("@DMP_PORT@", System.getenv().getOrDefault("DMP_PORT", "8443"));
	}

	private static String typeDe(File f) {
		String n = f.getName();
		if (n.endsWith(".xml")) return "text/xml";
		if (n.endsWith(".json")) return "application/json";
		if (n.endsWith(".txt") || n.endsWith(".ini")) return "text/plain";
		return "application/octet-stream";
	}

	private static void envoieFichier(HttpExchange ex, File f, String contenu, String cookie) throws IOException {
		String type = typeDe(f);
		byte[] octets = Files.readAllBytes(f.toPath());
		if (!type.equals("application/octet-stream")) {
			octets = substitue(new String(octets, StandardCharsets.UTF_8), contenu).getBytes(StandardCharsets.ISO_8859_1);
		}
		envoie(ex, 200, type, octets, cookie);
	}

	private static void envoie(HttpExchange ex, int code, String type, byte[] octets, String cookie) throws IOException {
		if (type.equals("text/xml")) {
			octets = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
					+ new String(octets, StandardCharsets.ISO_8859_1).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "")).getBytes(StandardCharsets.ISO_8859_1);
		}
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("application/octet") ? "" : "; charset=ISO-8859-1"));
		if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
		ex.sendResponseHeaders(code, octets.length == 0 ? -1 : octets.length);
		if (octets.length != 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(octets);
			}
		}
		ex.close();
	}

	// ---- Poste de travail : poste/liste.json [{"name","loc","action","source"}], fichiers dans poste/fichiers/

	private static String listePoste() throws Exception {
		String texte = substitue(new String(Files.readAllBytes(new File(dataDir, "poste/liste.json").toPath()), StandardCharsets.UTF_8), null);
		// chaque entrée "copie" reçoit le md5 du fichier servi et son index de téléchargement
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(texte);
		StringBuilder sb = new StringBuilder();
		int index = 0;
		while (m.find()) {
			String entree = m.group();
			if (entree.contains("\"copie\"")) {
				File f = fichierPoste(index);
				entree = entree.substring(0, entree.length() - 1) + ",\"md5\":\"" + md5(f) + "\",\"indexRet\":\"" + index + "\"}";
			}
			index++;
			m.appendReplacement(sb, Matcher.quoteReplacement(entree));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static File fichierPoste(int indexRet) throws Exception {
		String texte = new String(Files.readAllBytes(new File(dataDir, "poste/liste.json").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(texte);
		int index = 0;
		while (m.find()) {
			if (index++ == indexRet) {
				Matcher s = Pattern.compile("\"(source|name)\"\\s*:\\s*\"([^\"]*)\"").matcher(m.group());
				String nom = null;
				while (s.find()) {
					if (nom == null || s.group(1).equals("source")) nom = s.group(2);
				}
				File f = new File(new File(dataDir, "poste/fichiers"), nom);
				return f.isFile() ? f : null;
			}
		}
		return null;
	}

	private static String md5(File f) throws Exception {
		byte[] h = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		StringBuilder sb = new StringBuilder();
		for (byte b : h) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// ---- Lecteurs : reponses/getListeLecteur.xml, un élément lecteur par lecteur, attribut numero

	private static Element lecteur(String numero) throws Exception {
		File f = reponse("getListeLecteur");
		if (f == null) return null;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(substitue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), null).getBytes(StandardCharsets.UTF_8)));
		NodeList liste = doc.getElementsByTagName("lecteur");
		for (int i = 0; i < liste.getLength(); i++) {
			Element e = (Element) liste.item(i);
			if (e.getAttribute("numero").equals(numero)) return e;
		}
		return null;
	}

	private static String texteXml(Node n) throws Exception {
		StringWriter sw = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(n), new StreamResult(sw));
		return sw.toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
