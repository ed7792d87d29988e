package fr.welsarel.mica.jnamica;

import fr.welsarel.assertion.commun.AssertionException;

import org.json.simple.JSONObject;

/**  
* @name			FabriqueAccesMica  
* @class		public
* @description de la classe :  Fabrique qui instancie l'interface de la librairie Mica
*/

public class FabriqueAccesMica {
	/**
	 * Constante qui représente le choix de JNA comme maniere d'acceder aux métodes de la librairie Mica.
	 */
	public static final short TYPE_ACCES_JNA = 1;
	
	/**
	 * Instance d'acces aux methodes de la librairie Mica 
	 */
	private static JNAMica accesMicaViaJNA = null;
	
	/**
	 * Chaine representant le chemin de la librairie Mica
	 */
	private static String cheminMicaSys = null;
	
	/**
	 * Instanciation de l'interface Mica
	 * 
	 * @param typeAcces - Mode d'instanciation
	 * @param objConfigServeurJava - Configuration contenant "cheminMica" et "moduleMica"
	 * @return IMica - Instance de l'interface Mica
	 */
	public static final IMica getAccesMica(int typeAcces, JSONObject objConfigServeurJava) throws IllegalArgumentException, AssertionException{
		// Only TYPE_ACCES_JNA is accepted; any other value is rejected before the configuration is
		// read.
		if(typeAcces != TYPE_ACCES_JNA)
		{
			throw new IllegalArgumentException("Seul le param\ufffdtre TYPE_ACCES_JNA est admissible.");
		}else{
			// Only the first successful call loads and initialises the library. Later calls return
			// the cached instance and ignore typeAcces' configuration; a failed one is retried.
			if(accesMicaViaJNA == null) 
			{ 
				cheminMicaSys = (objConfigServeurJava.get("cheminMica")).toString(); 
				
				// No separator is inserted between the two parts, so cheminMica must already end
				// with one.
				String cheminMica = cheminMicaSys + objConfigServeurJava.get("moduleMica").toString();
				System.out.println("Chargement de " + cheminMica);
				accesMicaViaJNA = new JNAMica(cheminMica);
				int ret = FabriqueAccesMica.initMica();
				if(ret != 0)
				{
					// The short result is widened to int; its low 16 bits, in four hex digits, give
					// the code, so -24562 (FFFFA00E) gives A00E.
					System.out.println("Erreur MICA_Init = " + String.format("%04X", ret & 0xFFFF));	
					accesMicaViaJNA = null;
					throw new AssertionException("Erreur initialisation MICA " + String.format("%04X", ret & 0xFFFF));					
				}
			}
			return accesMicaViaJNA;
		}
	}
	
	/**
	 * Instanciation des donnees de la librairie Mica
	 * 
	 * @return int - Valeur de retour de la librairie
	 * 
	 */
	public static int initMica(){		
		// Requires accesMicaViaJNA to be set by getAccesMica first. Passes a null InitListe and
		// the configured directory as the search path.
		return accesMicaViaJNA.MICA_Init(null, cheminMicaSys); 
	}
	
}
