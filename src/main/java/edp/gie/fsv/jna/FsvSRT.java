/*
 * Binds a native library's SRT functions through JNA, which maps each method to the native symbol
 * of the same name. Every call returns a short status code. Results such as versions, search hits
 * or rule outputs come back as a native address through a PointerByReference, with their length
 * through a ByReference.
 */
package edp.gie.fsv.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

public interface FsvSRT extends Library
{
	short SRT_InitLIB();
	short SRT_InitLIB2(String RacineRef);
	/**
	 * The address filled into Buffer here is what SRT_LibererZoneMem later takes.
	 */
	short SRT_AllouerZoneMem(PointerByReference Buffer,int TailleBuffer);
	short SRT_LibererZoneMem(Pointer Buffer);
	short SRT_TermLIB();
	short SRT_InitTrace(String RepSession,String Format,int Std,char Status);
	/**
	 * Both out-parameters are filled by the native side; Version holds an address, not a Java
	 * string.
	 */
	short SRT_LireVersion(PointerByReference Version,ByReference Longueur);
	short SRT_SauvegarderReferentiel(String Fichier);
	short SRT_RechercherParMotCle(String Code,int Optimisation,PointerByReference Donnees,ByReference Longueur);
	short SRT_RechercherParFiltre(String Mots,PointerByReference Donnees,ByReference Longueur);
	short SRT_ConsulterDonnee(String Table,String Index,Pointer Objet,int TypeObjet,PointerByReference Valeur,ByReference Longueur);
	short SRT_ControlerDonnees(String Table,String Index,Pointer Valeur,int Longueur,Pointer ChampsErreur,Pointer CadreErreur);
	short SRT_ModifierDonnee(String Table,String Index,Pointer Valeur,int Longueur);
	short SRT_AppliquerRegle(String Table,Pointer Champs,int TypeChamps,PointerByReference Valeurs,ByReference Longueur);
	short SRT_ControleComplet(Pointer Donnees,int TypeDonnees,PointerByReference Erreurs,ByReference Longueur);
	short SRT_AnnulerModification(String Table,Pointer Donnees,int TypeDonnees);
	/**
	 * This overload binds to the same native symbol as the one above, with the same six arguments:
	 * ChampsErreur is passed here as a reference.
	 */
	short SRT_ControlerDonnees(String Table, String Index,Pointer Valeur, int Longueur,ByReference ChampsErreur,Pointer CadreErreur);
}
