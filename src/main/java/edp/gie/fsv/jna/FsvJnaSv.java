/*
 * Loads the FSV native libraries from a directory with JNA and forwards each Java call to the
 * native function of the same name. chargeFsv ends any previous session, binds the SSV library to
 * two interface types, initialises it, then binds STS and SRT when both files exist. okApi and
 * modeClientServeur record what succeeded, and they gate every call. Each public call goes through
 * execute, which checks those flags and lets the lambda allocate native inputs in a Sortie.
 * execute then reads back the output area, stores its Base64 text and the return code through the
 * inherited setters, and frees the area with the library that produced it.
 */
package edp.gie.fsv.jna;

import com.encodage.Base64;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import edp.gie.fsv.inter.FsvSSV6_7;
import edp.gie.fsv.inter.FsvSSV8;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Accès à l'api FSV (bibliothèques SSV, et STS/SRT quand elles sont présentes) par JNA.
 * <p>
 * Chaque appel passe ses arguments, dans l'ordre, à la fonction native du même nom ; la zone de
 * sortie rendue par l'api est encodée en Base64 dans strEncode puis libérée par LibererZoneMem.
 * Sans bibliothèque chargée, les appels rendent API_NON_DISPONIBLE.
 */
public class FsvJnaSv extends RetourFsvJnaSv
{
	/** Code rendu quand l'api n'est pas chargée ou qu'une fonction y manque. */
	public static final short API_NON_DISPONIBLE = (short) 0xFFFF;
	/** Fichier de configuration de l'api, cherché dans son répertoire. */
	public static final String FICHIER_CONFIGURATION = "sesam.ini";
	/** Répertoire de l'api quand l'appelant n'en donne pas. */
	public static final String CHEMIN_DEFAUT = Platform.isWindows() ? GestionnaireFsv.HOME_DIR_FSV : "/opt/santesocial/fsv";
	/**
	 * Compared with a version string to choose the FsvSSV6_7 prototypes over the FsvSSV8 ones in
	 * the Formater calls.
	 */
	public static final String VERSION_CDC_09 = "09";

	/**
	 * Kept with flgLireConfig and typeTraitement so SYS_RelanceApi can reload with the same
	 * settings.
	 */
	private String versionCdc;
	private String[] typeTraitement;
	private boolean flgLireConfig = false;
	private String cheminBaseFSV = "";
	private FsvSSV6_7 fsvSsv67;
	private FsvSSV8 fsvSsv8;
	private FsvSTS fsvSts;
	private FsvSRT fsvSrt;
	/**
	 * True only after SSV_InitLIB or SSV_InitLIB2 returned 0. execute refuses every call while it
	 * is false.
	 */
	private boolean okApi = false;
	/**
	 * True only when both STS_InitLIB and SRT_InitLIB returned 0. execute refuses calls flagged
	 * sts without it.
	 */
	private boolean modeClientServeur = false;

	/**
	 * @param typeTraitement typeTraitement[1] : répertoire de l'api (null : répertoire par défaut)
	 */
	public FsvJnaSv(GestionnaireFsv gestionnaireFsv, boolean flgLireConfig, String versionCdc, String[] typeTraitement)
	{
		// The constructor's outcome is only visible through isOkApi, because chargeFsv's boolean
		// is dropped here.
		chargeFsv(flgLireConfig, versionCdc, typeTraitement);
	}

	/**
	 * (Re)charge et initialise l'api pour la version du cahier des charges demandée.
	 */
	public boolean chargeFsv(boolean flgLireConfig, String versionCdc, String[] typeTraitement)
	{
		// Ends the libraries of a previous load first, so a reload does not keep two initialised
		// sessions.
		termineApi();
		this.flgLireConfig = flgLireConfig;
		this.versionCdc = versionCdc;
		this.typeTraitement = typeTraitement;
		// Falls back to CHEMIN_DEFAUT when the array is null, has fewer than two entries, or has a
		// null second entry.
		cheminBaseFSV = (typeTraitement != null && typeTraitement.length > 1 && typeTraitement[1] != null)
				? typeTraitement[1] : CHEMIN_DEFAUT;
		try
		{
			File ssv = new File(cheminBaseFSV, nomBibliotheque("ssv"));
			if (!ssv.isFile())
			{
				System.out.println("Api FSV absente : " + ssv.getAbsolutePath());
				return false;
			}
			// Both interfaces are bound to the same file. They are two views of one library, with
			// prototypes for different cahier des charges versions.
			fsvSsv67 = Native.load(ssv.getAbsolutePath(), FsvSSV6_7.class);
			fsvSsv8 = Native.load(ssv.getAbsolutePath(), FsvSSV8.class);
			File conf = new File(cheminBaseFSV, FICHIER_CONFIGURATION);
			// Uses SSV_InitLIB2 with the sesam.ini path when that file exists in the directory,
			// otherwise SSV_InitLIB. Any non-zero code leaves okApi false.
			short ret = conf.isFile() ? fsvSsv67.SSV_InitLIB2(conf.getAbsolutePath()) : fsvSsv67.SSV_InitLIB();
			if (ret != 0)
			{
				System.out.println("Api FSV : SSV_InitLIB " + ret);
				return false;
			}
			okApi = true;
		}
		catch (LinkageError | RuntimeException e)
		{
			System.out.println("Api FSV non chargée : " + e.getMessage());
			return false;
		}
		try
		{
			File sts = new File(cheminBaseFSV, nomBibliotheque("sts"));
			File srt = new File(cheminBaseFSV, nomBibliotheque("srt"));
			// STS and SRT are optional. Failing to load them leaves modeClientServeur false but
			// does not change okApi.
			if (sts.isFile() && srt.isFile())
			{
				fsvSts = Native.load(sts.getAbsolutePath(), FsvSTS.class);
				fsvSrt = Native.load(srt.getAbsolutePath(), FsvSRT.class);
				modeClientServeur = fsvSts.STS_InitLIB() == 0 && fsvSrt.SRT_InitLIB() == 0;
			}
		}
		catch (LinkageError | RuntimeException e)
		{
			System.out.println("Api STS/SRT non chargée : " + e.getMessage());
		}
		if (flgLireConfig)
		{
			// Reached only once the SSV library is initialised. Its code and Base64 text land in
			// the inherited return fields like any other call.
			SSV_LireConfig();
		}
		return okApi;
	}

	/** Nom du fichier de la bibliothèque (ssv, sts, srt) pour ce système. */
	static String nomBibliotheque(String base)
	{
		// For example, base "ssv" gives "ssvw64.dll" on 64-bit Windows, "libssvmac.dylib" on macOS
		// and "libssvlux64.so" on 64-bit Linux.
		if (Platform.isWindows())
		{
			return base + (Platform.is64Bit() ? "w64.dll" : "w32.dll");
		}
		if (Platform.isMac())
		{
			return "lib" + base + "mac.dylib";
		}
		return "lib" + base + (Platform.is64Bit() ? "lux64.so" : "lux.so");
	}

	private void termineApi()
	{
		try
		{
			if (okApi)
			{
				fsvSsv67.SSV_TermLIB();
			}
			if (modeClientServeur)
			{
				fsvSts.STS_TermLIB();
				fsvSrt.SRT_TermLIB();
			}
		}
		catch (LinkageError | RuntimeException e)
		{
			e.printStackTrace();
		}
		// Both flags are cleared even if a Term call throws, so later calls return
		// API_NON_DISPONIBLE until a load succeeds.
		okApi = false;
		modeClientServeur = false;
	}

	/** Arrête puis relance l'api ; le prochain retour au serveur le signale. */
	public short SYS_RelanceApi()
	{
		chargeFsv(flgLireConfig, versionCdc, typeTraitement);
		setRebootApi(true);
		// Returns 0 after a successful reload, otherwise API_NON_DISPONIBLE, which is -1 as a
		// short.
		short ret = okApi ? 0 : API_NON_DISPONIBLE;
		// Overwrites any Base64 text that the SSV_LireConfig inside chargeFsv may have stored
		// during the reload.
		setApiCodeRetour(ret).setStrEncode("");
		return ret;
	}

	public boolean isOkApi()
	{
		return okApi;
	}

	public boolean isModeClientServeur()
	{
		return modeClientServeur;
	}

	public FsvSSV6_7 getFsvSsv67()
	{
		return fsvSsv67;
	}

	public FsvSTS getFsvSts()
	{
		return fsvSts;
	}

	public FsvSRT getFsvSrt()
	{
		return fsvSrt;
	}

	public String getCheminBaseFSV()
	{
		return cheminBaseFSV;
	}

	/* ---------------------------------------------------------------------------------------- */

	/** Zones que l'api remplit pendant un appel, et mémoire native gardée jusqu'à sa fin. */
	private static class Sortie
	{
		/**
		 * Receives the output area address from functions that take a pointer-to-pointer plus a
		 * size.
		 */
		final PointerByReference zone = new PointerByReference();
		/**
		 * An int for STS calls and where size_t is 4 bytes, otherwise a long, matching the native
		 * size argument.
		 */
		final ByReference taille;
		/**
		 * adresse and longueur are for functions that write an address and a size_t length into
		 * caller memory. execute reads them when zone stays null.
		 */
		final Memory adresse = memoire(Native.POINTER_SIZE);
		final Memory longueur = memoire(Native.SIZE_T_SIZE);
		final Memory nombre = memoire(2);
		/**
		 * Holds every input buffer until the call ends. A JNA Memory can be freed once
		 * unreachable, so dropping these references could release native input mid-call.
		 */
		final List<Memory> entrees = new ArrayList<Memory>();
		/**
		 * Set only by calls that have the api fill a caller buffer with text. execute uses it when
		 * neither output address is filled.
		 */
		Memory texte = null;

		Sortie(boolean sts)
		{
			taille = (sts || !tailleLongue()) ? new IntByReference() : new LongByReference();
		}
	}

	private interface AppelApi
	{
		short appel(Sortie sortie);
	}

	private static boolean tailleLongue()
	{
		return Native.SIZE_T_SIZE == 8;
	}

	private static Memory memoire(long taille)
	{
		// JNA Memory needs a positive size, so an empty input still gets one zeroed byte.
		Memory m = new Memory(Math.max(1, taille));
		m.clear();
		return m;
	}

	private static long lireTaille(ByReference taille)
	{
		return (taille instanceof LongByReference) ? ((LongByReference) taille).getValue()
				: ((IntByReference) taille).getValue();
	}

	private static char car(String valeur)
	{
		// Passes the first character of a flag, for example "N" gives 'N', and a null or empty
		// string gives the NUL character.
		return (valeur == null || valeur.length() == 0) ? '\0' : valeur.charAt(0);
	}

	private static int longueur(byte[] donnees)
	{
		return donnees == null ? 0 : donnees.length;
	}

	private static long[] enLong(int[] tailles)
	{
		// Widens the per-zone sizes for the prototypes that take size_t arrays on 64-bit builds; a
		// null array becomes an empty one.
		long[] t = new long[tailles == null ? 0 : tailles.length];
		for (int i = 0; i < t.length; i++)
		{
			t[i] = tailles[i];
		}
		return t;
	}

	/** Copie des données en mémoire native. */
	private static Pointer copie(Sortie sortie, byte[] donnees)
	{
		Memory m = memoire(longueur(donnees));
		if (longueur(donnees) != 0)
		{
			m.write(0, donnees, 0, donnees.length);
		}
		// Registered in the Sortie so the buffer stays reachable until execute returns.
		sortie.entrees.add(m);
		return m;
	}

	/** Tableau de nb adresses, la i-ème sur la i-ème zone (tailles[i] octets) de donnees. */
	private static Pointer tableZones(Sortie sortie, short nb, byte[] donnees, int[] tailles)
	{
		// At least one slot is allocated, so nb of 0 still yields a valid pointer.
		Memory tableau = memoire((long) Native.POINTER_SIZE * Math.max(1, nb));
		Memory bloc = (Memory) copie(sortie, donnees);
		sortie.entrees.add(tableau);
		long decalage = 0;
		for (int i = 0; i < nb; i++)
		{
			// Each pointer is offset by the running sum of earlier sizes. For sizes {10, 20, 5},
			// the three pointers sit at offsets 0, 10 and 30. Offsets are clamped to the block
			// size, and missing size entries add 0.
			tableau.setPointer((long) i * Native.POINTER_SIZE, bloc.share(Math.min(decalage, bloc.size())));
			decalage += (tailles != null && i < tailles.length) ? tailles[i] : 0;
		}
		return tableau;
	}

	/**
	 * Exécute un appel : code de l'api, zone de sortie encodée dans strEncode puis libérée.
	 */
	private short execute(boolean sts, AppelApi appel)
	{
		// STS calls also need modeClientServeur. A refused call still resets the inherited code
		// and text, so stale results are not read.
		if (!okApi || (sts && !modeClientServeur))
		{
			setApiCodeRetour(API_NON_DISPONIBLE).setStrEncode("");
			return API_NON_DISPONIBLE;
		}
		Sortie sortie = new Sortie(sts);
		String strEncode = "";
		short ret;
		try
		{
			ret = appel.appel(sortie);
			// The pointer-to-pointer output is tried first. Functions that wrote into adresse and
			// longueur are picked up next, with the length read as 8 or 4 bytes to match size_t.
			Pointer zone = sortie.zone.getValue();
			long taille = lireTaille(sortie.taille);
			if (zone == null)
			{
				zone = sortie.adresse.getPointer(0);
				taille = tailleLongue() ? sortie.longueur.getLong(0) : sortie.longueur.getInt(0);
			}
			if (zone != null)
			{
				// A zero-length area yields an empty strEncode but is still freed.
				if (taille > 0)
				{
					strEncode = Base64.encodeBytes(zone.getByteArray(0, (int) taille));
				}
				// The area is released by the library that allocated it: STS for tarification, SSV
				// for everything else.
				if (sts)
				{
					fsvSts.STS_LibererZoneMem(zone);
				}
				else
				{
					fsvSsv67.SSV_LibererZoneMem(zone);
				}
			}
			else if (sortie.texte != null)
			{
				// The text buffer is read up to its first NUL as ISO-8859-1 and re-encoded byte
				// for byte, so non-ASCII bytes survive the Base64 step.
				strEncode = Base64.encodeBytes(sortie.texte.getString(0, "ISO-8859-1").getBytes("ISO-8859-1"));
			}
		}
		catch (LinkageError | RuntimeException | java.io.UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// A failure after encoding keeps the Base64 text already built, but the code becomes
			// API_NON_DISPONIBLE.
			ret = API_NON_DISPONIBLE;
		}
		setApiCodeRetour(ret).setStrEncode(strEncode);
		return ret;
	}

	/* ------------------------------------ Cartes ------------------------------------------- */

	public short SSV_LireCartePS(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS)
	{
		return execute(false, s -> fsvSsv67.SSV_LireCartePS(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, s.zone, s.taille));
	}

	public short SSV_LireDroitsVitale(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String DateConsultation)
	{
		return execute(false, s -> fsvSsv67.SSV_LireDroitsVitale(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
				DateConsultation, s.zone, s.taille));
	}

	public short SSV_LireConfig()
	{
		return execute(false, s -> fsvSsv67.SSV_LireConfig(s.zone, s.taille));
	}

	/* ------------------------------------ Lecteur / TLA ------------------------------------ */

	public short SSV_MajDateLecteur(final String NomRessourceLecteur, final String DateHeure)
	{
		return execute(false, s -> fsvSsv67.SSV_MajDateLecteur(NomRessourceLecteur, DateHeure));
	}

	public short SSV_LireDateLecteur(final String NomRessourceLecteur)
	{
		return execute(false, s -> {
			// A zeroed 64-byte buffer, so the date stays NUL-terminated if the api writes fewer
			// bytes. The zone output stays null, so execute reads this text.
			s.texte = memoire(64);
			return fsvSsv67.SSV_LireDateLecteur(NomRessourceLecteur, s.texte);
		});
	}

	public short SSV_IdentifierTLA(final String NomRessourceLecteur, final String NumVersionCDC)
	{
		return execute(false, s -> fsvSsv67.SSV_IdentifierTLA(NomRessourceLecteur, NumVersionCDC, s.zone, s.taille));
	}

	public short SSV_EffacerTLA(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NumFacturation, final String TypeDonnee)
	{
		return execute(false, s -> fsvSsv67.SSV_EffacerTLA(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation,
				TypeDonnee));
	}

	public short SSV_ChargerAppli(final String NomRessourceLecteur, final short NbZDonneesEntree, final byte[] ZDonneesEntree,
			final int[] TTailleDonneesEntree)
	{
		return execute(false, s -> {
			// Splits ZDonneesEntree into NbZDonneesEntree consecutive zones using the per-zone
			// sizes. The sizes then go as long values when size_t is 8 bytes, otherwise as ints.
			Pointer tab = tableZones(s, NbZDonneesEntree, ZDonneesEntree, TTailleDonneesEntree);
			return tailleLongue()
					? fsvSsv67.SSV_ChargerAppli(NomRessourceLecteur, NbZDonneesEntree, tab, enLong(TTailleDonneesEntree))
					: fsvSsv67.SSV_ChargerAppli(NomRessourceLecteur, NbZDonneesEntree, tab, TTailleDonneesEntree);
		});
	}

	public short SSV_ChargerDonneesTLA(final String NomRessourceLecteur, final short NbZDonneesEntree, final byte[] ZDonneesEntree,
			final int[] TTailleDonneesEntree)
	{
		return execute(false, s -> {
			Pointer tab = tableZones(s, NbZDonneesEntree, ZDonneesEntree, TTailleDonneesEntree);
			return tailleLongue()
					? fsvSsv67.SSV_ChargerDonneesTLA(NomRessourceLecteur, NbZDonneesEntree, tab, enLong(TTailleDonneesEntree))
					: fsvSsv67.SSV_ChargerDonneesTLA(NomRessourceLecteur, NbZDonneesEntree, tab, TTailleDonneesEntree);
		});
	}

	public short SSV_DechargerFacturesPdT(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NumFacturation, final short NbZDonneesEntree, final byte[] ZDonneesEntree, final int[] TTailleDonneesEntree)
	{
		return execute(false, s -> {
			// Inputs are built the same way as in SSV_ChargerAppli. Output comes back through
			// adresse and longueur rather than the zone reference.
			Pointer tab = tableZones(s, NbZDonneesEntree, ZDonneesEntree, TTailleDonneesEntree);
			return tailleLongue()
					? fsvSsv67.SSV_DechargerFacturesPdT(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation,
							NbZDonneesEntree, tab, enLong(TTailleDonneesEntree), s.adresse, s.longueur, s.nombre)
					: fsvSsv67.SSV_DechargerFacturesPdT(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation,
							NbZDonneesEntree, tab, TTailleDonneesEntree, s.adresse, s.longueur, s.nombre);
		});
	}

	/** Appel de la fonction native SSV_ChargerFacturesPdT. */
	public short SSV_ChargerFactuesPdT(final String NomRessourceLecteur, final String NumFacturation, final short NbZDonneesEntree,
			final byte[] ZDonneesEntree, final int[] TTailleDonneesEntree)
	{
		return execute(false, s -> {
			Pointer tab = tableZones(s, NbZDonneesEntree, ZDonneesEntree, TTailleDonneesEntree);
			return tailleLongue()
					? fsvSsv67.SSV_ChargerFacturesPdT(NomRessourceLecteur, NumFacturation, NbZDonneesEntree, tab,
							enLong(TTailleDonneesEntree), s.adresse, s.longueur, s.nombre)
					: fsvSsv67.SSV_ChargerFacturesPdT(NomRessourceLecteur, NumFacturation, NbZDonneesEntree, tab,
							TTailleDonneesEntree, s.adresse, s.longueur, s.nombre);
		});
	}

	public short SSV_DechargerFSETLA(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NumFacturation)
	{
		// No input zones are needed; the api returns its data through adresse and longueur.
		return execute(false, s -> fsvSsv67.SSV_DechargerFSETLA(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, NumFacturation,
				s.adresse, s.longueur, s.nombre));
	}

	public short SSV_DechargerFSETLANC(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NumFacturation)
	{
		return execute(false, s -> fsvSsv67.SSV_DechargerFSETLANC(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
				NumFacturation, s.adresse, s.longueur, s.nombre));
	}

	public short SSV_DechargerBeneficiaires(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NumFacturation)
	{
		return execute(false, s -> fsvSsv67.SSV_DechargerBeneficiaires(NomRessourcePS, NomRessourceLecteur, CodePorteurPS,
				NumFacturation, s.adresse, s.longueur, s.nombre));
	}

	/* ------------------------------------ Factures ----------------------------------------- */

	public short SSV_SignerFactureCPS(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NologSituation, final byte[] ZDonneesEntree)
	{
		return execute(false, s -> {
			// The size passed is the array length, and a null array is sent as a one-byte zeroed
			// buffer with size 0.
			Pointer facture = copie(s, ZDonneesEntree);
			return tailleLongue()
					? fsvSsv8.SSV_SignerFactureCPS(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation),
							facture, (long) longueur(ZDonneesEntree), s.zone, s.taille)
					: fsvSsv8.SSV_SignerFactureCPS(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation),
							facture, longueur(ZDonneesEntree), s.zone, s.taille);
		});
	}

	/**
	 * @param apiVersion version d'api demandée par le serveur ; la bibliothèque chargée fait foi
	 */
	public short SSV_SecuriserFacture(final String apiVersion, final String NomRessourcePS, final String NomRessourceLecteur,
			final String CodePorteurPS, final String NologSituation, final String NumFacturation, final byte[] ZDonneesEntree,
			final int TailleDonneesEntree)
	{
		return execute(false, s -> {
			Pointer facture = copie(s, ZDonneesEntree);
			// The native size is the caller's TailleDonneesEntree, not the array length, so the
			// two must agree.
			return tailleLongue()
					? fsvSsv8.SSV_SecuriserFacture(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation),
							NumFacturation, facture, (long) TailleDonneesEntree, s.zone, s.taille)
					: fsvSsv8.SSV_SecuriserFacture(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation),
							NumFacturation, facture, TailleDonneesEntree, s.zone, s.taille);
		});
	}

	/**
	 * Cahier des charges 09 : prototype de FsvSSV6_7 ; sinon celui de FsvSSV8 (sans les ressources).
	 */
	public short SSV_FormaterFacture(final String cdcVersion, final String NomRessourcePS, final String NomRessourceLecteur,
			final String CodePorteurPS, final String FactureACreer, final String ModeSecur, final String TypeFlux,
			final byte[] ZDonneesEntree)
	{
		return execute(false, s -> {
			Pointer facture = copie(s, ZDonneesEntree);
			// Chosen by the cdcVersion argument. The FsvSSV8 variant takes no resources or PIN and
			// writes its output through adresse and longueur.
			if (VERSION_CDC_09.equals(cdcVersion))
			{
				return tailleLongue()
						? fsvSsv67.SSV_FormaterFactures(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(FactureACreer),
								car(ModeSecur), facture, (long) longueur(ZDonneesEntree), s.zone, s.taille)
						: fsvSsv67.SSV_FormaterFactures(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(FactureACreer),
								car(ModeSecur), facture, longueur(ZDonneesEntree), s.zone, s.taille);
			}
			return tailleLongue()
					? fsvSsv8.SSV_FormaterFactures(car(FactureACreer), car(ModeSecur), car(TypeFlux), facture,
							(long) longueur(ZDonneesEntree), s.adresse, s.longueur)
					: fsvSsv8.SSV_FormaterFactures(car(FactureACreer), car(ModeSecur), car(TypeFlux), facture,
							longueur(ZDonneesEntree), s.adresse, s.longueur);
		});
	}

	public short SSV_SignerFactureVitale(final String NomRessourceLecteur, final byte[] ZDonneesEntree)
	{
		return execute(false, s -> {
			Pointer facture = copie(s, ZDonneesEntree);
			return tailleLongue()
					? fsvSsv8.SSV_SignerFactureVitale(NomRessourceLecteur, facture, (long) longueur(ZDonneesEntree), s.zone, s.taille)
					: fsvSsv8.SSV_SignerFactureVitale(NomRessourceLecteur, facture, longueur(ZDonneesEntree), s.zone, s.taille);
		});
	}

	public short SSV_SignerLotCPS(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final String NologSituation, final byte[] ZDonneesEntree)
	{
		return execute(false, s -> {
			Pointer lot = copie(s, ZDonneesEntree);
			// Sends a single lot with Pointer.NULL for the last input argument.
			return tailleLongue()
					? fsvSsv8.SSV_SignerLotCPS(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation), (short) 1,
							lot, (long) longueur(ZDonneesEntree), Pointer.NULL, s.zone, s.taille)
					: fsvSsv8.SSV_SignerLotCPS(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, car(NologSituation), (short) 1,
							lot, longueur(ZDonneesEntree), Pointer.NULL, s.zone, s.taille);
		});
	}

	/**
	 * Cahier des charges 09 : prototype de FsvSSV6_7 ; sinon celui de FsvSSV8 (sans les ressources).
	 */
	public short SSV_FormaterLot(final String NomRessourcePS, final String NomRessourceLecteur, final String CodePorteurPS,
			final byte[] ZDonneesEntree)
	{
		// The whole input is one zone whose size is its length, or 0 when null.
		final int[] tailles = {longueur(ZDonneesEntree)};
		return execute(false, s -> {
			Pointer tab = tableZones(s, (short) 1, ZDonneesEntree, tailles);
			// Unlike SSV_FormaterFacture, the version here is the versionCdc given to chargeFsv,
			// not an argument.
			if (VERSION_CDC_09.equals(versionCdc))
			{
				return tailleLongue()
						? fsvSsv67.SSV_FormaterLot(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, (short) 1, tab, enLong(tailles),
								Pointer.NULL, s.zone, s.taille)
						: fsvSsv67.SSV_FormaterLot(NomRessourcePS, NomRessourceLecteur, CodePorteurPS, (short) 1, tab, tailles,
								Pointer.NULL, s.zone, s.taille);
			}
			return tailleLongue()
					? fsvSsv8.SSV_FormaterLot((short) 1, tab, enLong(tailles), Pointer.NULL, s.zone, s.taille)
					: fsvSsv8.SSV_FormaterLot((short) 1, tab, tailles, Pointer.NULL, s.zone, s.taille);
		});
	}

	/* ------------------------------------ Tarification (STS) ------------------------------- */

	public short STS_Tarification(final String pcMotifAppel, final int TailleDonneesEntree, final byte[] ZDonneesEntree)
	{
		// Refused unless STS and SRT are initialised. The native size is the caller's
		// TailleDonneesEntree, and STS sizes are always int, as set up in Sortie.
		return execute(true, s -> fsvSts.STS_Tarification(car(pcMotifAppel), copie(s, ZDonneesEntree), TailleDonneesEntree,
				s.zone, s.taille));
	}
}
