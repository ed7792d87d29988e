/*
 * Binds a native library's STS functions through JNA by method name. Each returns a short status,
 * and outputs such as version text, assistance addresses or tariffs come back through a
 * PointerByReference with a ByReference length.
 */
package edp.gie.fsv.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

public interface FsvSTS extends Library
{
	short STS_InitLIB();
	short STS_InitLIB2(String RacineRef);
	/**
	 * The new address comes back through the reference; STS_LibererZoneMem takes that address.
	 */
	short STS_AllouerZoneMem(PointerByReference Buffer, int TailleBuffer);
	short STS_LibererZoneMem(Pointer Buffer);
	short STS_TermLIB();
	short STS_InitTrace(String RepSession, String Format,int Std, char Status);
	short STS_LireVersion(PointerByReference Version, ByReference Longueur);
	short STS_Assistance(char TypeObjet, int CodeAssistance, Pointer Cadre,int LgCadre, PointerByReference Adresse, ByReference LgAdresse);
	short STS_Tarification(char TypeTarification, Pointer Critere,int LgCritere, PointerByReference Tarif, ByReference LgTarif);
}
