package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Cette classe sert à recevoir les informations à propos de la CPS.
 *
 */
public class InfosCarte extends Structure {
	/**
	 * Le type de la carte (CPS Bull, CPs Gemplus,...)
	 */
	public short type_carte;
	
	/**
	 * La nature de la carte (S, P, T)
	 */
	public byte nature_carte;
	
	/**
	 * L'Answer To Reset de la carte
	 */
	public byte atr_carte[] = new byte[33];
	
	/**
	 * La longueur de l'Answer To Reset
	 */
	public short longueurAtr;
	
	/**
	 * Le numéro de série de la carte
	 */
	public byte numero_de_serie[] = new byte[21];
	
	/**
	 * Le numéro de fabricant de la carte
	 */
	public short numero_Fabricant;
	
	/**
	 * la clef de la carte. Cette clef contient le type d'algorithme asymétrique (RSA), la version de l'OS, le numéro de l'applet, la taille de la clef, la clef.
	 */
	public byte cleMere[] = new byte[256];

	/**
	 * This order must match the native layout. atr_carte always takes 33 bytes, and longueurAtr
	 * tells how many of them hold the ATR: a 19-byte ATR leaves 14 bytes unused.
	 */
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("type_carte", "nature_carte", "atr_carte", "longueurAtr",
				"numero_de_serie", "numero_Fabricant", "cleMere");
	}
	
}
