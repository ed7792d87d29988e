package mvc.outil.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mvc.system.StringBuilderCustom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Document DOM : chargement d'un texte, creation de noeuds et ecriture.
 */
public class XmlDocument {
	private Document document;

	public XmlDocument() {
		document = nouveauBuilder().newDocument();
	}

	public XmlDocument(String root) {
		this();
		creeRootDocument(root);
	}

	private static DocumentBuilder nouveauBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Document getDocument() {
		return document;
	}

	public boolean loadXmlString(String texte) {
		try {
			document = nouveauBuilder().parse(new InputSource(new StringReader(texte)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadXmlString(StringBuilderCustom texte) {
		return loadXmlString(texte.toString());
	}

	public Element creeRootDocument(String nom) {
		Element root = document.createElement(nom);
		document.appendChild(root);
		return root;
	}

	public Element creeNoeud(String nom) {
		return creeNoeud(document.getDocumentElement(), nom);
	}

	public Element creeNoeud(Element parent, String nom) {
		Element noeud = document.createElement(nom);
		parent.appendChild(noeud);
		return noeud;
	}

	public StringBuilderCustom saveXmlCustom() {
		return new StringBuilderCustom().append(saveXml(document, null));
	}

	public static StringBuilder saveXml(Document doc, String encodage) {
		return saveXml(doc);
	}

	public static StringBuilder saveXml(Node noeud) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sortie = new StringWriter();
			transformer.transform(new DOMSource(noeud), new StreamResult(sortie));
			return new StringBuilder(sortie.toString());
		} catch (TransformerException e) {
			return new StringBuilder();
		}
	}

	public static List<Node> listeNode(String nom, Element parent) {
		List<Node> liste = new ArrayList<Node>();
		NodeList enfants = parent.getChildNodes();
		for (int i = 0; i < enfants.getLength(); i++) {
			Node enfant = enfants.item(i);
			if (enfant.getNodeType() == Node.ELEMENT_NODE && nom.equals(enfant.getNodeName())) {
				liste.add(enfant);
			}
		}
		return liste;
	}
}
