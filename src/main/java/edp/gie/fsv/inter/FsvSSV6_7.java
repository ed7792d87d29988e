/*
 * Binds the same SSV_ native functions through JNA as the Pointer-only interface, but most
 * functions that hand data back take a PointerByReference and a ByReference instead. With that
 * pair, the native side stores the address of a buffer it provides in the PointerByReference, read
 * afterwards with getValue(), and the matching length in the ByReference. Symbol lookup by name
 * and the int/long overload pairs work as in the other interfaces, and both width variants resolve
 * to one native symbol. The calls from SSV_ChargerAppli through SSV_DechargerBeneficiaires, plus
 * SSV_LireDateLecteur and SSV_TraduireARL, keep plain Pointer parameters and need caller-owned
 * memory.
 */
package edp.gie.fsv.inter;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The interface keeps no state; each proxy method call goes straight to the native function of the
 * same name.
 */
public interface FsvSSV6_7 extends Library
{
         /**
          * nb is typed as the abstract ByReference, so the caller picks a concrete subclass such
          * as IntByReference or LongByReference, and that subclass's size must cover the integer
          * the native function stores there.
          */
         short  SSV_FormaterFactures(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char localisation, char formatSortie, Pointer xmlFactures, long longueurXml, PointerByReference listeFactures, ByReference nb);
         short  SSV_FormaterFactures(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char localisation, char formatSortie, Pointer xmlFactures, int longueurXml, PointerByReference listeFactures, ByReference nb);

         short  SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale, Pointer xmlFactureAValider, long longueurFacture, Pointer xmlFactureApresTraitement, Pointer longueurFactureApresTraitement);
         short  SSV_SecuriserFacture(String xmlSansGarantieSup, String xmlSupportRef1, String xmlSupportRef2, char typeSecurisation, String xmlFacturesSecVitale, Pointer xmlFactureAValider, int longueurFacture, Pointer xmlFactureApresTraitement, Pointer longueurFactureApresTraitement);

         /**
          * donneesCarte receives a pointer value, not the data itself: after the call, getValue()
          * gives the address the native side stored, and the bytes are read through that Pointer.
          */
         short  SSV_LireCartePS(String nomLecteur, String codeSecret, String typeDemande, PointerByReference donneesCarte, ByReference donneesPorteur);
         short  SSV_LireDroitsVitale(String nomLecteur, String codeSecret, String typeDemande, String dateDebutDroits, PointerByReference donneesCarte, ByReference donneesPorteur);

         /**
          * The Java type of LongFSE_Ref1 picks the overload, while the by-reference length output
          * is a separate choice made through the ByReference subclass passed in.
          */
         short  SSV_TraduireFSE(Pointer FSE_Ref1, long LongFSE_Ref1, PointerByReference FSE_Ref2, ByReference LongFSE_Ref2);
         short  SSV_TraduireFSE(Pointer FSE_Ref1, int LongFSE_Ref1, PointerByReference FSE_Ref2, ByReference LongFSE_Ref2);

         short  SSV_FormaterFichier(Pointer FichierContenuRef1, long longueurRef1, PointerByReference fichierAFormater, ByReference longFichierAFormater);
         short  SSV_FormaterFichier(Pointer FichierContenuRef1, int longueurRef1, PointerByReference fichierAFormater, ByReference longFichierAFormater);

         short  SSV_FormaterLot(String numeroFINESS, String numeroLot, String dateHeureLot, short nbFactures, Pointer tabFactureSans, long[] tabLongSans, Pointer tabFactureAvec, PointerByReference factureSortie, ByReference lgFactureSortie);
         short  SSV_FormaterLot(String numeroFINESS, String numeroLot, String dateHeureLot, short nbFactures, Pointer tabFactureSans, int[] tabLongSans, Pointer tabFactureAvec, PointerByReference factureSortie, ByReference lgFactureSortie);

         /**
          * donneesSamFSE is a ByReference rather than a PointerByReference, so whatever the native
          * function stores there lands in the fixed-size slot of the subclass passed in.
          */
         short  SSV_IdentifierTLA(String nomLecteurPCSC, String codePIN, PointerByReference donneesSamPS, ByReference donneesSamFSE);

			 /**
			  * From here to SSV_DechargerBeneficiaires the outputs are plain Pointers or arrays,
			  * as in the Pointer-only interface, so the caller allocates their memory before the
			  * call.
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
		     * The configuration buffer comes back as an address in PointeurSurBuffer and its size
		     * in longBuffer; both are read after the call.
		     */
		    short  SSV_LireConfig(PointerByReference PointeurSurBuffer, ByReference longBuffer);
		    short  SSV_LireDateLecteur(String nomComplet, Pointer dateHeure);
		    short  SSV_MajDateLecteur(String nomComplet, String dateHeure);
		    short  SSV_InitLIB();
		    short  SSV_InitLIB2(String fichierConfiguration);
		    /**
		     * The PointerByReference lets the native side store an address; SSV_LibererZoneMem
		     * below takes a Pointer value, which getValue() provides, not the reference itself.
		     */
		    short  SSV_AllouerZoneMem(PointerByReference pointeurZoneMemoire, int longueurZoneMemoire);
		    short  SSV_AllouerZoneMem(PointerByReference pointeurZoneMemoire, long longueurZoneMemoire);
		    short  SSV_LibererZoneMem(Pointer pointeurZoneMemoire);

		    short  SSV_InitTrace(String repTrace, String prefixe, int niveau, char mode);
            short  SSV_TermLIB();
            /**
             * trameOutput and longueurRef2 stay plain Pointers here, so this call needs
             * caller-owned output memory, unlike the by-reference outputs above.
             */
            short  SSV_TraduireARL(short typeTransfo, Pointer arlRef1, long[] longueurRef1, Pointer trameOutput, Pointer longueurRef2);
            short  SSV_TraduireARL(short typeTransfo, Pointer arlRef1, int[] longueurRef1, Pointer trameOutput, Pointer longueurRef2);
}
