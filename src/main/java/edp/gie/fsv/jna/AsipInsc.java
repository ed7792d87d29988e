package edp.gie.fsv.jna;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * Permet de generer un INSC a l'ASIP
 * Donne
 * Nom: Carte vitale
 * dateNaissance: Date de Naissance au format yyMMdd
 * nir: Nir de la Carte Vitale
 * 
 * Genere un AsipValue & INSC avec cle
 * 
 *
 */
public class AsipInsc {

	/**
	 * Valide la cle de l'INSC.
	 * 
	 * @param insc
	 * @throws AsipInscException
	 */
	public static void validateINSC(AsipValue insc)
			throws AsipInscException  {
		
		// Basique
		if (insc.getValue() == null )
			throw new AsipInscException("insc value cannot be null", new IllegalArgumentException("insc"));
		// Both parts must be present before the key is recomputed from the value alone.
		if (insc.getKey() == null )
			throw new AsipInscException("insc key cannot be null", new IllegalArgumentException("insc"));
		
		// Calcul
		String calculINSCKey = computeNirKey(insc.getValue());
		// The key is compared as a string, so it must be the exact two-digit form that
		// computeNirKey produces, such as "05" and not "5".
		if ( ! calculINSCKey.equals(insc.getKey())) {
			throw new AsipInscException("insc key is not verified");
		}
	}
	

	/**
	 * Valide le NIR, si temporaire basculera une erreur.
	 * 
	 * @param nir
	 * @throws AsipInscException
	 */
	private static void validateNir(AsipValue nir)
			throws AsipInscException {

		// A NIR starting with "8" is rejected before its key is checked.
		if (nir.getValue().startsWith("8"))
			throw new AsipInscException(
					"nir ["
							+ nir.getValue()
							+ "] calcul non autorise pour NIR temporaire");
		String calculNirKey = computeNirKey(nir.getValue());
		if (!calculNirKey.equals(nir.getKey())) {
			throw new AsipInscException("Mauvaise cle du NIR");
		}
	}

	/**
	 * Retourne la Cle en 2 digits
	 * 
	 * @param nirValue
	 * @return
	 */
	private static String computeNirKey(String nirValue) {
		
		// BigInteger parses digits only, so "2A" and "2B" must be replaced first; any other letter
		// makes the parse throw NumberFormatException.
		String preparedNirValue = nirValue.replace("2A", "19");
		preparedNirValue = preparedNirValue.replace("2B", "18");

		// The key is 97 minus (value mod 97), so it ranges from 1 to 97. For example, 1000 mod 97
		// = 30 gives "67", and a multiple of 97 gives "97".
		long key = 97 - (new BigInteger(preparedNirValue).mod(new BigInteger(
				"97"))).longValue();
		return String.format("%02d", key);
	}

	/**
	 * Nom code sur 10 digts.
	 * 
	 * @param firstName
	 * @return
	 */
	public static String prepareFirstName(String firstName) {
		// Accents must be folded before the filter below, or they would turn into spaces and be
		// dropped.
		String preparedFirstName = firstName.replaceAll("[ÀÁÂÃÄÅÆàáâãæäå]", "A");
		preparedFirstName = preparedFirstName.replaceAll("[ÈÉÊËèéêë]", "E");
		preparedFirstName = preparedFirstName.replaceAll("[Ðð]", "D");
		preparedFirstName = preparedFirstName.replaceAll("[ÒÓÔÕÖØòóôõöø]", "O");
		preparedFirstName = preparedFirstName.replaceAll("[Ýýÿ]", "Y");
		preparedFirstName = preparedFirstName.replaceAll("[Çç]", "C");
		preparedFirstName = preparedFirstName.replaceAll("[ÌÍÎÏìíîï]", "I");
		preparedFirstName = preparedFirstName.replaceAll("[Ññ]", "N");
		preparedFirstName = preparedFirstName.replaceAll("[ÙÚÛÜùúûü]", "U");

		preparedFirstName = preparedFirstName.replaceAll("[ß]", "B");
		preparedFirstName = preparedFirstName.replaceAll("[Œ]", "OE");
		preparedFirstName = preparedFirstName.replaceAll("[Šš]", "S");
		preparedFirstName = preparedFirstName.replaceAll("[žŽ]", "Z");

		// Every remaining character outside ASCII letters, digits and space becomes a space, and
		// all spaces are then removed.
		preparedFirstName = preparedFirstName.replaceAll("[^a-zA-Z0-9 ]", " ");

		// Supprimer espace
		preparedFirstName = preparedFirstName.replace(" ", "");

		preparedFirstName = preparedFirstName.toUpperCase();

		// Normaliser les 10 lettres...
		if (preparedFirstName.length() < 10) {
			StringBuilder fistNameSB = new StringBuilder("          ");
			fistNameSB.replace(0, preparedFirstName.length(),
					preparedFirstName);
			preparedFirstName = fistNameSB.toString();
		} else {
			preparedFirstName = preparedFirstName.substring(0, 10);
		}

		return preparedFirstName;
	}

	
	/**
	 * L'INSC est generer à partir de 3 informations :
	 * le nom, la date de naissance, le NIR (numero INSEE)
	 * 
	 * @param nom seuls les 10 premiers caracteres sont conserves
	 * @param dateNaissance en format "yyMMdd".
	 * @param nir valeur et cle du NIR.
	 * @return
	 * @throws AsipInscException
	 */
	public static AsipValue getINSC(String nom, String dateNaissance,
			AsipValue nir) throws AsipInscException {
		// Only the length of the date is checked, not its digits.
		if (dateNaissance.length() != 6)
			throw new AsipInscException(
					"La date de naissance doit avoir un formmat yyMMdd");
		validateNir(nir);

		String preparedFirstName = prepareFirstName(nom);

		String seed = preparedFirstName + dateNaissance + nir.getValue();
		// The length is 10 (name) + 6 (date) + the NIR value, so only a 13-character NIR value
		// passes.
		if (seed.length() != 29)
			throw new AsipInscException(
					"La longueur globale de la chaine doit être 29 caractère");

		String hashedSeed = hash(seed);
		String inscValue = covertHashToNumeric(hashedSeed);
		// The INSC key uses the same mod-97 rule as the NIR key, applied to the 20-digit value.
		String inscKey = computeNirKey(inscValue);
        
        return new AsipValue(inscValue, inscKey);
	}
	

	/**
	 * Calcul le hash en SHA-256
	 * 
	 * @param seed
	 * @return
	 * @throws AsipInscException
	 */
	public static String hash(String seed) throws AsipInscException  {
		try {		
		MessageDigest md = MessageDigest.getInstance("SHA-256");
        // getBytes() uses the platform default charset, so the hash is the same on every platform
        // only while the seed is ASCII.
        byte[] hash = md.digest(seed.getBytes());		
		StringBuilder hashedSeed = new StringBuilder(hash.length * 2 + 16);
        for (byte b : hash) {
        	// "%02x" gives two lowercase hex digits even for negative bytes (-1 gives "ff"), so
        	// the result is always 64 characters.
        	hashedSeed.append(String.format("%02x", b));
		}

        return hashedSeed.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new AsipInscException("Error while generating hash for seed",e);
		}
	}

	/**
	 * Convertis les 16 premiers caracteres hexa du hash en chaine de 20 chiffres.
	 * 
	 * 
	 * @param hashedSeed
	 * @return chaine de 20 digits.
	 */
	public static String covertHashToNumeric(String hashedSeed) {
		// 16 hex digits are an unsigned 64-bit value of at most 18446744073709551615, which is 20
		// decimal digits, so the value never exceeds 20 digits.
		String hexValue = hashedSeed.substring(0, 16);

		DecimalFormat df = new DecimalFormat("00000000000000000000");
		BigInteger numericValue = new BigInteger(hexValue, 16);

		String completeStringValue = numericValue.toString();
		if (completeStringValue.length() >= 20) {
			return completeStringValue.substring(0, 20);
		}

		// Shorter values are left-padded with zeros: "000000000000000f" gives
		// "00000000000000000015".
		return df.format(numericValue);
	}

}
