package fr.welsarel.mica.jnamica.structures;

/**
 * The values of the string codes are not all in one numbering style. A00A to A00F sit between A009
 * and A010, while A019 is followed by A020. Check the whole list for an unused value before adding
 * a code.
 */
public class ConstMica {
	

	/**
	 * Indique que la fonction s'est bien déroulée
	 */
	public static final short OK = 0;

	/**
	 * Indique une erreur
	 */
	public static final short KO = 1;
	
	/**
	 * Nombre max d'octets dans le buffer UI (pour PinPad)
	 */
	public static final int MICA_NB_OCT_MAX_LECTEUR = 255;
	
	/**
	 * This is the only success value among the string codes; the others are errors or warnings.
	 */
	public static final String MGC_NON_ERR = "0000"; // Opération effectuée

	public static final String MGC_ERR_CPS_ABS = "A000";

	public static final String MGC_ERR_CPS_BLOQUEE = "A001";

	public static final String MGC_ERR_CODE_FAUX = "A002";

	public static final String MGC_ERR_CODE_NONRENS = "A003";

	public static final String MGC_ERR_CPS_INVALIDE = "A004";

	public static final String MGC_ERR_CPS_ARRACHEE = "A005";

	public static final String MGC_ERR_CP_TIMEOUT = "A006";

	public static final String MGC_ERR_VIT_ABS = "A007";
	 
	public static final String MGC_ERR_VIT_INVALIDE = "A008";

	public static final String MGC_ERR_VIT_NONAUTH = "A009";

	public static final String MGC_ERR_NON_VIT = "A00A";

	public static final String MGC_ERR_VIT_ARRACHEE = "A00B";

	public static final String MGC_ERR_TL_MESS_INC = "A00C";

	public static final String MGC_ERR_LECTEUR = "A00D";

	public static final String MGC_ERR_INTERNE = "A00E";

	public static final String MGC_ERR_EXCL = "A00F";

	public static final String MGC_ERR_SESSOUVERT = "A010";

	public static final String MGC_ERR_CAR_ABS = "A011";

	public static final String MGC_ERR_CAR_INVALIDE = "A012";

	public static final String MGC_ERR_CRYPTO_CHG = "A013";

	public static final String MGC_ERR_DETECTION_CARTE = "A014";

	public static final String MGC_ERR_INIT_LOG4C = "A015";
	
	public static final String MGC_ERR_FORMAT_VERSION = "A016";
	
	public static final String MGC_ERR_OS = "A017";
	
	public static final String MGC_ERR_RECUP_VERSION = "A018";
	
	public static final String MGC_ERR_VERSION_SCARDSRV = "A019";
	
	/**
	 * A01A to A01F are not used, unlike A00A to A00F.
	 */
	public static final String MGC_ERR_VERSION_SMCLIB = "A020";
	
	public static final String MGC_ERR_DETECTION_LECTEUR = "A021";
	
	public static final String MGC_ERR_MGC_NON_INIT = "A022";
	
	public static final String MGC_ERR_VERSION_PCSCD = "A023";
	
    public static final String MGC_ERR_P_NOMRESCPS="A100";		//	Nom de la ressource incorrect (ret)

    public static final String MGC_ERR_P_NOMRESVIT="A101";		//	Nom de la ressource inexistant (ret)

    public static final String MGC_ERR_P_FDONNEES="A102";		//	Format donnees incorrect (in)

    public static final String  MGC_ERR_P_TYPE_ORDRE="A103";	//	Code ordre erroné(in)

    public static final String MGC_ERR_P_TAILLE_DONNEES="A104"; // Taille donnees incorrecte (in)

    public static final String  MGC_ERR_P_PTR_DONNEES="A105";	// Pointeur donnees incorrect (in)
    
    public static final String MGC_ERR_P_AUTHENT="A106";		// Code erreur interne à MGC

    public static final String MGC_ERR_MEM="A107";				// Problème d'allocation mémoire
    
    public static final String MGC_ERR_P_FORCEAUTH="A108";		// Droits de création forcé impossible pour le CPS demandé

    public static final String MGC_ERR_P_IDSIG="A109";			// Identifiant du signataire incorrect

    /**
     * A10F is declared here, before A110 and A10A to A10E, so declaration order does not follow
     * code order.
     */
    public static final String MGC_ERR_P_ALEA="A10F";			// Taille du champ aléa invalide (in)

    public static final String MGC_ERR_P_NUMSER="A110";			// Numéro de la carte SV invalide

    public static final String MGC_ERR_P_TAILLEDON="A10A";		// Taille données incorrecte (in)

    public static final String MGC_ERR_P_INFOSCARTE="A10B";		// Pointeur infos carte incorrect (in)

    public static final String MGC_ERR_P_COMPTEUR="A10C";		// Pointeur compteur incorrect (in)

    public static final String MGC_ERR_P_PRESENCE="A10D";		// Pointeur présence incorrect (in)

    public static final String MGC_ERR_P_TENSION="A10E";		// Pointeur tension incorrect (in)

    public static final String MGC_ERR_P_NOMRES="A111";			// Nom ressource incorrect (in)

    public static final String MGC_ERR_P_CP="A112";				// Code porteur incorrect (in)

    public static final String MGC_ERR_P_ALGO="A113";			// Algorithme signature invalide

    public static final String MGC_ERR_P_TYPECERT="A114";		// Type certificat invalide

    public static final String MGC_ERR_P_SIGN="A115";			// Paramètre signature du certificat invalide

    public static final String MGC_ERR_P_LG_SIGN="A116";		// Longueur signature certificat invalide

    public static final String MGC_ERR_P_VERS_CARTE="A117";		// Version carte invalide

    public static final String MGC_ERR_P_ETAT_CARTE="A118";		// Etat carte invalide

    public static final String MGC_ERR_P_TEMPO_OI="A119";		// Tempo Oi invalide

    /**
     * A120 follows A119 directly.
     */
    public static final String MGC_ERR_P_REPETITION_OI="A120";	// Répétition Oi invalide

    public static final String MGC_ERR_P_TEMPO_OT="A121";		// tempo Ot invalide

    public static final String MGC_ERR_P_REPETITION_OT="A122";	// Répétition Ot invalide

    public static final String MGC_ERR_P_VERSION="A123";        // Version CPS invalide

    public static final String MGC_ERR_P_TYPE_CARTE="A124";     // Type carte invalide

    public static final String MGC_ERR_P_ETAT_INFORMATION="A125";// Etat d'information invalide

	/**
	 * ---------------------------------------------------
	 * 
	 *           ACCES EN LECTURE
	 * 
	 * ---------------------------------------------------
	 * Retour + différents
	 */
	public static final String MGC_WAR_CPS_ABS="A200";		// (demande de) présentation de la CPS

    public static final String MGC_WAR_CPS_BLOQUEE="A201";		// CPS bloquée

    public static final String MGC_WAR_CODE_FAUX="A202";		// PIN incorrect (essai restant)

    public static final String MGC_WAR_CODE_NONRENS="A203";		// PIN non renseigné

    public static final String MGC_WAR_CPS_INVALIDE="A204";		// CPS invalide ou non reconnue

    public static final String MGC_WAR_CARTES_INC="A205";		// Cartes incompatibles

    public static final String MGC_WAR_CPS_ARRACHEE="A206";		// Carte retirée

    public static final String MGC_WAR_ACCES_CPS="A207";		// Accès à la carte lors de l'appel d'une fonction CPS

    public static final String MGC_WAR_CP_TIMEOUT="A208";		// Time out (session fermée)

    public static final String MGC_WAR_LECTEUR="A209";			// Erreur liée au lecteur

    /**
     * This shares the P_CP part of its name with MGC_ERR_P_CP, but its code is A20A and that one
     * is A112.
     */
    public static final String MGC_WAR_P_CP="A20A";				// Code exclusion incorrect (req)

    public static final String  MGC_WAR_REP_ADM="A20B";			// Mot de passe administrateur incorrect

    public static final String MGC_WAR_MGC_ADM="A20C";			// Code erreur interne à MGC pour la fonction d'administration
    
    
    /**
     * Paramètres fournis pour l'initialisation de MiCA
     */
    public static final Integer NB_PARAM_ENTREE_MICA_INIT=6;
    
    /**
     * Nombre de paramètres prévus pour la configuration de MiCA
     */
    public static final Integer NB_ATTRIBUTE=6;

    
    /* Noms possibles des fichiers de configuration */

    /**
     *  pour la config de LOG4C
     */
    public static final String LOG4C_CONFIG="log4c_config";


    /**
     * temporisation long utilisation possible par une appli (OI)
     */
    public static final String TEMPO_EXCLU_OI="tempo_exclu_OI";

    /**
     * nombre de répétitions possibles d'un long utilisation (OI)
     */
    public static final String REPETITION_EXCLU_OI="repetiton_exclu_OI";

    /**
     * temporisation long utilisation possible par une appli (OT)
     */
    public static final String TEMPO_EXCLU_OT="tempo_exclu_OT";

    /**
     * nombre de répétitions possibles d'un long utilisation (OT)
     */
    public static final String REPETITION_EXCLU_OT="repetiton_exclu_OT";

    /**
     * indique si le chargement se fait toujours en exclusif (valeur 0 ou 1)
     */
    public static final String CHARGEMENT_P11_EXCLUSIF="chargement_p11_exclusif";

    /**
     * indicue si le chargement des P11 doit se faire de préférence en exclu (1)
     */
    public static final String CHARGEMENT_P11_PREFERENTIEL="chargement_p11_preferentiel";

    /**
     * fichier de configuration pour la connection à ADM
     */
    public static final String ADM_CONFIG="adm_config";

    /**
     * Two characters per part separated by dots, 8 characters in all, for example 01.02.03.
     */
    public static final String FORMAT_VERSION="XX.YY.ZZ";

}
