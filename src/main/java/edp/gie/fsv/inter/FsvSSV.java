/*
 * Declares the Java side of a native library's SSV_ functions for JNA, which binds each method by
 * its name to the exported function of that name and converts the arguments on each call. Strings
 * go in as native character strings, Pointer arguments pass raw addresses, and each call returns
 * the native function's short result unchanged. Every output parameter here is a plain Pointer, so
 * the caller must own memory the native side can write into and must read the results back from it
 * afterwards. Many functions appear twice, once with an int and once with a long length, and the
 * caller picks the width the native library uses.
 */
package edp.gie.fsv.inter;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * Extending Library lets JNA build a proxy for this interface; the interface holds no state of its
 * own, so each call goes straight to the native function.
 */
public interface FsvSSV extends Library
{
   /**
    * Both data arguments are raw Pointers: the native function writes into whatever memory they
    * address, so each must address writable memory large enough for what the native side writes.
    */
   short  SSV_LireCartePS(String nomLecteur, String codeSecret, String typeDemande, Pointer donneesCarte, Pointer donneesPorteur);
   short  SSV_LireDroitsVitale(String nomLecteur, String codeSecret, String typeDemande, String dateDebutDroits, Pointer donneesCarte, Pointer donneesPorteur);

	/**
	 * This overload and the next bind to the same native symbol; JNA passes longueurXml as 64 bits
	 * here and as 32 bits in the int version, so only the overload matching the native parameter
	 * width delivers the right length.
	 */
	short  SSV_FormaterFactures(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char localisation, char formatSortie, Pointer xmlFactures, long longueurXml,
            Pointer listeFactures, Pointer nb);
   short  SSV_FormaterFactures(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char localisation, char formatSortie, Pointer xmlFactures, int longueurXml,
            Pointer listeFactures, Pointer nb);
   short  SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale,
            Pointer xmlFactureAValider, long longueurFacture, Pointer xmlFactureApresTraitement, Pointer longueurFactureApresTraitement);
   short  SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale,
            Pointer xmlFactureAValider, int longueurFacture, Pointer xmlFactureApresTraitement, Pointer longueurFactureApresTraitement);
   /**
    * FSE_Ref1 and its length go in; FSE_Ref2 and LongFSE_Ref2 are addresses the native function
    * fills, so both must point at caller-owned memory before the call.
    */
   short  SSV_TraduireFSE(Pointer FSE_Ref1, long LongFSE_Ref1, Pointer FSE_Ref2, Pointer LongFSE_Ref2);
   short  SSV_TraduireFSE(Pointer FSE_Ref1, int LongFSE_Ref1, Pointer FSE_Ref2, Pointer LongFSE_Ref2);
   short  SSV_FormaterFichier(Pointer FichierContenuRef1, long longueurRef1, Pointer fichierAFormater, Pointer longFichierAFormater);
   short  SSV_FormaterFichier(Pointer FichierContenuRef1, int longueurRef1, Pointer fichierAFormater, Pointer longFichierAFormater);

	/**
	 * tabLongSans is a Java array that JNA copies into native memory for the call and copies back
	 * afterwards, so any change the native side makes is visible in the array on return; its
	 * element width follows the overload chosen.
	 */
	short  SSV_FormaterLot(String numeroFINESS, String numeroLot, String dateHeureLot, short nbFactures, Pointer tabFactureSans, long[] tabLongSans,
			Pointer tabFactureAvec, Pointer factureSortie, Pointer lgFactureSortie);
	short  SSV_FormaterLot(String numeroFINESS, String numeroLot, String dateHeureLot, short nbFactures, Pointer tabFactureSans, int[] tabLongSans,
			Pointer tabFactureAvec, Pointer factureSortie, Pointer lgFactureSortie);
   short  SSV_IdentifierTLA(String nomLecteurPCSC, String codePIN, Pointer donneesSamPS, Pointer donneesSamFSE);
   /**
    * infoFSV follows the same copy-in, copy-out rule for arrays, so values the native function
    * writes into it can be read from the array after the call.
    */
   short  SSV_ChargerAppli(String cheminCompletAppli, short emplacement, Pointer refFSV, long[] infoFSV);
   short  SSV_ChargerAppli(String cheminCompletAppli, short emplacement, Pointer refFSV, int[] infoFSV);
	short  SSV_ChargerDonneesTLA(String nomLecteurTLA, short emplacement, Pointer refFSV, long[] infoFSV);
	short  SSV_ChargerDonneesTLA(String nomLecteurTLA, short emplacement, Pointer refFSV, int[] infoFSV);
   short  SSV_ChargerFacturesPdT(String numSamPS, String localisationFichier3, short NbFactures, Pointer tabFacture, long[] tabLongFacture, Pointer tabFactureFSV, Pointer InformationsFSV, Pointer nb);
   short  SSV_ChargerFacturesPdT(String numSamPS, String localisationFichier3, short NbFactures, Pointer tabFacture, int[] tabLongFacture, Pointer tabFactureFSV, Pointer InformationsFSV, Pointer nb);
   short  SSV_DechargerFacturesPdT(String numSamPS, String localisationFichier3, String localisationFichierPresence, String codePIN, short NbFactures, Pointer tabFactureSans, long[] tabLongSans, Pointer tabFactureAvec, Pointer longTabAvec, Pointer nb);
   short  SSV_DechargerFacturesPdT(String numSamPS, String localisationFichier3, String localisationFichierPresence, String codePIN, short NbFactures, Pointer tabFactureSans, int[] tabLongSans, Pointer tabFactureAvec, Pointer longTabAvec, Pointer nb);
   short  SSV_DechargerFSETLA(String numSamPS, String localisationFSE_Ref, String localisationFSE, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
   short  SSV_DechargerFSETLANC(String numSamPS, String localisationFSE_Ref, String localisationFSE, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
   short  SSV_DechargerBeneficiaires(String numSamPS, String localisationBinBenef, String localisationTxtBenef, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
   short  SSV_EffacerTLA(String numSamPS, String localisationFSV1, String localisationFSV2, String codePIN, String localisationPresenceFSV);
   /**
    * Both the buffer and its length come back through caller-supplied Pointers here, unlike the
    * by-reference form the other two interfaces use for this call.
    */
   short  SSV_LireConfig(Pointer PointeurSurBuffer, Pointer longBuffer);
	short  SSV_LireDateLecteur(String nomComplet, Pointer dateHeure);
	short  SSV_MajDateLecteur(String nomComplet, String dateHeure);
	short  SSV_InitLIB();
	short  SSV_InitLIB2(String fichierConfiguration);
	/**
	 * The int and long overloads differ only in the width of the requested size; the zone's
	 * address is handed over as a plain Pointer, so whatever the native side stores must be read
	 * from the memory that Pointer addresses.
	 */
	short  SSV_AllouerZoneMem(Pointer pointeurZoneMemoire, int longueurZoneMemoire);
	short  SSV_AllouerZoneMem(Pointer pointeurZoneMemoire, long longueurZoneMemoire);
	short  SSV_LibererZoneMem(Pointer pointeurZoneMemoire);

	short  SSV_InitTrace(String repTrace, String prefixe, int niveau, char mode);
	short  SSV_TermLIB();
	/**
	 * longueurRef1 is an array even though it carries a length, so JNA passes the address of its
	 * first element rather than a value.
	 */
	short  SSV_TraduireARL(short typeTransfo, Pointer arlRef1, long[] longueurRef1, Pointer trameOutput, Pointer longueurRef2);
	short  SSV_TraduireARL(short typeTransfo, Pointer arlRef1, int[] longueurRef1, Pointer trameOutput, Pointer longueurRef2);
}
