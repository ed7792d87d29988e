package fr.welsarel.mica.jnamica;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import fr.welsarel.mica.jnamica.output.ByteArray;
import fr.welsarel.mica.jnamica.structures.ConstMica;
import fr.welsarel.mica.jnamica.structures.InfosCarte;
import fr.welsarel.mica.jnamica.structures.InitListe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 *
 * @name			JNAMica  
 * @class		package
 * @description de la classe :  Implémentation des methodes de la librairie Mica
 */

class JNAMica implements IMica
{  
    /** Instance d'aceces aux methodes de la librairie */
    public static IJNAMica INSTANCE;
    /** Instance d'aceces aux methodes de la librairie */
    public static IJNAMica SYNC_INSTANCE;
    
    
    
    /**
     * Constructeur qui charge la librairie et la synchronise
     * 
     */
	 public JNAMica(final String cheminLibrairie){
        // Both static fields are replaced each time an object is built, so every JNAMica shares
        // the most recently loaded library.
        JNAMica.INSTANCE = Native.loadLibrary(cheminLibrairie, IJNAMica.class);  
        JNAMica.SYNC_INSTANCE = (IJNAMica)Native.synchronizedLibrary(JNAMica.INSTANCE);
    }
    
    /**
     * Methode qui retourne l'instance d'acces aux methodes de la librairie Mica
     * 
     * @return IJNAMica - Instance d'acces aux methodes de la librairie Mica
     */
    private static IJNAMica getInstance() 
    {
        // Returns the unwrapped instance. Calls are serialised only by the synchronized methods of
        // the JNAMica object in use.
        return JNAMica.INSTANCE;
    }
    
    /**
     * Methode qui permet d'allouer la memoire et la renvoyer en tant que pointeur de memoire
     * 
     * @param tableau
     * @return Pointer - pointeur de la memoire alloue
     */
    private Pointer createPointer(final ByteArray tableau)        
    {
        // Sizes an output buffer from the ByteArray and leaves it zeroed; the array's current
        // content is not copied.
        final Memory memoireAllouee = new Memory(tableau.getSize());
        
        /* Initialisation de la zone memoire avec des 0 */
        memoireAllouee.clear();
        
        return memoireAllouee;
    }
    
    /**
     * Methode qui permet de convertir une chaine de caractere en pointeur pour le langage C
     * 
     * @param chaine chain a convertir
     * @return Pointer - pointeur de type Pointer pour le langage C
     */
    private Pointer convertStringToPointer(final String chaine)        
    {               
        // The string is encoded in Windows-1252, one byte per character. The extra byte in the
        // allocation stays zero after clear() and acts as the C terminator.
        final ByteArrayOutputStream tabChaine = new ByteArrayOutputStream(64 + chaine.length());
        try
	    {
		      Writer fw = new OutputStreamWriter(tabChaine, "WINDOWS-1252");
		      fw.write(chaine);
              fw.flush();
              fw.close();
	    } 
	    catch (UnsupportedEncodingException e)
		{			
			e.printStackTrace();
			// A failed encoding yields null, which callers turn into a -1 result.
			return null;
		} 
	    catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

        final byte[] valueBytes = tabChaine.toByteArray();
        
        /* Allocation memoire de l'argument */
        final Memory memoireAllouee = new Memory(valueBytes.length + 1);
        
        /* Initialisation de la zone memoire avec des 0 */
        memoireAllouee.clear();

        memoireAllouee.write(0, valueBytes, 0, valueBytes.length);
        return memoireAllouee;
    }
    
    /**
     * Methode qui permet de convertir une chaine de caractere en pointeur avec une taille allouee
     * 
     * @param chaine chaine a convertir
     * @param longueurAlloue longueur de la chaine
     * @return Pointer - pointeur de type Pointer pour le langage C
     */
    private Pointer convertStringToPointer(final String chaine, final int longueurAlloue)        
    {               
        final ByteArrayOutputStream tabChaine = new ByteArrayOutputStream(64 + chaine.length());
        try
	    {
		      Writer fw = new OutputStreamWriter(tabChaine, "WINDOWS-1252");
		      fw.write(chaine);
              fw.flush();
              fw.close();
	    } 
	    catch (UnsupportedEncodingException e)
		{			
			e.printStackTrace();
			return null;
		} 
	    catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

        final byte[] valueBytes = tabChaine.toByteArray();

        /* Allocation memoire de l'argument */
        final Memory memoireAllouee;
        // At least longueurAlloue + 1 bytes are allocated. For "Lecteur" with 256, 257 bytes are
        // reserved, 7 are written and the rest stay zero. A longer string gets its own length + 1.
        if(valueBytes.length >= longueurAlloue){
            memoireAllouee = new Memory(valueBytes.length + 1);
        }else{
            memoireAllouee = new Memory(longueurAlloue + 1);
        }
        
        /* Initialisation de la zone memoire avec des 0 */
        memoireAllouee.clear();

        memoireAllouee.write(0, valueBytes, 0, valueBytes.length);
        return memoireAllouee;
    }
    
    /**
     * Methode permettant d'ajouter une nouvelle librairie au repertoire de recherche suivant la clé identifiant la librairie choisie
     * 
     * @param path chemin d'accés a la nouvelle librairie ajouter
     * @return void
     */
    public synchronized void addSearchPathDLL(String path)
	{
    	// Registers the directory under the library name "mica".
    	NativeLibrary.addSearchPath("mica",path);
	}
    
    /**
     * MICA_Init
     * Initialisation des donnees du lecteur
     * 
     * @param listeParametre Structure contenant les parametres d'initialisation de la librairie Mica
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_Init(final InitListe listeParametre) 
	{
		// Chemin absolu courant
    	String path = Location.dirExecution(JNAMica.class);
    	// Adds the directory holding these classes, with a trailing separator, to the "mica"
    	// search path before the call.
    	path += File.separator;
    	
		NativeLibrary.addSearchPath("mica",path);
    	NativeLong ret = new NativeLong(0); 
		short erreur = 0;
		try
		{
			ret = getInstance().MICA_Init(listeParametre);
			// The native long is narrowed to short, keeping only its low 16 bits.
			erreur = (short)(ret.longValue());
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			System.err.println("Impossible de charger la librairie MICA");
			// This value is returned when the native entry point cannot be linked, so callers see
			// a nonzero error instead of an Error.
			erreur = (short) ErreurMica.MICA_ERR_INTERNE;
		}
		return erreur;	
	}
    
    /**
     * MICA_Init
     * Initialisation des donnees du lecteur
     * 
     * @param listeParametre Structure contenant les parametres d'initialisation de la librairie Mica
     * @param path chemin d'acces a la librairie Mica
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_Init(final InitListe listeParametre, String path) 
	{
		// Chemin absolu de la DLL
    	char dernierCaractere = path.charAt(path.length()-1);
		// Appends a separator only when missing. An empty path throws
		// StringIndexOutOfBoundsException at charAt.
		if(dernierCaractere != File.separatorChar)
			path += File.separator;
		
		NativeLibrary.addSearchPath("mica", path);
		NativeLong ret = new NativeLong(0); 
		short erreur = 0;
		try
		{
			ret = getInstance().MICA_Init(listeParametre);
			erreur = (short)(ret.longValue());
		}
		catch(UnsatisfiedLinkError e)
		{
			e.printStackTrace();
			System.err.println("Impossible de charger la librairie MICA");
			erreur = (short) ErreurMica.MICA_ERR_INTERNE;
		}
		return erreur;	
	}
    
    
    /**
     * MICA_Terminer
     * Terminaison de l'acces au lecteur
     * 
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_Terminer() 
	{
    	NativeLong ret = JNAMica.getInstance().MICA_Terminer();
		return ret.shortValue();
	}
    
    /**
     * MICA_ControlePresenceCarteVitale
     * Controle de la presence d'au moins une carte ou d'un lecteur
     *  
     * @param nomRessourceVitale nom du lecteur
     * @param numSerie Numero de la carte presente
     * @param etat etat du lecteur (Carte ? Lecteur ?)
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_ControlePresenceCarteVitale(String nomRessourceVitale, ByteArray numSerie, IntByReference etat) 
	{
		NativeLong ret = new NativeLong(0); 
		Pointer pNomRessourceVitale = Pointer.NULL;
				
		if (nomRessourceVitale != null ) {
			// A null name is passed as a NULL pointer. Otherwise it is copied into at least 257
			// bytes, and a failed encoding returns -1 without calling the library.
			pNomRessourceVitale = convertStringToPointer(nomRessourceVitale, 256);
			if (pNomRessourceVitale == null) {
				return -1;
			}
		}
		
		Pointer pNumSerie = Pointer.NULL;
		if (numSerie != null)
			pNumSerie = numSerie.GetPointer();
		
		// The library writes into a native copy, not into numSerie. Afterwards numSerie is
		// replaced by a new 21-byte array read from that copy, whatever its earlier size.
		ret = getInstance().MICA_ControlePresenceCarteVitale(pNomRessourceVitale, pNumSerie, etat);
		
		// modification du numero de serie
		if (pNumSerie != null)
			numSerie.setBytes(pNumSerie, 21);
		
		return ret.shortValue();
	}
    
    /**
     * MICA_LireVersion
     * Lire la version du module Mica
     * 
     * @param version Version du module Mica
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_LireVersion(ByteArray version) 
	{
		
		NativeLong ret = new NativeLong(0);
		Pointer pVersion = Pointer.NULL;
				
		if (version != null)
			pVersion = createPointer(version); 
		// version supplies only the buffer size. After the call it is replaced by the first 8
		// bytes, the length of "XX.YY.ZZ".
		ret = getInstance().MICA_LireVersion(pVersion);
		if (pVersion != null)
			version.setBytes(pVersion, ConstMica.FORMAT_VERSION.length());
		return ret.shortValue();
	}
	
    /**
     * MICA_SignatureVitale
     * Signer le message avec de carte electronique
     * 
     * @param nomRessourceVitale nom du lecteur
     * @param idSig 
     * @param tailleDonnees taille des donnees a signer
     * @param donnees donnees a signer
     * @param infosCarte informations concernant la carte
     * @return short - Resultat de la librairie Mica (0 si reussie)
     */
    public synchronized short MICA_SignatureVitale(String nomRessourceVitale, Integer idSig, Integer tailleDonnees, ByteArray donnees, InfosCarte infosCarte) 
	{
    	
		NativeLong ret = new NativeLong(0);
		Pointer pNomRessourceVitale = Pointer.NULL;
				
		if (nomRessourceVitale != null){
			pNomRessourceVitale = convertStringToPointer(nomRessourceVitale, 256);
			if(pNomRessourceVitale == null){
				return -1;
			}
		} 
		
		Pointer pDonnees = Pointer.NULL;
		if (donnees != null)
			pDonnees = donnees.GetPointer();
		
		// After the call, donnees is replaced by the first 8 bytes of its native copy, so the
		// original content is lost.
		ret = getInstance().MICA_SignatureVitale(pNomRessourceVitale,idSig,tailleDonnees,pDonnees,infosCarte);
		if (pDonnees != null)
			donnees.setBytes(pDonnees, 8);
		return ret.shortValue();
	}
}
