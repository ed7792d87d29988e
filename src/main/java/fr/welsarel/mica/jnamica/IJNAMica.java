package fr.welsarel.mica.jnamica;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import fr.welsarel.mica.jnamica.structures.InfosCarte;

/**
 *
 * @name			IJNAMica  
 * @class		interface
 * @description de la classe :  Declaration des methodes natives de la librairie Mica
 */

interface IJNAMica extends Library
{    
    /**
     * Initialisation des donnees du lecteur
     * 
     * @param listeParametre - InitListe structure contenant les parametres d'initialisation de la librairie Mica
     * @return NativeLong - Resultat de la librairie Mica (0 si reussie)
     */
    NativeLong MICA_Init(final Structure listeParametre);
    
    /**
     * Arret de l'acces au lecteur
     * 
     * @return NativeLong - Resultat de la librairie Mica (0 si reussie)
     */
    NativeLong MICA_Terminer();
    
    /**
     * Controle de la presence de la carte dans le lecteur
     * 
     * @param pNomRessourceVitale - Pointer Resource presente (dans l'exemple "SCM Microsystems Inc. SCR33x USB Smart Card Reader 0")
     * @param pNumSerie - Pointer Type de lecteur
     * @param etat - IntByRecference Indicateur de presence carte / lecteur
     * @return NativeLong - Resultat de la librairie Mica (0 si reussie)
     */
    NativeLong MICA_ControlePresenceCarteVitale(Pointer pNomRessourceVitale, Pointer pNumSerie, IntByReference etat);
    
    /**
     * Recuperation des informations sur la version utilisee
     * 
     * @param pVersion - Pointer version de la librairie
     * @return NativeLong - Resultat de la librairie Mica (0 si reussie)
     */
    NativeLong MICA_LireVersion(Pointer pVersion);
    
    /**
     * Signature d'un message
     * 
     * @param pNomRessourceVitale
     * @param idSig
     * @param tailleDonnes
     * @param pDonnes
     * @param infosCarte
     * @return NativeLong - Resultat de la librairie Mica (0 si reussie)
     */
    NativeLong MICA_SignatureVitale(Pointer pNomRessourceVitale, Integer idSig, Integer tailleDonnes, Pointer pDonnes, InfosCarte infosCarte);
}
