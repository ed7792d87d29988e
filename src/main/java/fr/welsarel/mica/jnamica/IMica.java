package fr.welsarel.mica.jnamica;

import com.sun.jna.ptr.IntByReference;

import fr.welsarel.mica.jnamica.output.ByteArray;
import fr.welsarel.mica.jnamica.structures.InfosCarte;
import fr.welsarel.mica.jnamica.structures.InitListe;

/**  
* @name			IMica  
* @class		public interface
* @description de la classe :  Interface que definit la bibliotheque Mica
*/

public interface IMica {

	/**
	 * Constante qui represente la longueur maximale de la reponse
	 */
	Integer LG_ORDRE_MAX = 270;

	/**
	 * Pour chercher la librairie dans un repertoire specifique
	 * 
	 * @param path - Chemin du répertoire où chercher la lib MICA
	 */
	void addSearchPathDLL(String path);

	/**
	 * MICA_Init
	 * Initialisation des donnees du lecteur
	 * 
	 * @param listeParametre structure de l'initialisation de la librairie
	 * @return short de retour
	 */
	short MICA_Init(InitListe listeParametre);

	/**
	 * MICA_Init
	 * Initialisation des donnees du lecteur
	 * 
	 * @param listeParametre Structure de l'initialisation de la librairie
	 * @param path - Chemin du répertoire où chercher la lib MICA
	 * @return short de retour
	 */
	short MICA_Init(InitListe listeParametre, String path);
	
	/**
	 * MICA_Terminer
	 * Arret de l'acces au lecteur
	 * 
	 * @return short de retour
	 */
	short MICA_Terminer();
	
	/**
	 * MICA_ControlePresenceCarteVitale
	 * Controle de la presence de la carte dans le lecteur
	 * 
	 * @param nomRessourceVitale Resource presente (dans l'exemple "SCM Microsystems Inc. SCR33x USB Smart Card Reader 0")
	 * @param numSerie Type de lecteur
	 * @param etat Indicateur de presence carte / lecteur
	 * @return short de retour
	 */
	short MICA_ControlePresenceCarteVitale(String nomRessourceVitale, ByteArray numSerie, IntByReference etat);
	
	/**
	 * MICA_LireVersion
	 * Recuperation des informations sur la version utilisee
	 * 
	 * @param version Version de la librairie
	 * @return short de retour
	 */
	short MICA_LireVersion(ByteArray version);
	
	/**
	 * Signature d'un message
	 * 
	 * @param nomRessourceVitale
	 * @param idSig
	 * @param tailleDonnes
	 * @param donnes
	 * @param infosCarte
	 * @return short de retour
	 */
	short MICA_SignatureVitale(String nomRessourceVitale, Integer idSig, Integer tailleDonnes, ByteArray donnes, InfosCarte infosCarte);
}
