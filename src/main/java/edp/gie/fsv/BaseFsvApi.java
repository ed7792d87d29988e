package edp.gie.fsv;

/** Constantes liées à l'api SSV . */
public interface BaseFsvApi {

	/*
	 * Gestion des actions . <p/> Les commentaire entre >> et << permettent de
	 * corréler les apis inclus . le nom de l'action sert à activer l'api dans
	 * le fichier XML. Fsv<nomAction >Api -> nom du traitement le routage
	 * associe le traitement au nom de la classe. Cela permet d'ajouter un
	 * traitement en passant par le routage standard; le routage permet de
	 * renvoyer le même traitement pour plusieurs nom d'action, la classe
	 * propose un XXXNomAction et XXXAutreNomAction en mappant les action sur le
	 * même traitement.. Ainsi, la création d'un traitement provient de la
	 * création de la clase correspondant au nom du traitement (n'oubliez pas de
	 * mettre vos API dans le fichier XML)
	 */

	/** Homogénéisation API-V2 et PCSC **/
	public static final String APCV_SignerVitale = "APCV_SignerVitale";
	/** <<FONCTIONS API-V2>> */
	public static final String SSV_LireCartePS = "SSV_LireCartePS";
	public static final String SSV_ChiffrerFacture = "SSV_ChiffrerFacture";
	/**
	 * Pour les factures des AMC (et donc des modes 2, en AMO les AMC ne
	 * manipulent pas directement les factures)
	 */
	public static final String SSV_AjouterSignatureAssureFacture = "SSV_AjouterSignatureAssureFacture";
	public static final String SSV_FormaterFacture = "SSV_FormaterFacture";
	public static final String SSV_SignerFactureVitale = "SSV_SignerFactureVitale";
	public static final String SSV_CalculerHashFactureAssure = "SSV_CalculerHashFactureAssure";
	public static final String SSV_SignerFactureCPS = "SSV_SignerFactureCPS";

	public static final String SSV_SignerLotCPS = "SSV_SignerLotCPS";
	public static final String SSV_FormaterLot = "SSV_FormaterLot";

	public static final String SSV_FormaterFichier = "SSV_FormaterFichier";
	public static final String SSV_TraduireARL = "SSV_TraduireARL";

	public static final String SSV_LireDroitsVitale = "SSV_LireDroitsVitale";
	/** Chargement de l'application de tiers-payant **/
	public static final String SSV_ChargerAppli = "SSV_ChargerAppli";

	public static final String SSV_ChargerDonneesTLA = "SSV_ChargerDonneesTLA";
	public static final String SSV_IdentifierTLA = "SSV_IdentifierTLA";
	public static final String SSV_EffacerTLA = "SSV_EffacerTLA";
	public static final String SSV_SecuriserFacture = "SSV_SecuriserFacture";
	public static final String SSV_ChargerFactuesPdT = "SSV_ChargerFactuesPdT";
	public static final String SSV_DechargerFacturesPdT = "SSV_DechargerFacturesPdT";
	public static final String SSV_TraduireFSE = "SSV_TraduireFSE";
	public static final String SSV_DechargerFSETLA = "SSV_DechargerFSETLA";
	public static final String QRCODE_LireDroitsVitale = "QRCODE_LireDroitsVitale";
	/**
	 * <<CARTES LECTEURS>>
	 */
	public static final String LEC_MajEnteteLecteur = "LEC_MajEnteteLecteur";

	/**
	 * Fonctions systèmes
	 * 
	 */
	public static final String SYS_RelanceApi = "SYS_RelanceApi";
	/** Mode exterieur ou simulation . **/
	public static final String SYS_ModeExt = "SYS_ModeExt";

	/**
	 * Fonction utiiisé par EoleV8
	 */
	public static final String DMP_APPEL = "DMP_Appel";
	public static final String SYS_DYN_CALL = "DynCall";
	/**
	 * Fonctions pour la carte lite.( utilisé par l'ext pour la carte lite)
	 * 
	 */
	/** Code porteur de la carte lite. **/
	public static final String EXT_CodePorteur = "EXT_CodePorteur";

	/** Redémarrage de l'api sur TLA (provoque une exception pour l'ext) **/
	public static final String EXT_RebootApi = "EXT_RebootApi";
	public static final String EXT_EnvoiCotation = "EXT_EnvoiCotation";

	/**
	 * lecture fichier FSV TLA.
	 */
	public static final String SSV_DechargerFSETLANC = "SSV_DechargerFSETLANC";

	public static final String SSV_LireDateLecteur = "SSV_LireDateLecteur";
	/** Lire dates des fichiers PDL dans le fichier FSV . **/
	public static final String SSV_MajDateLecteur = "SSV_MajDateLecteur";

	public static final String SSV_DechargerBeneficiaires = "SSV_DechargerBeneficiaires";

	public static final String SSV_LireConfig = "SSV_LireConfig";
	/**
	 * Toute un série d'apis utilisés par l'ECOS
	 * 
	 */
	/** Controle par le 'Lecteur' de la PSS. */
	public static final String SYS_ControlePss = "controlePSS";
	/**
	 * Lire carte CPS, pour le moment, un seul lecteur est autorisé à la fois.
	 */
	public static final String PCSC_LireSlot = "PCSC_LireSlot";
	/** Retourne le certificat sur une carte CPS. */
	public static final String PCSC_GetCertificatCps = "PCSC_GetCertificatCps";
	/** Retourne un certificat CPS de niveau plus haut. */
	public static final String PCSC_GetAssertionCps = "PCSC_GetAssertionCps";
	/** Authentification sur une carte CPS. */
	public static final String PCSC_Login = "PCSC_Login";
	/** validation d'une signature du serveur. */
	public static final String PCSC_DmpValideServeur = "PCSC_DmpValideServeur";
	/** requete via DMP. **/
	public static final String PCSC_Dmp = "PCSC_Dmp";
	/** A déplacer, certainmeent vers document. */
	public static final String numerisePj = "numerisePj";
	/** Accès TLSI **/
	public static final String PCSC_AccesTlsi = "PCSC_AccesTlsi";

	/**
	 * Logiciel pour la médecine de ville. <br/>
	 * l'api portera un nom généric correspondant aux activités complètes ,
	 * l'exécution de celle ci se feront en interne à travers des API plus petite.
	 * Ainsi, pour faire évoluer une règle, il suffit de faire évoluer une API , 
	 * ce qui permet de supprimer/remplacer ces API facilement, mais également
	 * de permettre à ces traitements de contenir du XML.
	 
	 */
 
	public static final String SRT_LireVersion = "SRT_LireVersion";
	public static final String SRT_ControlerDonnees = "SRT_ControlerDonnees";
	public static final String SRT_ConsulterDonnee = "SRT_ConsulterDonnee";
	public static final String SRT_ModifierDonnee = "SRT_ModifierDonnee";
	public static final String SRT_AnnulerModification = "SRT_AnnulerModification";
	public static final String SRT_SauvegarderReferentiel = "SRT_SauvegarderReferentiel";
	public static final String SRT_AppliquerRegle = "SRT_AppliquerRegle";
	public static final String SRT_ControleComplet = "SRT_ControleComplet";
	
	
	public static final String STS_LireVersion = "STS_LireVersion";
	public static final String STS_Tarification = "STS_Tarification";
	public static final String STS_Assistance = "STS_Assistance";

	public static final String MOT_EFFACE_PDT = "PDT";
	public static final String MOT_EFFACE_TLA = "TLA";
	public static final String MOT_EFFACE_BEN = "BEN";

	/**
	 * à défaut de trouver autre chose qui fonctionne . Exemple, une erreur avec
	 * des caractère unicode dans un réponse du client.
	 * 
	 */
	public static final String normeCodageApi = "ISO-8859-1";

	public static final String NOMFLUXCLIENT = "fluxApiClient";
	/**
	 * Scripts utilisé lors des chargement de pages web pour activer le soft.
	 */
	public static final String FSV_JS_CALL = "ActiveFsv()";
	public static final String FSV_CALL_APLET = "callFsvClientWeb";
	public static final String FSV_XML_SERV_TRT_A_REALISER = "FsvGestionClient"; 

	/** Controle des versions du lecteur et de l'api . **/
	public static final String TAG_NOM_RESSOURCE_PS = "NomRessourcePS";
	public static final String TAG_NOM_RESSOURCE_LECTEUR = "NomRessourceLecteur";
	/******************************** Balise générale **************************************************/
	/** code porteur carte CPS **/
	public static final String TAG_CODE_POTEUR = "CodePorteur";
	/** Typ de donnée [ LEC ~ Etat lecteur | RPO ~ PDL | TLA ~ Carte lite | DMP | //MTT ] **/
	public static final String TAG_TypeDonnee = "TypeDonnee";
	/** Optionnel, donné de facturation [MOT_EFFACE_TLA MOT_EFFACE_PDT MOT_EFFACE_BEN] **/
	public static final String TAG_NumFacturation = "NumFacturation";
	/** Optionnel [ forcer | annuler ] **/
	public static final String TAG_NologSituation = "NologSituation";
	/**
	 * Zone de donnée en entrée, par exemple signature/hmac du nologSituation ou
	 * forçage d'une situation.
	 */
	public static final String TAG_ZDonneesEntree = "ZDonneesEntree";
	public static final String TAG_DateHeure = "DateHeure";
	/** forcage de facture. **/
	public static final String TAG_ForceCode = "ForceCode";
	/** balise de reponse. **/
	public static final String TAG_NumVersionCDC = "NumVersionCDC";
	/**
	 * Emulation carte, les données sont retournées via cette balise.
	 */
	public static final String TAG_TLA_EMUL = "TlaEmul";
	public static final String TAG_pcMotifAppel = "pcMotifAppel";
	/** tag stopapi **/
	public static final String TAG_StopOnErreurFsv = "stopapi";
 

	// Numérotation des API appelés par l'extérieur
	/*** pour les traitements de récupération/compte rendus des vitales */
	public static final String VERSION_API_CLIENT_0172 = "VTL0172";
	public static final String VERSION_API_CLIENT_0185 = "VTL0185";
	public static final String VERSION_API_CLIENT_0186 = "VTL0186";
	public static final String VERSION_API_CLIENT_0187 = "VTL0187";
	public static final String VERSION_API_CLIENT_0188 = "VTL0188";
	public static final String VERSION_API_CLIENT_0189 = "VTL0189";
	public static final String VERSION_API_CLIENT_0190 = "VTL0190";
	public static final String VERSION_API_CLIENT_0191 = "VTL0191";
	public static final String VERSION_API_CLIENT_0192 = "VTL0192";
	public static final String VERSION_API_CLIENT_0193 = "VTL0193";
	
	public static final String VERSION_API_CLIENT_0200 = "VTL0200";
	public static final String VERSION_API_CLIENT_0201 = "VTL0201";
	public static final String VERSION_API_CLIENT_0202 = "VTL0202";
	public static final String VERSION_API_CLIENT_0203 = "VTL0203";
	public static final String VERSION_API_CLIENT_0204 = "VTL0204";
	public static final String VERSION_API_CLIENT_0205 = "VTL0205";
	public static final String VERSION_API_CLIENT_0206 = "VTL0206";
	public static final String VERSION_API_CLIENT_0207 = "VTL0207";
	public static final String VERSION_API_CLIENT_0208 = "VTL0208";

	/**
	 * Noms des Api utilisé par fsv pour obtenir les informations depuis api /
	 * SSV pour la télétranmission à télétansmissions sans le carte vitale et
	 * accès PS
	 * 
	 */
	/** Données de tarification. **/
	public static final String TLSI_DMT = "tlsi_dmt";
	/** Consentement patient sur la CV **/
	public static final String TLSI_MTI = "tlsi_mti";
	/** Autorisation sur les ALD **/
	public static final String TLSI_ADR = "tlsi_adr";
	/** Vdérif pour l'imagerie. **/
	public static final String TLSI_ADR_IMP = "tlsi_adr_imp";
	/** Informations médicale et ALD. **/
	public static final String TLSI_INSCV = "tlsi_ins";
	/** Consultation informations médicales sur la CV (blocage, allergie etc.. ) **/
	public static final String TLSI_INSCV_DMP = "tlsi_ins_DMP";
	/** Informations éminemment sensible. **/
	public static final String TLSI_INSTI = "tlsi_inst";

	/*
	 * Balise pour signer les identifiants A REFAIRE à partir d'un dictionnaire
	 */
	/*
	 * utilisé à travers facteur . ChiffrerFacture
	 * FormaterFicster FormaterFichierLot AppliquerSignature RappelDeRegles
	 */

	public static final String APCV_AUT = "apcv_aut";
	public static final String APCV_RES = "apcv_res";
	public static final String APCV_DET = "apcv_det";
	public static final String APCV_SGN = "apcv_sgn";
	public static final String TLSI_ALD = "tlsi_ald";

	public static final String DMP_TD_0 = "DmpTd0";

	public static final String WS_AMC_INIT = "WS_AMC_0";

	/*
	 * Correspondances tag spécifique entre CPS et API
	 */
	public static final String TAG_TLSI_AssertionPS = "AssertionPs";
	public static final Object TAG_TLSI_AssertionVitale = "AssertionVitale";
	public static final String TAG_TLSI_NumSerieDetect = "CvDetect"; // détecter
	public static final String TAG_TLSI_NumSerieDemande = "CvDemande";

	public static final String TAG_API_IDENTIFIANT = "identifiant";

	public static final String TAG_FCT_TLSI = "fctTLSI";

	public static final String TAG_EXT_BOOL = "modeBolean";

	public static final String TAG_CPS_SLOT = "cpsSlot";

	public static final String API_VERSION = "API_VERSION";

	/**
	 * numéro de série de la CV écrit dans le carnet de bord CDC
	 */
	public static final String CH_NUM_SERIE_APCV = "CH_NUM_SERIE_APCV";
}
