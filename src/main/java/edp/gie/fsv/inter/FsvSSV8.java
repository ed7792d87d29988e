/*
 * Maps through JNA a wider set of SSV_ native functions, adding several calls that take an invoice
 * buffer and its length and return a new buffer and length. Each of those calls follows one
 * pattern: the input is a Pointer plus an int or long length chosen by overload, and the output is
 * a PointerByReference, whose getValue() gives the address the native side stored, with its size
 * in a caller-chosen ByReference subclass. SSV_FormaterFactures, the first shape of
 * SSV_SignerLotCPS, and the SSV_Charger and SSV_Decharger calls still write into caller-owned
 * memory through plain Pointers or arrays. JNA resolves every overload by method name, so each
 * group of overloads reaches a single native symbol.
 */
package edp.gie.fsv.inter;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Holds no state; JNA turns each method call into a call of the exported function with the same
 * name.
 */
public interface FsvSSV8 extends Library
{
	//Formatage des factures et du lot
	short SSV_FormaterFactures(char formatFacture, char modeConect, char formatPdt, Pointer factInit, long lgFactInit, Pointer factConforme, Pointer lgFactConforme);
	/**
	 * The formatted invoice comes back through two plain Pointers, factConforme and
	 * lgFactConforme, so both must address caller-owned memory sized for what the native side
	 * writes; this int overload differs from the long one above only in the width of lgFactInit.
	 */
	short SSV_FormaterFactures(char formatFacture, char modeConect, char formatPdt, Pointer factInit, int lgFactInit, Pointer factConforme, Pointer lgFactConforme);
	/**
	 * Mixes both output styles, in this overload and the int one after it: tabLgFactures is copied
	 * to native memory and back around the call, lotFactures is a plain address, and the formatted
	 * batch returns as a stored address in lotFactFormate with its size in lgLotFactFormate.
	 */
	short SSV_FormaterLot(short nbFactures, Pointer tabFacture, long[] tabLgFactures, Pointer lotFactures, PointerByReference lotFactFormate, ByReference lgLotFactFormate);
	short SSV_FormaterLot(short nbFactures, Pointer tabFacture, int[] tabLgFactures, Pointer lotFactures, PointerByReference lotFactFormate, ByReference lgLotFactFormate);
	//Chiffrement des factures
	short SSV_ChiffrerFacture(Pointer factFSV, long lgFactFSV, PointerByReference factChiffree, ByReference lgFactChiffree);
	/**
	 * After the call, getValue() on factChiffree gives the result buffer, and its length is read
	 * from whichever ByReference subclass the caller passed as lgFactChiffree.
	 */
	short SSV_ChiffrerFacture(Pointer factFSV, int lgFactFSV, PointerByReference factChiffree, ByReference lgFactChiffree);
	//Signature des factures
	short SSV_SignerFactureVitale(String codePIN, Pointer factFSV, long lgFactFSV, PointerByReference factSignee, ByReference lgFactSignee);
	/**
	 * JNA converts codePIN to a NUL-terminated native string for the duration of the call; the
	 * signed invoice returns by reference, as in the other buffer calls.
	 */
	short SSV_SignerFactureVitale(String codePIN, Pointer factFSV, int lgFactFSV, PointerByReference factSignee, ByReference lgFactSignee);
	/**
	 * Has the same shape as the signing call: PIN, input buffer and length go in, and the hash
	 * address and its length come out by reference; the overloads differ only in the width of
	 * lgFactFSV.
	 */
	short SSV_CalculerHashFactureAssure(String codePIN, Pointer factFSV, long lgFactFSV, PointerByReference hashFacture, ByReference lgHashFacture);
	short SSV_CalculerHashFactureAssure(String codePIN, Pointer factFSV, int lgFactFSV, PointerByReference hashFacture, ByReference lgHashFacture);
	/**
	 * Takes no PIN or identifiers, only an input buffer and its length, and returns a new buffer
	 * and length by reference.
	 */
	short SSV_AjouterSignatureAssureFacture(Pointer factAvecSigFSV, long lgFactAvecSigFSV, PointerByReference factAvecSigAssFSV, ByReference lgFactAvecSigAssFSV);
	short SSV_AjouterSignatureAssureFacture(Pointer factAvecSigFSV, int lgFactAvecSigFSV, PointerByReference factAvecSigAssFSV, ByReference lgFactAvecSigAssFSV);
	/**
	 * Three identifier strings and a format character come before the usual buffer-in,
	 * by-reference-out arguments; the long and int overloads differ only in lgFactFSV.
	 */
	short SSV_SignerFactureCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, Pointer factFSV, long lgFactFSV, PointerByReference factSignee, ByReference lgFactSignee);
	short SSV_SignerFactureCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, Pointer factFSV, int lgFactFSV, PointerByReference factSignee, ByReference lgFactSignee);
	/**
	 * Unlike the Pointer-only interface, the secured invoice here comes back by reference, so the
	 * caller needs no preallocated output buffer for it.
	 */
	short SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale, Pointer xmlFactureAValider, long longueurFacture, PointerByReference xmlFactureApresTraitement, ByReference longueurFactureApresTraitement);
	short SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale, Pointer xmlFactureAValider, int longueurFacture, PointerByReference xmlFactureApresTraitement, ByReference longueurFactureApresTraitement);
	short SSV_LireCartePS(String nomLecteur, String codeSecret, String typeDemande, PointerByReference donneesCarte, ByReference donneesPorteur);
	short SSV_LireDroitsVitale(String nomLecteur, String codeSecret, String typeDemande, String dateDebutDroits, PointerByReference donneesCarte, ByReference donneesPorteur);
	short SSV_TraduireFSE(Pointer FSE_Ref1, long LongFSE_Ref1, PointerByReference FSE_Ref2, ByReference LongFSE_Ref2);
	short SSV_TraduireFSE(Pointer FSE_Ref1, int LongFSE_Ref1, PointerByReference FSE_Ref2, ByReference LongFSE_Ref2);
	short SSV_FormaterFichier(Pointer FichierContenuRef1, long longueurRef1, PointerByReference fichierAFormater, ByReference longFichierAFormater);
	short SSV_FormaterFichier(Pointer FichierContenuRef1, int longueurRef1, PointerByReference fichierAFormater, ByReference longFichierAFormater);
	/**
	 * Four SSV_SignerLotCPS overloads share one native symbol: this pair passes an array of
	 * per-invoice lengths and plain Pointer outputs, while the pair below passes a single buffer
	 * with a length, a certificate Pointer and by-reference outputs, so the caller must use the
	 * shape the loaded library's function takes.
	 */
	short SSV_SignerLotCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, short nbFactures, Pointer tabFactureSans, long[] tabLongSans, Pointer tabFactureAvec, Pointer factureSortie, Pointer lgFactureSortie);
	short SSV_SignerLotCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, short nbFactures, Pointer tabFactureSans, int[] tabLongSans, Pointer tabFactureAvec, Pointer factureSortie, Pointer lgFactureSortie);
	/**
	 * In this second shape donneesSigneesLg is a single value, and the signed batch's address and
	 * length are read after the call from donneesLotSignees.getValue() and from the ByReference
	 * passed as donneesLotSigneesLg.
	 */
	short SSV_SignerLotCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, short nbFactures, Pointer donneesSignees, long donneesSigneesLg, Pointer donneesCertificat, PointerByReference donneesLotSignees, ByReference donneesLotSigneesLg);
	short SSV_SignerLotCPS(String numSocPS, String numStructPS, String numAdheVit, char formatFacture, short nbFactures, Pointer donneesSignees, int donneesSigneesLg, Pointer donneesCertificat, PointerByReference donneesLotSignees, ByReference donneesLotSigneesLg);
	short SSV_IdentifierTLA(String nomLecteurPCSC, String codePIN, PointerByReference donneesSamPS, ByReference donneesSamFSE);
	/**
	 * SSV_ChargerAppli and the calls that follow it up to SSV_EffacerTLA keep the caller-allocated
	 * Pointer and array arguments of the other interfaces.
	 */
	short SSV_ChargerAppli(String cheminCompletAppli, short emplacement, Pointer refFSV, long[] infoFSV);
	short SSV_ChargerAppli(String cheminCompletAppli, short emplacement, Pointer refFSV, int[] infoFSV);
	short SSV_ChargerDonneesTLA(String nomLecteurTLA, short emplacement, Pointer refFSV, long[] infoFSV);
	short SSV_ChargerDonneesTLA(String nomLecteurTLA, short emplacement, Pointer refFSV, int[] infoFSV);
	short SSV_ChargerFacturesPdT(String numSamPS, String localisationFichier3, short NbFactures, Pointer tabFacture, long[] tabLongFacture, Pointer tabFactureFSV, Pointer InformationsFSV, Pointer nb);
	short SSV_ChargerFacturesPdT(String numSamPS, String localisationFichier3, short NbFactures, Pointer tabFacture, int[] tabLongFacture, Pointer tabFactureFSV, Pointer InformationsFSV, Pointer nb);
	short SSV_DechargerFacturesPdT(String numSamPS, String localisationFichier3, String localisationFichierPresence, String codePIN, short NbFactures, Pointer tabFactureSans, long[] tabLongSans, Pointer tabFactureAvec, Pointer longTabAvec, Pointer nb);
	short SSV_DechargerFacturesPdT(String numSamPS, String localisationFichier3, String localisationFichierPresence, String codePIN, short NbFactures, Pointer tabFactureSans, int[] tabLongSans, Pointer tabFactureAvec, Pointer longTabAvec, Pointer nb);
	short SSV_DechargerFSETLA(String numSamPS, String localisationFSE_Ref, String localisationFSE, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
	short SSV_DechargerFSETLANC(String numSamPS, String localisationFSE_Ref, String localisationFSE, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
	short SSV_DechargerBeneficiaires(String numSamPS, String localisationBinBenef, String localisationTxtBenef, String codePIN, Pointer infosCarteTLA, Pointer InformationsFSV, Pointer retourCarteTLA);
	short SSV_EffacerTLA(String numSamPS, String localisationFSV1, String localisationFSV2, String codePIN, String localisationPresenceFSV);
	/**
	 * Both the configuration buffer's address and its length come back by reference and are read
	 * after the call.
	 */
	short SSV_LireConfig(PointerByReference PointeurSurBuffer, ByReference longBuffer);
	short SSV_LireDateLecteur(String nomComplet, Pointer dateHeure);
	short SSV_MajDateLecteur(String nomComplet, String dateHeure);
	short SSV_InitLIB();
	short SSV_InitLIB2(String fichierConfiguration);
	/**
	 * The native side can store the zone's address in the PointerByReference; SSV_LibererZoneMem
	 * takes a Pointer value, such as the one getValue() returns, not the reference itself.
	 */
	short SSV_AllouerZoneMem(PointerByReference pointeurZoneMemoire, int longueurZoneMemoire);
	short SSV_AllouerZoneMem(PointerByReference pointeurZoneMemoire, long longueurZoneMemoire);
	short SSV_LibererZoneMem(Pointer pointeurZoneMemoire);
	short SSV_InitTrace(String repTrace, String prefixe, int niveau, char mode);
	short SSV_TermLIB();
	/**
	 * trameOutput and longueurRef2 are by-reference here, whereas the other two interfaces declare
	 * them as plain Pointers; longueurRef1 stays an array passed by address.
	 */
	short SSV_TraduireARL(short typeTransfo, Pointer arlRef1, long[] longueurRef1, PointerByReference trameOutput, ByReference longueurRef2);
	short SSV_TraduireARL(short typeTransfo, Pointer arlRef1, int[] longueurRef1, PointerByReference trameOutput, ByReference longueurRef2);
}
