package fr.welsarel.assertion.commun;

import com.encodage.Base64;

import fr.welsarel.assertion.cps.CpsInfo;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Assertion SAML 2.0 : Issuer (avec son Format), Subject/NameID (avec son NameQualifier), les
 * attributs, et, si demandé, sa signature XML enveloppée calculée par la carte au travers de
 * signFac (SignedInfo canonisé en C14N exclusive).
 */
public abstract class AbstractAssertionBuilder {

	public static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
	public static final String ALGO_C14N_EXCL = "http://www.w3.org/2001/10/xml-exc-c14n#";
	public static final String ALGO_ENVELOPPE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public static final String ALGO_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

	protected String issuer;
	protected String issuerFormat;
	protected String nameID;
	protected String nameQualifier;
	protected ISignatureFactory signFac;

	// attributs de l'assertion, dans l'ordre d'ajout
	private Map<String, String> attributs = new LinkedHashMap<String, String>();

	public AbstractAssertionBuilder() {
	}

	public AbstractAssertionBuilder(String name, String value) {
		addAttribute(name, value);
	}

	public void addAttribute(String name, String value) {
		attributs.put(name, value);
	}

	/**
	 * Ressource (lecteur) et fabrique de signature de l'assertion ; sans objet par défaut.
	 */
	public void setRessource(JSONObject objConfigServeurJava, String nomRessource, boolean sign) throws AssertionException {
	}

	/**
	 * Assertion de l'émetteur donné, signée si signature.
	 */
	public Node createAssertion(String issuer, boolean signature) throws AssertionException {
		this.issuer = issuer;
		return buildAssertion(signature, null).getFirstChild();
	}

	/**
	 * Construit le document de l'assertion ; si sign, la signe avec signFac et la carte cps.
	 */
	public Document buildAssertion(boolean sign, CpsInfo cps) throws AssertionException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();

			String id = "_" + UUID.randomUUID().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Element assertion = doc.createElementNS(NS_SAML, "saml2:Assertion");
			assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml2", NS_SAML);
			assertion.setAttribute("ID", id);
			assertion.setIdAttribute("ID", true);
			assertion.setAttribute("IssueInstant", sdf.format(new Date()));
			assertion.setAttribute("Version", "2.0");
			doc.appendChild(assertion);

			// Issuer
			Element elIssuer = creeElement(doc, assertion, NS_SAML, "saml2:Issuer", issuer);
			if (issuerFormat != null) {
				elIssuer.setAttribute("Format", issuerFormat);
			}

			// Subject
			Element subject = creeElement(doc, assertion, NS_SAML, "saml2:Subject", null);
			Element elNameID = creeElement(doc, subject, NS_SAML, "saml2:NameID", nameID);
			if (nameQualifier != null) {
				elNameID.setAttribute("NameQualifier", nameQualifier);
			}

			// Attributs
			if (attributs.size() != 0) {
				Element statement = creeElement(doc, assertion, NS_SAML, "saml2:AttributeStatement", null);
				for (Map.Entry<String, String> attr : attributs.entrySet()) {
					Element elAttr = creeElement(doc, statement, NS_SAML, "saml2:Attribute", null);
					elAttr.setAttribute("Name", attr.getKey());
					creeElement(doc, elAttr, NS_SAML, "saml2:AttributeValue", attr.getValue());
				}
			}

			if (sign) {
				signe(doc, assertion, elIssuer, id, cps);
			}
			return doc;
		} catch (AssertionException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionException("Erreur construction assertion", e);
		}
	}

	/**
	 * Signature enveloppée : le condensé de l'assertion est calculé avant l'ajout de la signature,
	 * ce que donne la transformation enveloped-signature à la vérification.
	 */
	private void signe(Document doc, Element assertion, Element elIssuer, String id, CpsInfo cps)
			throws Exception {
		if (signFac == null) {
			throw new AssertionException("Fabrique de signature non renseignée");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonise(assertion));

		Element signature = doc.createElementNS(NS_DSIG, "ds:Signature");
		signature.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", NS_DSIG);
		assertion.insertBefore(signature, elIssuer.getNextSibling());

		Element signedInfo = creeElement(doc, signature, NS_DSIG, "ds:SignedInfo", null);
		creeElement(doc, signedInfo, NS_DSIG, "ds:CanonicalizationMethod", null).setAttribute("Algorithm", ALGO_C14N_EXCL);
		creeElement(doc, signedInfo, NS_DSIG, "ds:SignatureMethod", null).setAttribute("Algorithm", signFac.getSignatureAlgorithm());
		Element reference = creeElement(doc, signedInfo, NS_DSIG, "ds:Reference", null);
		reference.setAttribute("URI", "#" + id);
		Element transforms = creeElement(doc, reference, NS_DSIG, "ds:Transforms", null);
		creeElement(doc, transforms, NS_DSIG, "ds:Transform", null).setAttribute("Algorithm", ALGO_ENVELOPPE);
		creeElement(doc, transforms, NS_DSIG, "ds:Transform", null).setAttribute("Algorithm", ALGO_C14N_EXCL);
		creeElement(doc, reference, NS_DSIG, "ds:DigestMethod", null).setAttribute("Algorithm", ALGO_SHA256);
		creeElement(doc, reference, NS_DSIG, "ds:DigestValue", Base64.encodeBytes(digest));

		byte[] valeur = signFac.sign(canonise(signedInfo), cps);
		creeElement(doc, signature, NS_DSIG, "ds:SignatureValue", Base64.encodeBytes(valeur));

		// KeyInfo : le fragment de la fabrique, dans l'espace de noms dsig par défaut
		Element keyInfo = creeElement(doc, signature, NS_DSIG, "ds:KeyInfo", null);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document fragment = builder.parse(new InputSource(new StringReader(
				"<KeyInfo xmlns=\"" + NS_DSIG + "\">" + signFac.getKeyInfo() + "</KeyInfo>")));
		for (Node n = fragment.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			keyInfo.appendChild(doc.importNode(n, true));
		}
	}

	private static byte[] canonise(Node node) throws Exception {
		org.apache.xml.security.Init.init();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS).canonicalizeSubtree(node, out);
		return out.toByteArray();
	}

	private static Element creeElement(Document doc, Element parent, String ns, String nom, String texte) {
		Element el = doc.createElementNS(ns, nom);
		if (texte != null) {
			el.setTextContent(texte);
		}
		parent.appendChild(el);
		return el;
	}
}
