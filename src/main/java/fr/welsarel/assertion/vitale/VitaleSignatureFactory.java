/*
 * Builds the signing side of a card assertion. The constructor queries the card on the named
 * resource once through jnaMica, maps its type to a label and keeps the identity fields that
 * getKeyInfo writes as XML. getSignatureAlgorithm picks its identifier from that label, and sign
 * hashes the given bytes with SHA-256 for the card to sign. A nonzero jnaMica return code becomes
 * an AssertionException.
 */
package fr.welsarel.assertion.vitale;

import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.assertion.commun.ISignatureFactory;
import fr.welsarel.assertion.cps.CpsInfo;
import fr.welsarel.assertion.util.Conversion;
import fr.welsarel.mica.jnamica.FabriqueAccesMica;
import fr.welsarel.mica.jnamica.IMica;
import fr.welsarel.mica.jnamica.output.ByteArray;
import fr.welsarel.mica.jnamica.structures.InfosCarte;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.simple.JSONObject;

/**
 * Signature vitale
 */
public class VitaleSignatureFactory implements ISignatureFactory {
	private String ressource;

	private IMica jnaMica;
	private String typeVitale;
	private String nature;
	private String numSerieLogique;
	private String numFabricant;
	private String cleMere;
	
	public VitaleSignatureFactory(JSONObject objConfigServeurJava, String ress) throws AssertionException {
		ressource = ress;
		typeVitale = null;
		nature = null;
		numSerieLogique = null;
		numFabricant = null;
		cleMere = null;
		jnaMica = FabriqueAccesMica.getAccesMica(FabriqueAccesMica.TYPE_ACCES_JNA,objConfigServeurJava);
		// nécessaire pour initialiser le keyinfo
		InfosCarte infosCarte = new InfosCarte();
		// Called with a zero length and no data, this call only fills infosCarte with the card's
		// type, nature, serial and key fields read below.
		int ret = jnaMica.MICA_SignatureVitale(ress, 1, 0, null, infosCarte);
		if (ret != 0) { // anomalie ?
			// The message keeps the hex digits after the first four, so a code whose hex form is
			// FFFF0A01 shows as 0A01.
			throw new AssertionException(
					"Erreur MICA Infos Vitale " + Integer.toHexString(ret).toUpperCase().substring(4));
		} else {
			switch (infosCarte.type_carte) {
			case 1:
				typeVitale = "V1IGEA";
				break;
			case 2:
				typeVitale = "V1SCOT";
				break;
			case 3:
				typeVitale = "V2";
				break;
			default:
				// Any type other than 1, 2 or 3 stops construction, so a built factory always has
				// typeVitale set, which getSignatureAlgorithm relies on.
				throw new AssertionException(
						"Type de carte Vitale" + Integer.toString(infosCarte.type_carte) + "invalide");
			}
			// The single nature byte becomes a one-character string in the platform's default
			// charset.
			nature = new String(new byte[] { infosCarte.nature_carte });
			// Of the 20 characters read from the serial buffer, the first eight are dropped.
			numSerieLogique = Conversion.BufToString(new ByteArray(infosCarte.numero_de_serie), 20).substring(8);
			if (typeVitale.equals("V1SCOT")) {
				numFabricant = String.valueOf(infosCarte.numero_Fabricant);
				// sur 4 positions
				if (numFabricant.length() < 4) {
					// Left-pads to four digits: 7 gives "000".substring(0, 3) + "7" = "0007".
					numFabricant = "000".substring(0, 4 - numFabricant.length()) + numFabricant;
				}
			}
			if (typeVitale.equals("V2")) {
				// Only V2 cards store this key; for other types cleMere stays null and getKeyInfo
				// leaves it out.
				cleMere = Conversion.BufToString(new ByteArray(infosCarte.cleMere), 256);
			}
		}
	}

	@Override
	public String getKeyInfo() throws AssertionException {
		StringBuilder keyInfo = new StringBuilder("<KeyInfo xmlns=\"http://www.sesam-vitale.fr/xmldsig/2011/12/vitale\">");
		// Null fields are skipped, so a V1IGEA card yields only Type, Nature and NumSerieLogique.
		if (typeVitale != null) {
			keyInfo.append("<Type>").append(typeVitale).append("</Type>");
		}
		if (nature != null) {
			keyInfo.append("<Nature>").append(nature).append("</Nature>");
		}
		if (numSerieLogique != null) {
			keyInfo.append("<NumSerieLogique>").append(numSerieLogique).append("</NumSerieLogique>");
		}
		if (numFabricant != null) {
			keyInfo.append("<NumFabricant>").append(numFabricant).append("</NumFabricant>");
		}
		if (cleMere != null) {
			keyInfo.append("<CleMere>").append(cleMere).append("</CleMere>");
		}
		keyInfo.append("</KeyInfo>");
		return keyInfo.toString();
	}


	@Override
	public String getSignatureAlgorithm() throws AssertionException {
		String signatureAlgorithme = null;

		// The three cases match the three labels the constructor can set, so the null result is
		// not reached for a built factory.
		if (typeVitale.contains("V1IGEA")) {
			// Carte sesam vitale version 1 igea
			signatureAlgorithme = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1IGEA-SHA256/20";
		} else if (typeVitale.contains("V1SCOT")) {
			// Carte sesam vitale version 1 scot
			signatureAlgorithme = "http://www.sesam-vitale.fr/xmldsig/2011/06/V1SCOT-SHA256/6";
		} else if (typeVitale.contains("V2")) {
			// Carte sesam vitale version 2
			signatureAlgorithme = "http://www.sesam-vitale.fr/xmldsig/2011/06/V2-SHA256";
		}
		return signatureAlgorithme;
	}

	@Override
	public byte[] sign(byte[] buf, CpsInfo cpsCacheLecteur) throws AssertionException {
			// calcul du hash du SignedInfo
			byte[] digestValue;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				digestValue = md.digest(buf);
			} catch (NoSuchAlgorithmException e) {
				throw new AssertionException("Digest Algorithm SHA-256 non suporté");
			}

			// signature du hash reçu
			ByteArray digestArray = new ByteArray(digestValue);
			InfosCarte infosCarte = new InfosCarte();
			// digestArray is both input and output: the card writes its signature back into it,
			// which is why its bytes are returned.
			int ret = jnaMica.MICA_SignatureVitale(ressource, 1, digestArray.getSize(), digestArray, infosCarte);
			if (ret != 0) {
				throw new AssertionException("Erreur MICA-SignatureVitale " + Integer.toHexString(ret).toUpperCase().substring(4));
			}
			// digestArray contient la valeur de la signature
			return digestArray.getBytes();
	}
}
