/**
 * Tient lieu du web service du DMP : un serveur HTTPS sur 127.0.0.1 qui exige un certificat client émis
 * par l'AC de test de stubs/cps/token.sh (celui d'authentification de la carte CPS de SoftHSM).
 * Une requête SOAP postée reçoit une réponse SOAP qui nomme le sujet du certificat client et renvoie
 * l'élément du Body reçu ; une requête qui n'est pas une enveloppe SOAP reçoit une SOAP Fault en 500.
 * Le chemin /redirige renvoie (307) vers /dmp. Chaque appel est journalisé sur la sortie standard.
 *
 * Usage : java stubs/dmp/ServeurDmp.java <port> [dossier des certificats, défaut stubs/cps/genere] [autosigne]
 * "autosigne" présente un certificat de serveur que l'AC de test n'a pas émis.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServeurDmp {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path dossier = Paths.get(args.length > 1 ? args[1] : "stubs/cps/genere");
		String nom = args.length > 2 && args[2].equals("autosigne") ? "dmp-autosigne" : "dmp";

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ac = lireCertificat(cf, dossier.resolve("ac.pem"));
		X509Certificate certServeur = lireCertificat(cf, dossier.resolve(nom + ".pem"));
		PrivateKey cle = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(lirePem(dossier.resolve(nom + ".p8"))));

		KeyStore ksCle = KeyStore.getInstance("PKCS12");
		ksCle.load(null, null);
		Certificate[] chaine = nom.equals("dmp") ? new Certificate[] { certServeur, ac } : new Certificate[] { certServeur };
		ksCle.setKeyEntry("dmp", cle, "dmp".toCharArray(), chaine);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ksCle, "dmp".toCharArray());

		KeyStore ksConfiance = KeyStore.getInstance("PKCS12");
		ksConfiance.load(null, null);
		ksConfiance.setCertificateEntry("ac", ac);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ksConfiance);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		serveur.createContext("/", ServeurDmp::traite);
		serveur.start();
		System.out.println("ServeurDmp https://127.0.0.1:" + serveur.getAddress().getPort() + "/ certificat " + certServeur.getSubjectX500Principal());
	}

	private static void traite(HttpExchange ex) {
		try {
			String client;
			try {
				client = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().toString();
			} catch (Exception e) {
				client = "aucun";
			}
			byte[] corps = ex.getRequestBody().readAllBytes();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				corps = new GZIPInputStream(new ByteArrayInputStream(corps)).readAllBytes();
			}
			String chemin = ex.getRequestURI().getPath();
			System.out.println("ServeurDmp client=" + client + " " + ex.getRequestMethod() + " " + chemin + " " + corps.length + " octets");

			if (chemin.equals("/redirige")) {
				ex.getResponseHeaders().set("Location", "https://127.0.0.1:" + ex.getLocalAddress().getPort() + "/dmp");
				ex.sendResponseHeaders(307, -1);
				ex.close();
				return;
			}

			String ns = "http://www.w3.org/2003/05/soap-envelope";
			Element elementRecu = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
				db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
				Document requete = db.parse(new ByteArrayInputStream(corps));
				Element env = requete.getDocumentElement();
				if (env.getLocalName().equals("Envelope")) {
					ns = env.getNamespaceURI();
					for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element && n.getLocalName().equals("Body")) {
							for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
								if (m instanceof Element) {
									elementRecu = (Element) m;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				elementRecu = null;
			}

			String reponse;
			int code;
			if (elementRecu == null) {
				code = 500;
				reponse = "<soap:Envelope xmlns:soap=\"" + ns + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
						+ "<soap:Reason><soap:Text xml:lang=\"fr\">Requete SOAP invalide</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>";
			} else {
				code = 200;
				reponse = "<soap:Envelope xmlns:soap=\"" + ns + "\"><soap:Body><ReponseDmp><certificatClient>" + echappe(client)
						+ "</certificatClient><requete>" + texte(elementRecu) + "</requete></ReponseDmp></soap:Body></soap:Envelope>";
			}
			byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			ex.sendResponseHeaders(code, octets.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(octets);
			}
			System.out.println("ServeurDmp reponse " + code + " " + reponse);
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private static String texte(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(sw));
		return sw.toString();
	}

	private static String echappe(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static X509Certificate lireCertificat(CertificateFactory cf, Path p) throws Exception {
		try (InputStream in = Files.newInputStream(p)) {
			return (X509Certificate) cf.generateCertificate(in);
		}
	}

	private static byte[] lirePem(Path p) throws Exception {
		String pem = Files.readString(p).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return Base64.getDecoder().decode(pem);
	}
}
