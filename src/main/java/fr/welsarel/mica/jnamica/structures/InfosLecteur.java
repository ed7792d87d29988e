package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Cette classe récupère les informations à propos du lecteur de carte qui a la carte à lire.
 */
public class InfosLecteur extends Structure {

	/**
	 * Le nom du lecteur de carte utilisé (les mémo lecteurs n'ont pas de nom particulier)
	 */
	public byte nom_ressource[] = new byte[256];

	/**
	 * Permet de savoir si le lecteur de carte utilisé est un mémo lecteur ou pas
	 */
	public byte mode_acces;

	public byte indiceRM;

	public byte isInit;

	/**
	 * le numéro du lecteur si le lecteur est un PinPad
	 */
	public short num_lect;

	/**
	 * le N° coupleur auquel est associé le lecteur
	 */
	public short num_coupleur;

	/**
	 * le type de la carte dans le lecteur de carte
	 */
	public short type_carte;

	public InfosLecteur() {
		super();
	}

	/**
	 * This maps the structure onto the memory at the pointer and reads it at once. Later native
	 * changes are only seen after another read().
	 */
	public InfosLecteur(Pointer pointer) {
		useMemory (pointer, 0);
		read();
	}

	/**
	 * This order must match the native layout. With default alignment, 256 + 1 + 1 + 1 = 259 bytes
	 * precede num_lect, so JNA inserts one padding byte before it.
	 */
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("nom_ressource", "mode_acces", "indiceRM", "isInit",
				"num_lect", "num_coupleur", "type_carte");
	}
}
