/*
 * Declares the integer status codes of the MICA layer and turns any such code into a French
 * display text. The codes are public compile-time constants, grouped by hexadecimal range: general
 * errors from 0xA000, parameter errors from 0xA100, warnings from 0xA200, and further card and
 * assertion codes at 0xA5xx and 0xA6xx. MessageErreur and MessageErreurMICA are stateless static
 * lookups with the same case labels and texts, so either can be called in any order from any
 * thread. Each declared code has its own case; any other int, including negatives, yields "Erreur
 * inconnue".
 */
package fr.welsarel.mica.jnamica;

/**
 * Holds no instance state; everything is static, so callers use the constants and the two lookup
 * methods directly without creating an object.
 */
public class ErreurMica  {
	    /**
	     * Success code. Both message methods give it the empty message.
	     */
	    public static final  int  MICA_NON_ERR = 0;	

	    /**
	     * General errors occupy 0xA000 upward. Because these values are read as hexadecimal, the
	     * step after 0xA009 is 0xA00A, not 0xA010. All constants here are final ints, which the
	     * switch statements below need, since case labels must be compile-time constants.
	     */
	    public static final  int  MICA_ERR_CPS_ABS = 0xA000;
	    public static final  int  MICA_ERR_CPS_BLOQUEE = 0xA001;
	    public static final  int  MICA_ERR_CODE_FAUX = 0xA002;
	    public static final  int  MICA_ERR_CODE_NONRENS = 0xA003;
	    public static final  int  MICA_ERR_CPS_INVALIDE = 0xA004;
	    public static final  int  MICA_ERR_CPS_ARRACHEE = 0xA005;
	    public static final  int  MICA_ERR_CP_TIMEOUT = 0xA006;
	    /**
	     * Codes 0xA007 to 0xA00B form the Vitale card group; each maps to a text naming the Vitale
	     * card, while 0xA000 to 0xA006 name the CPS card.
	     */
	    public static final  int  MICA_ERR_VIT_ABS = 0xA007;
	    public static final  int  MICA_ERR_VIT_INVALIDE = 0xA008;
	    public static final  int  MICA_ERR_VIT_NONAUTH = 0xA009;
	    public static final  int  MICA_ERR_NON_VIT = 0xA00A;
	    public static final  int  MICA_ERR_VIT_ARRACHEE = 0xA00B;
	    public static final  int  MICA_ERR_TL_MESS_INC = 0xA00C;
	    public static final  int  MICA_ERR_LECTEUR = 0xA00D;
	    public static final  int  MICA_ERR_INTERNE = 0xA00E;
	    public static final  int  MICA_ERR_EXCL = 0xA00F;
	    public static final  int  MICA_ERR_SESSOUVERT = 0xA010;
	    public static final  int  MICA_ERR_CAR_ABS = 0xA011;
	    public static final  int  MICA_ERR_CAR_INVALIDE = 0xA012;
	    public static final  int  MICA_ERR_CRYPTO_CHG = 0xA013;
	    public static final  int  MICA_ERR_DETECTION_CARTE = 0xA014;
	    public static final  int  MICA_ERR_INIT_LOG4C = 0xA015;
	    public static final  int  MICA_ERR_FORMAT_VERSION = 0xA016;
	    public static final  int  MICA_ERR_OS = 0xA017;
	    public static final  int  MICA_ERR_RECUP_VERSION = 0xA018;
	    public static final  int  MICA_ERR_VERSION_SCARDSRV = 0xA019;
	/**
	 * The sequence jumps from 0xA019 straight to 0xA020, so 0xA01A to 0xA01F have no constant and
	 * no case; passing one, for example 0xA01A, falls through to the default "Erreur inconnue".
	 */
	public static final  int  MICA_ERR_VERSION_SMCLIB = 0xA020;
	public static final  int  MICA_ERR_DETECTION_LECTEUR = 0xA021;
	public static final  int  MICA_ERR_MICA_NON_INIT = 0xA022;
	    public static final  int  MICA_ERR_VERSION_PCSCD = 0xA023;
	public static final  int  MICA_ERR_ASN1 = 0xA024;


	    /**
	     * Card-type, certificate and assertion errors sit apart at 0xA520 to 0xA524. Their cases
	     * come near the end of each switch, but the order of cases has no effect on the result.
	     */
	    public static final  int  MICA_ERR_TYPE_CPS_INCONNU	= 0xA520;
	    public static final  int  MICA_ERR_EXT_CERTIF_INCORRECT	= 0xA521;
	    public static final  int  MICA_ERR_ASSERTION_NON_GENERE	= 0xA522;
	    public static final  int  MICA_ERR_ASSERTION_ERREUR	= 0xA523;
	    public static final  int  MICA_ERR_RECUP_DN			= 0xA524;

	    /**
	     * Parameter errors start at 0xA100. MICA_ERR_MEM, a memory error, also takes a value in
	     * this range (0xA107) even though its text does not begin with "Paramètre".
	     */
	    public static final  int  MICA_ERR_P_NOMRESCPS = 0xA100;
	    public static final  int  MICA_ERR_P_NOMRESVIT = 0xA101;
	    public static final  int  MICA_ERR_P_FDONNEES = 0xA102;
	    public static final  int  MICA_ERR_P_TYPE_ORDRE = 0xA103;
	    public static final  int  MICA_ERR_P_TAILLE_DONNEES = 0xA104;
	    public static final  int  MICA_ERR_P_PTR_DONNEES = 0xA105;
	    public static final  int  MICA_ERR_P_AUTHENT = 0xA106;
	    public static final  int  MICA_ERR_MEM = 0xA107;
	    public static final  int  MICA_ERR_P_FORCEAUTH = 0xA108;
	    
	    /**
	     * MICA_ERR_P_ALEA (0xA10F) and MICA_ERR_P_NUMSER (0xA110) are declared before 0xA109 to
	     * 0xA10E, so declaration order does not follow numeric order. A new code must still differ
	     * from every value in this class, or the switches will fail to compile with a duplicate
	     * case label.
	     */
	    public static final  int  MICA_ERR_P_ALEA = 0xA10F;
	    public static final  int  MICA_ERR_P_NUMSER = 0xA110;
	    public static final  int  MICA_ERR_P_IDSIG = 0xA109;
	    public static final  int  MICA_ERR_P_TAILLEDON = 0xA10A;
	    public static final  int  MICA_ERR_P_INFOSCARTE = 0xA10B;
	    public static final  int  MICA_ERR_P_COMPTEUR = 0xA10C;
	    public static final  int  MICA_ERR_P_PRESENCE = 0xA10D;
	    public static final  int  MICA_ERR_P_TENSION = 0xA10E;

	    /**
	     * Continues the parameter range from 0xA111. As with the general errors, the values are
	     * hexadecimal, so the step after 0xA119 below is 0xA120, not 0xA11A.
	     */
	    public static final  int  MICA_ERR_P_NOMRES = 0xA111;
	    public static final  int  MICA_ERR_P_CP = 0xA112;
	    public static final  int  MICA_ERR_P_ALGO = 0xA113;
	    public static final  int  MICA_ERR_P_TYPECERT = 0xA114;
	    public static final  int  MICA_ERR_P_SIGN = 0xA115;
	    public static final  int  MICA_ERR_P_LG_SIGN = 0xA116;
	    public static final  int  MICA_ERR_P_VERS_CARTE = 0xA117;
	    public static final  int  MICA_ERR_P_ETAT_CARTE = 0xA118;
	    public static final  int  MICA_ERR_P_TEMPO_OI = 0xA119;
	    /**
	     * From here the values jump 0xA119 to 0xA120 and later 0xA129 to 0xA130. The codes 0xA11A
	     * to 0xA11F and 0xA12A to 0xA12F are therefore unassigned and map to "Erreur inconnue".
	     */
	    public static final  int  MICA_ERR_P_REPETITION_OI = 0xA120;
	    public static final  int  MICA_ERR_P_TEMPO_OT = 0xA121;
	    public static final  int  MICA_ERR_P_REPETITION_OT = 0xA122;
	    public static final  int  MICA_ERR_P_VERSION = 0xA123;
	    public static final  int  MICA_ERR_P_TYPE_CARTE = 0xA124;
	    public static final  int  MICA_ERR_P_ETAT_INFORMATION = 0xA125;
	    public static final  int  MICA_ERR_P_NOMBRE_NATIVE = 0xA126;
	    public static final  int  MICA_ERR_P_INFOS_NATIVE = 0xA127;
	    public static final  int  MICA_ERR_P_NOMRES_IDENTIQUE = 0xA128;
	    public static final  int  MICA_ERR_P_P11_CHARGEMENT = 0xA129;
	    public static final  int  MICA_ERR_P_NOMBRE_CONFIGURATION = 0xA130;
	    public static final  int  MICA_ERR_P_LISTE_CONFIG = 0xA131;
	    public static final  int  MICA_ERR_P_INFOS_LECTEUR = 0xA132;
	    

	    /**
	     * Parameter errors tied to attributes, signature mode and assertions take 0xA620 to
	     * 0xA623, beside the 0xA52x card and assertion errors.
	     */
	    public static final  int  MICA_ERR_P_ATTRIBUTE = 0xA620;
	    public static final  int  MICA_ERR_P_SIGNATURE =  0xA621;
	    public static final  int  MICA_ERR_P_LONGUEUR_ASSERTION  = 0xA622;
	    public static final  int  MICA_ERR_P_ASSERTION = 0xA623;

	    /**
	     * Warnings use 0xA200 upward. Several mirror an error of the 0xA0xx range, for example
	     * MICA_WAR_CPS_ABS (0xA200) beside MICA_ERR_CPS_ABS (0xA000). Their texts carry a "Warning
	     * : " prefix, so the two codes give different messages.
	     */
	    public static final  int  MICA_WAR_CPS_ABS = 0xA200;
	    public static final  int  MICA_WAR_CPS_BLOQUEE = 0xA201;
	    public static final  int  MICA_WAR_CODE_FAUX = 0xA202;
	    public static final  int  MICA_WAR_CODE_NONRENS = 0xA203;
	    public static final  int  MICA_WAR_CPS_INVALIDE = 0xA204;
	    public static final  int  MICA_WAR_CARTES_INC = 0xA205;
	    public static final  int  MICA_WAR_CPS_ARRACHEE = 0xA206;
	    public static final  int  MICA_WAR_ACCES_CPS = 0xA207;
	    public static final  int  MICA_WAR_CP_TIMEOUT = 0xA208;
	    public static final  int  MICA_WAR_LECTEUR = 0xA209;
	    public static final  int  MICA_WAR_P_CP = 0xA20A;
	    public static final  int  MICA_WAR_REP_ADM = 0xA20B;
	    public static final  int  MICA_WAR_MICA_ADM = 0xA20C;
	    /**
	     * The sequence skips 0xA20D; no constant has that value, so MessageErreur(0xA20D) returns
	     * "Erreur inconnue".
	     */
	    public static final  int  MICA_WAR_P11_NON_TROUVE =  0xA20E;
	    public static final  int  MICA_WAR_CARTE_VIRTUELLE =  0xA20F;

	  
	  
	    /**
	     * Looks the code up in a single switch and returns the matching French text. Each case
	     * assigns the message and breaks, so no case falls through into the next. Example:
	     * MessageErreur(0xA000) returns "Carte PS absente", and MessageErreur(0xA200) returns
	     * "Warning : Carte PS absente". A value with no case reaches the default and returns
	     * "Erreur inconnue", so the result is never null.
	     */
	    public static String MessageErreur(int iErreur){

	        // The empty initial value is what the success case returns, because that case breaks
	        // without assigning anything. Every other branch, including the default, overwrites
	        // it.
	        String sErreur = new String("");

	        

	        switch(iErreur)
	        {
	        // Success, code 0, keeps the empty message, so a caller can test the result's length
	        // to tell success from any listed error or warning, with the one exception noted at
	        // MICA_ERR_P_FDONNEES.
	        case MICA_NON_ERR:
	            break;
	        case (MICA_ERR_CPS_ABS):
	            sErreur = "Carte PS absente";
	            break;
	        case (MICA_ERR_CPS_BLOQUEE):
	            sErreur = "Carte PS bloqu\ufffde";
	            break;
	        case (MICA_ERR_CODE_FAUX):
	            sErreur = "Code carte PS faux";
	            break;
	        case (MICA_ERR_CODE_NONRENS):
	            sErreur = "Code carte PS non renseign\ufffd";
	            break;
	        case (MICA_ERR_CPS_INVALIDE):
	            sErreur = "CPS invalide";
	            break;
	        case (MICA_ERR_CPS_ARRACHEE):
	            sErreur = "CPS arrach\ufffde";
	            break;
	        case (MICA_ERR_CP_TIMEOUT):
	            sErreur = "Time-out saisie code porteur";
	            break;
	        case (MICA_ERR_VIT_ABS):
	            sErreur = "Carte Vitale absente";
	            break;
	        case (MICA_ERR_VIT_INVALIDE):
	            sErreur = "Carte Vitale invalide";
	            break;
	        case (MICA_ERR_VIT_NONAUTH):
	            sErreur = "Carte Vitale non authentique";
	            break;
	        case (MICA_ERR_NON_VIT):
	            sErreur = "La carte n'est pas une carte Vitale";
	            break;
	        case (MICA_ERR_VIT_ARRACHEE):
	            sErreur = "Carte Vitale arrach\ufffde";
	            break;
	        case (MICA_ERR_TL_MESS_INC):
	            sErreur = "Message incorrect envoy\ufffd au Terminal Lecteur";
	            break;
	        case (MICA_ERR_LECTEUR):
	            sErreur = "Erreur Terminal Lecteur";
	            break;
	        case (MICA_ERR_INTERNE):
	            sErreur = "Erreur interne MICA";
	            break;
	        // From here the labels are written without parentheses; with or without them, each
	        // label is the same constant value.
	        case MICA_ERR_EXCL:
	            sErreur = "Exclusivit\ufffd en cours";
	            break;
	        case MICA_ERR_SESSOUVERT:
	            sErreur = "Session d\ufffdj\ufffd ouverte";
	            break;
	        case MICA_ERR_CAR_ABS:
	            sErreur = "Erreur carte absente";
	            break;
	        case MICA_ERR_CAR_INVALIDE:
	            sErreur = "Erreur carte invalide";
	            break;
	        case MICA_ERR_CRYPTO_CHG:
	            sErreur = "Erreur de chargement cryptolib CPS";
	            break;
	        case MICA_ERR_DETECTION_CARTE:
	            sErreur = "Erreur : Trop de carte sont detect\ufffdes";
	            break;
	        case MICA_ERR_INIT_LOG4C:
	            sErreur = "Erreur : Probl\ufffdme lors de l'initialisation de log4c";
	            break;
	        case MICA_ERR_FORMAT_VERSION:
	            sErreur = "Erreur : Le format de retour n'est pas de la forme XX.YY.ZZ";
	            break;
	        case MICA_ERR_OS:
	            sErreur = "Erreur : OS non support\ufffde";
	            break;
	        case MICA_ERR_RECUP_VERSION:
	            sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration de la version d'un fichier";
	            break;
	        case MICA_ERR_VERSION_SCARDSRV:
	            sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native SCARDSRV";
	            break;
		// Code 0xA020 comes right after 0xA019 in the numbering because of the hexadecimal jump;
		// its case still needs no special ordering in the switch.
		case MICA_ERR_VERSION_SMCLIB:
		    sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native SMCLIB";
		    break;
	        case MICA_ERR_DETECTION_LECTEUR:
	            sErreur = "Erreur : Aucun lecteur PC/SC d\ufffdtect\ufffd";
	            break;
	        case MICA_ERR_MICA_NON_INIT:
	            sErreur = "Erreur : MICA non initialis\ufffd";
	            break;
	        case MICA_ERR_VERSION_PCSCD:
	            sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native PCSCD";
	            break;
		case MICA_ERR_ASN1:
		    sErreur = "Erreur : Probl\ufffdme lors de la recherche ASN";
		    break;
	        // Parameter-error texts mostly read "Paramètre … incorrect", naming the parameter
	        // inside the sentence.
	        case MICA_ERR_P_NOMRESCPS:
	            sErreur = "Param\ufffdtre \ufffd nom de ressource CPS \ufffd incorrect";
	            break;
	        case MICA_ERR_P_NOMRESVIT:
	            sErreur = "Param\ufffdtre \ufffd nom de ressource Vitale \ufffd incorrect";
	            break;
	        // Yields an empty message, the same text as MICA_NON_ERR, so this code and success
	        // cannot be told apart by the returned string alone; callers that need to separate
	        // them must compare the int code.
	        case MICA_ERR_P_FDONNEES:
	            sErreur = "";
	            break;
	        case MICA_ERR_P_TYPE_ORDRE:
	            sErreur = "Param\ufffdtre \ufffd Type d ordre \ufffd incorrect";
	            break;
	        case MICA_ERR_P_TAILLE_DONNEES:
	            sErreur = "Param\ufffdtre \ufffd Taille allou\ufffde \ufffd incorrect";
	            break;
	        case MICA_ERR_P_PTR_DONNEES:
	            sErreur = "Param\ufffdtre \ufffd Pointeur sur les donn\ufffdes de sortie \ufffd incorrect";
	            break;
	        case MICA_ERR_P_AUTHENT:
	            sErreur = "Param\ufffdtre \ufffd Flag d activation de l authentification off-line Vitale 2 \ufffd incorrect";
	            break;
	        // MICA_ERR_MEM, though placed in the parameter range, returns a memory text rather
	        // than a parameter text.
	        case MICA_ERR_MEM:
	            sErreur = "Erreur m\ufffdmoire insuffisante";
	            break;
	        case MICA_ERR_P_FORCEAUTH:
	            sErreur = "Param\ufffdtre \ufffd Forcer authentification off-line \ufffd incorrect";
	            break;
	        case MICA_ERR_P_IDSIG:
	            sErreur = "Param\ufffdtre \ufffd Type objet de s\ufffdcurit\ufffd \ufffd incorrect";
	            break;
	        case MICA_ERR_P_TAILLEDON:
	            sErreur = "Param\ufffdtre \ufffd Taille des donn\ufffdes \ufffd incorrect";
	            break;
	        case MICA_ERR_P_INFOSCARTE:
	            sErreur = "Param\ufffdtre \ufffd Informations carte \ufffd incorrect";
	            break;
	        case MICA_ERR_P_COMPTEUR:
	            sErreur = "Param\ufffdtre \ufffd Compteur changement d \ufffdtat \ufffd incorrect";
	            break;
	        case MICA_ERR_P_PRESENCE:
	            sErreur = "Param\ufffdtre \ufffd Etat pr\ufffdsence carte \ufffd incorrect";
	            break;
	        case MICA_ERR_P_TENSION:
	            sErreur = "Param\ufffdtre \ufffd Etat tension carte\ufffd incorrect";
	            break;
	        // The label order here follows the names rather than the values: MICA_ERR_P_ALEA
	        // (0xA10F) is handled after 0xA10E, and its text contains a double space after
	        // "Paramètre".
	        case MICA_ERR_P_ALEA:
	            sErreur = "Param\ufffdtre  Al\ufffda incorrect";
	            break;
	        case MICA_ERR_P_NUMSER:
	            sErreur = "Param\ufffdtre Num\ufffdro de s\ufffdrie incorrect";
	            break;
	        // From MICA_ERR_P_NOMRES on, the texts drop the inner marks seen in the earlier
	        // parameter messages and read "Paramètre <name> incorrect".
	        case MICA_ERR_P_NOMRES:
	            sErreur = "Param\ufffdtre Nom de ressource incorrect";
	            break;
	        case MICA_ERR_P_CP:
	            sErreur = "Param\ufffdtre Code porteur incorrect";
	            break;
	        case MICA_ERR_P_ALGO:
	            sErreur = "Param\ufffdtre Algorithme incorrect";
	            break;
	        case MICA_ERR_P_TYPECERT:
	            sErreur = "Param\ufffdtre Type certificat incorrect";
	            break;
	        case MICA_ERR_P_SIGN:
	            sErreur = "Param\ufffdtre Signature incorrect";
	            break;
	        case MICA_ERR_P_LG_SIGN:
	            sErreur = "Param\ufffdtre Longueur Signature incorrect";
	            break;
	        case MICA_ERR_P_VERS_CARTE:
	            sErreur = "Param\ufffdtre version carte incorrect";
	            break;
	        case MICA_ERR_P_ETAT_CARTE:
	            sErreur = "Param\ufffdtre \ufffdtat carte incorrect";
	            break;
	        case MICA_ERR_P_TEMPO_OI:
	            sErreur = "Param\ufffdtre tempo exclusivit\ufffd OI incorrect";
	            break;
	        case MICA_ERR_P_REPETITION_OI:
	            sErreur = "Param\ufffdtre r\ufffdp\ufffdtition exclusivit\ufffd OI incorrect";
	            break;
	        case MICA_ERR_P_TEMPO_OT:
	            sErreur = "Param\ufffdtre tempo exclusivit\ufffd OT incorrect";
	            break;
	        case MICA_ERR_P_REPETITION_OT:
	            sErreur = "Param\ufffdtre r\ufffdp\ufffdtition exclusivit\ufffd OT incorrect";
	            break;
	        case MICA_ERR_P_VERSION:
	            sErreur = "Param\ufffdtre version incorrect";
	            break;
	        case MICA_ERR_P_TYPE_CARTE:
	            sErreur = "Param\ufffdtre type Carte incorrect";
	            break;
	        case MICA_ERR_P_ETAT_INFORMATION:
	            sErreur = "Param\ufffdtre Etat Information incorrect";
	            break;
	        case MICA_ERR_P_NOMBRE_NATIVE:
	            sErreur = "Param\ufffdtre Nombre Native incorrect";
	            break;
	        case MICA_ERR_P_INFOS_NATIVE:
	            sErreur = "Param\ufffdtre Information Native incorrect";
	            break;
	        // This code is for the case where the CPS and Vitale resource names are the same; the
	        // text says the parameter is wrong because they are identical.
	        case MICA_ERR_P_NOMRES_IDENTIQUE:
	            sErreur = "Param\ufffdtre Nom Ressource CPS et Vitale incorrect car identique";
	            break;
	        case MICA_ERR_P_P11_CHARGEMENT:
	            sErreur = "Param\ufffdtre Mode Chargement P11 invalide ou incorrect";
	            break;
	        case MICA_ERR_P_NOMBRE_CONFIGURATION:
	            sErreur = "Param\ufffdtre Nombre Configuration incorrect";
	            break;
	        case MICA_ERR_P_LISTE_CONFIG:
	            sErreur = "Param\ufffdtre Liste Configuration incorrect";
	            break;
	        case MICA_ERR_P_INFOS_LECTEUR:
                    sErreur = "Param\ufffdtre Infos Lecteurs incorrect";
                    break;
                        

	        // Warning cases: each text starts with "Warning : " so it can be told apart from the
	        // error of the same meaning, such as "Warning : CPS invalide" against "CPS invalide".
	        case MICA_WAR_CPS_ABS:
	            sErreur = "Warning : Carte PS absente";
	            break;
	        case (MICA_WAR_CPS_BLOQUEE):
	            sErreur = "Warning : Carte PS bloqu\ufffde";
	            break;
	        case (MICA_WAR_CODE_FAUX):
	            sErreur = "Warning : Code carte PS faux";
	            break;
	        case (MICA_WAR_CODE_NONRENS):
	            sErreur = "Warning : Code carte PS non renseign\ufffd";
	            break;
	        case (MICA_WAR_CPS_INVALIDE):
	            sErreur = "Warning : CPS invalide";
	            break;
	        case (MICA_WAR_CARTES_INC):
	            sErreur = "Warning : cartes incompatibles";
	            break;
	        case (MICA_WAR_CPS_ARRACHEE):
	            sErreur = "Warning : CPS arrach\ufffde";
	            break;
	        case (MICA_WAR_ACCES_CPS):
	            sErreur = "Warning : Probl\ufffdme de dialogue avec CPS";
	            break;
	        case (MICA_WAR_CP_TIMEOUT):
	            sErreur = "Warning : time-out saisie code";
	            break;
	        case (MICA_WAR_LECTEUR):
	            sErreur = "Warning : Probl\ufffdme lecteur";
	            break;
	        case (MICA_WAR_P_CP):
	            sErreur = "Warning : Parametre code porteur incorrect";
	            break;
	        case (MICA_WAR_REP_ADM):
	            sErreur = "Warning : Repertoire de travail du fichier ADM est non exploitable";
	            break;
	        // The text names a fixed file, 159.adm; if that file name changes elsewhere, this
	        // message and its twin in MessageErreurMICA must be updated together.
	        case (MICA_WAR_MICA_ADM):
	            sErreur = "Warning : Impossible de creer ou d'ouvrir 159.adm";
	            break;
	        case (MICA_WAR_P11_NON_TROUVE):
	            sErreur = "Warning : PKCS11 non trouve";
	            break;
	        case (MICA_WAR_CARTE_VIRTUELLE):
	            sErreur = "Warning : Echec mode carte Virtuelle";
	            break;
	        // The 0xA52x and 0xA62x cases come after the warnings. Because switch matching depends
	        // only on the value, placing them last does not change any result.
	        case MICA_ERR_TYPE_CPS_INCONNU:
	            sErreur = "Erreur : Type de CPS inconnue";
	            break;
	        case (MICA_ERR_EXT_CERTIF_INCORRECT):
	            sErreur = "Erreur : certificat incorrect";
	            break;
	        case (MICA_ERR_ASSERTION_NON_GENERE):
	            sErreur = "Erreur : Aucune assertion n a ete genere avant pour cette carte";
	            break;
	        case (MICA_ERR_ASSERTION_ERREUR):
	            sErreur = "Erreur : Une erreur est survenue durant la generation de l assertion";
	            break;
	        case (MICA_ERR_RECUP_DN):
	            sErreur = "Erreur : Une erreur est survenue lors de la recuperation du DN";
	            break;
	        // The 0xA62x parameter cases use the same "Paramètre … incorrect" pattern as the
	        // 0xA1xx ones.
	        case (MICA_ERR_P_ATTRIBUTE):
	            sErreur = "Param\ufffdtre Attribute incorrect";
	            break;
	        case (MICA_ERR_P_SIGNATURE):
	            sErreur = "Param\ufffdtre Mode Signature incorrect";
	            break;
	        case (MICA_ERR_P_LONGUEUR_ASSERTION):
	            sErreur = "Param\ufffdtre Longueur Assertion incorrect";
	            break;
	        case (MICA_ERR_P_ASSERTION) :
	            sErreur = "Param\ufffdtre Assertion incorrect";
	            break;
	        // Catches every int with no case above: unassigned values in the ranges, such as
	        // 0xA01A or 0xA20D, and any value outside them, such as -1 or 1.
	        default:
	            sErreur = "Erreur inconnue";
	            break;
	        }
	        
	        // Returns a non-null String in every branch, either a listed text, the empty string,
	        // or "Erreur inconnue".
	        return sErreur;

	    }
	    
	    /**
	     * Second lookup with the same case labels and the same texts as MessageErreur, so for any
	     * input the two return equal strings. A code added to the class must be given a case in
	     * both methods, or this one will return "Erreur inconnue" for it while the other does not.
	     */
	    public static String MessageErreurMICA(int iErreur){

		// Starts empty for the same reason as in MessageErreur: the success case leaves it
		// untouched, and every other branch replaces it.
		String sErreur = new String("");

		

		// Each case assigns one text and breaks; a missing break would let a code take the text of
		// the following case instead.
		switch(iErreur)
		{
		// Code 0 returns the empty string here too, matching MessageErreur.
		case MICA_NON_ERR:
		    break;
		case (MICA_ERR_CPS_ABS):
		    sErreur = "Carte PS absente";
		    break;
		case (MICA_ERR_CPS_BLOQUEE):
		    sErreur = "Carte PS bloqu\ufffde";
		    break;
		case (MICA_ERR_CODE_FAUX):
		    sErreur = "Code carte PS faux";
		    break;
		case (MICA_ERR_CODE_NONRENS):
		    sErreur = "Code carte PS non renseign\ufffd";
		    break;
		case (MICA_ERR_CPS_INVALIDE):
		    sErreur = "CPS invalide";
		    break;
		case (MICA_ERR_CPS_ARRACHEE):
		    sErreur = "CPS arrach\ufffde";
		    break;
		case (MICA_ERR_CP_TIMEOUT):
		    sErreur = "Time-out saisie code porteur";
		    break;
		case (MICA_ERR_VIT_ABS):
		    sErreur = "Carte Vitale absente";
		    break;
		case (MICA_ERR_VIT_INVALIDE):
		    sErreur = "Carte Vitale invalide";
		    break;
		case (MICA_ERR_VIT_NONAUTH):
		    sErreur = "Carte Vitale non authentique";
		    break;
		case (MICA_ERR_NON_VIT):
		    sErreur = "La carte n'est pas une carte Vitale";
		    break;
		case (MICA_ERR_VIT_ARRACHEE):
		    sErreur = "Carte Vitale arrach\ufffde";
		    break;
		case (MICA_ERR_TL_MESS_INC):
		    sErreur = "Message incorrect envoy\ufffd au Terminal Lecteur";
		    break;
		case (MICA_ERR_LECTEUR):
		    sErreur = "Erreur Terminal Lecteur";
		    break;
		case (MICA_ERR_INTERNE):
		    sErreur = "Erreur interne MICA";
		    break;
		case MICA_ERR_EXCL:
		    sErreur = "Exclusivit\ufffd en cours";
		    break;
		case MICA_ERR_SESSOUVERT:
		    sErreur = "Session d\ufffdj\ufffd ouverte";
		    break;
		case MICA_ERR_CAR_ABS:
		    sErreur = "Erreur carte absente";
		    break;
		case MICA_ERR_CAR_INVALIDE:
		    sErreur = "Erreur carte invalide";
		    break;
		case MICA_ERR_CRYPTO_CHG:
		    sErreur = "Erreur de chargement cryptolib CPS";
		    break;
		case MICA_ERR_DETECTION_CARTE:
		    sErreur = "Erreur : Trop de carte sont detect\ufffdes";
		    break;
		case MICA_ERR_INIT_LOG4C:
		    sErreur = "Erreur : Probl\ufffdme lors de l'initialisation de log4c";
		    break;
		case MICA_ERR_FORMAT_VERSION:
		    sErreur = "Erreur : Le format de retour n'est pas de la forme XX.YY.ZZ";
		    break;
		case MICA_ERR_OS:
		    sErreur = "Erreur : OS non support\ufffde";
		    break;
		case MICA_ERR_RECUP_VERSION:
		    sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration de la version d'un fichier";
		    break;
		case MICA_ERR_VERSION_SCARDSRV:
		    sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native SCARDSRV";
		    break;
		case MICA_ERR_VERSION_SMCLIB:
		    sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native SMCLIB";
		    break;
		case MICA_ERR_DETECTION_LECTEUR:
		    sErreur = "Erreur : Aucun lecteur PC/SC d\ufffdtect\ufffd";
		    break;
		case MICA_ERR_MICA_NON_INIT:
		    sErreur = "Erreur : MICA non initialis\ufffd";
		    break;
		case MICA_ERR_VERSION_PCSCD:
		    sErreur = "Erreur : Probl\ufffdme lors de la recup\ufffdration des informations de la native PCSCD";
		    break;
		case MICA_ERR_ASN1:
		    sErreur = "Erreur : Probl\ufffdme lors de la recherche ASN";
		    break;
		case MICA_ERR_P_NOMRESCPS:
		    sErreur = "Param\ufffdtre \ufffd nom de ressource CPS \ufffd incorrect";
		    break;
		case MICA_ERR_P_NOMRESVIT:
		    sErreur = "Param\ufffdtre \ufffd nom de ressource Vitale \ufffd incorrect";
		    break;
		// Returns the empty string, exactly as MessageErreur does for this code, so callers cannot
		// separate it from success by the text alone.
		case MICA_ERR_P_FDONNEES:
		    sErreur = "";
		    break;
		case MICA_ERR_P_TYPE_ORDRE:
		    sErreur = "Param\ufffdtre \ufffd Type d ordre \ufffd incorrect";
		    break;
		case MICA_ERR_P_TAILLE_DONNEES:
		    sErreur = "Param\ufffdtre \ufffd Taille allou\ufffde \ufffd incorrect";
		    break;
		case MICA_ERR_P_PTR_DONNEES:
		    sErreur = "Param\ufffdtre \ufffd Pointeur sur les donn\ufffdes de sortie \ufffd incorrect";
		    break;
		case MICA_ERR_P_AUTHENT:
		    sErreur = "Param\ufffdtre \ufffd Flag d activation de l authentification off-line Vitale 2 \ufffd incorrect";
		    break;
		case MICA_ERR_MEM:
		    sErreur = "Erreur m\ufffdmoire insuffisante";
		    break;
		case MICA_ERR_P_FORCEAUTH:
		    sErreur = "Param\ufffdtre \ufffd Forcer authentification off-line \ufffd incorrect";
		    break;
		case MICA_ERR_P_IDSIG:
		    sErreur = "Param\ufffdtre \ufffd Type objet de s\ufffdcurit\ufffd \ufffd incorrect";
		    break;
		case MICA_ERR_P_TAILLEDON:
		    sErreur = "Param\ufffdtre \ufffd Taille des donn\ufffdes \ufffd incorrect";
		    break;
		case MICA_ERR_P_INFOSCARTE:
		    sErreur = "Param\ufffdtre \ufffd Informations carte \ufffd incorrect";
		    break;
		case MICA_ERR_P_COMPTEUR:
		    sErreur = "Param\ufffdtre \ufffd Compteur changement d \ufffdtat \ufffd incorrect";
		    break;
		case MICA_ERR_P_PRESENCE:
		    sErreur = "Param\ufffdtre \ufffd Etat pr\ufffdsence carte \ufffd incorrect";
		    break;
		case MICA_ERR_P_TENSION:
		    sErreur = "Param\ufffdtre \ufffd Etat tension carte\ufffd incorrect";
		    break;
		// Same double space after "Paramètre" as in MessageErreur, so the strings from both
		// methods stay equal for this code.
		case MICA_ERR_P_ALEA:
		    sErreur = "Param\ufffdtre  Al\ufffda incorrect";
		    break;
		case MICA_ERR_P_NUMSER:
		    sErreur = "Param\ufffdtre Num\ufffdro de s\ufffdrie incorrect";
		    break;
		case MICA_ERR_P_NOMRES:
		    sErreur = "Param\ufffdtre Nom de ressource incorrect";
		    break;
		case MICA_ERR_P_CP:
		    sErreur = "Param\ufffdtre Code porteur incorrect";
		    break;
		case MICA_ERR_P_ALGO:
		    sErreur = "Param\ufffdtre Algorithme incorrect";
		    break;
		case MICA_ERR_P_TYPECERT:
		    sErreur = "Param\ufffdtre Type certificat incorrect";
		    break;
		case MICA_ERR_P_SIGN:
		    sErreur = "Param\ufffdtre Signature incorrect";
		    break;
		case MICA_ERR_P_LG_SIGN:
		    sErreur = "Param\ufffdtre Longueur Signature incorrect";
		    break;
		case MICA_ERR_P_VERS_CARTE:
		    sErreur = "Param\ufffdtre version carte incorrect";
		    break;
		case MICA_ERR_P_ETAT_CARTE:
		    sErreur = "Param\ufffdtre \ufffdtat carte incorrect";
		    break;
		case MICA_ERR_P_TEMPO_OI:
		    sErreur = "Param\ufffdtre tempo exclusivit\ufffd OI incorrect";
		    break;
		case MICA_ERR_P_REPETITION_OI:
		    sErreur = "Param\ufffdtre r\ufffdp\ufffdtition exclusivit\ufffd OI incorrect";
		    break;
		case MICA_ERR_P_TEMPO_OT:
		    sErreur = "Param\ufffdtre tempo exclusivit\ufffd OT incorrect";
		    break;
		case MICA_ERR_P_REPETITION_OT:
		    sErreur = "Param\ufffdtre r\ufffdp\ufffdtition exclusivit\ufffd OT incorrect";
		    break;
		case MICA_ERR_P_VERSION:
		    sErreur = "Param\ufffdtre version incorrect";
		    break;
		case MICA_ERR_P_TYPE_CARTE:
		    sErreur = "Param\ufffdtre type Carte incorrect";
		    break;
		case MICA_ERR_P_ETAT_INFORMATION:
		    sErreur = "Param\ufffdtre Etat Information incorrect";
		    break;
		case MICA_ERR_P_NOMBRE_NATIVE:
		    sErreur = "Param\ufffdtre Nombre Native incorrect";
		    break;
		case MICA_ERR_P_INFOS_NATIVE:
		    sErreur = "Param\ufffdtre Information Native incorrect";
		    break;
		case MICA_ERR_P_NOMRES_IDENTIQUE:
		    sErreur = "Param\ufffdtre Nom Ressource CPS et Vitale incorrect car identique";
		    break;
		case MICA_ERR_P_P11_CHARGEMENT:
		    sErreur = "Param\ufffdtre Mode Chargement P11 invalide ou incorrect";
		    break;
		case MICA_ERR_P_NOMBRE_CONFIGURATION:
		    sErreur = "Param\ufffdtre Nombre Configuration incorrect";
		    break;
		case MICA_ERR_P_LISTE_CONFIG:
		    sErreur = "Param\ufffdtre Liste Configuration incorrect";
		    break;
		case MICA_ERR_P_INFOS_LECTEUR:
		    sErreur = "Param\ufffdtre Infos Lecteurs incorrect";
		    break;


		// Warning cases, same prefixed texts as in MessageErreur; for example
		// MessageErreurMICA(0xA20F) returns "Warning : Echec mode carte Virtuelle".
		case MICA_WAR_CPS_ABS:
		    sErreur = "Warning : Carte PS absente";
		    break;
		case (MICA_WAR_CPS_BLOQUEE):
		    sErreur = "Warning : Carte PS bloqu\ufffde";
		    break;
		case (MICA_WAR_CODE_FAUX):
		    sErreur = "Warning : Code carte PS faux";
		    break;
		case (MICA_WAR_CODE_NONRENS):
		    sErreur = "Warning : Code carte PS non renseign\ufffd";
		    break;
		case (MICA_WAR_CPS_INVALIDE):
		    sErreur = "Warning : CPS invalide";
		    break;
		case (MICA_WAR_CARTES_INC):
		    sErreur = "Warning : cartes incompatibles";
		    break;
		case (MICA_WAR_CPS_ARRACHEE):
		    sErreur = "Warning : CPS arrach\ufffde";
		    break;
		case (MICA_WAR_ACCES_CPS):
		    sErreur = "Warning : Probl\ufffdme de dialogue avec CPS";
		    break;
		case (MICA_WAR_CP_TIMEOUT):
		    sErreur = "Warning : time-out saisie code";
		    break;
		case (MICA_WAR_LECTEUR):
		    sErreur = "Warning : Probl\ufffdme lecteur";
		    break;
		case (MICA_WAR_P_CP):
		    sErreur = "Warning : Parametre code porteur incorrect";
		    break;
		case (MICA_WAR_REP_ADM):
		    sErreur = "Warning : Repertoire de travail du fichier ADM est non exploitable";
		    break;
		case (MICA_WAR_MICA_ADM):
		    sErreur = "Warning : Impossible de creer ou d'ouvrir 159.adm";
		    break;
		case (MICA_WAR_P11_NON_TROUVE):
		    sErreur = "Warning : PKCS11 non trouve";
		    break;
		case (MICA_WAR_CARTE_VIRTUELLE):
		    sErreur = "Warning : Echec mode carte Virtuelle";
		    break;
		// Card-type, certificate and assertion errors of 0xA52x, with the same texts as in the
		// first method.
		case MICA_ERR_TYPE_CPS_INCONNU:
		    sErreur = "Erreur : Type de CPS inconnue";
		    break;
		case (MICA_ERR_EXT_CERTIF_INCORRECT):
		    sErreur = "Erreur : certificat incorrect";
		    break;
		case (MICA_ERR_ASSERTION_NON_GENERE):
		    sErreur = "Erreur : Aucune assertion n a ete genere avant pour cette carte";
		    break;
		case (MICA_ERR_ASSERTION_ERREUR):
		    sErreur = "Erreur : Une erreur est survenue durant la generation de l assertion";
		    break;
		case (MICA_ERR_RECUP_DN):
		    sErreur = "Erreur : Une erreur est survenue lors de la recuperation du DN";
		    break;
		// The 0xA62x parameter cases; MessageErreurMICA(0xA623) gives "Paramètre Assertion
		// incorrect", the same as MessageErreur(0xA623).
		case (MICA_ERR_P_ATTRIBUTE):
		    sErreur = "Param\ufffdtre Attribute incorrect";
		    break;
		case (MICA_ERR_P_SIGNATURE):
		    sErreur = "Param\ufffdtre Mode Signature incorrect";
		    break;
		case (MICA_ERR_P_LONGUEUR_ASSERTION):
		    sErreur = "Param\ufffdtre Longueur Assertion incorrect";
		    break;
		case (MICA_ERR_P_ASSERTION) :
		    sErreur = "Param\ufffdtre Assertion incorrect";
		    break;
		// Any value with no case, including unassigned values such as 0xA12A, yields "Erreur
		// inconnue", matching the first method's default.
		default:
		    sErreur = "Erreur inconnue";
		    break;
		}

		// Never returns null; the result is one of the listed texts, the empty string, or the
		// default text.
		return sErreur;

	    }

     
	    
}
