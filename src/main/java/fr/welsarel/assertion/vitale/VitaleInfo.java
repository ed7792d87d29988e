/*
 * Holds a resource name paired with the serial number found on it; the empty constructor leaves
 * both null, and the setters replace either value without any check.
 */
package fr.welsarel.assertion.vitale;

//classes conteneur
public class VitaleInfo {
	private String ressource; // nom ressource sesam Vitale
	private String numSerie;  // n° de série
	
	public VitaleInfo() {
		ressource  = null;
		numSerie = null;
	}
	
	public VitaleInfo(String ressource, String numSerie) {
		this.ressource = ressource;
		this.numSerie = numSerie;
	}

	public String getRessource() {
		return ressource;
	}

	public void setRessource(String ressource) {
		this.ressource = ressource;
	}

	public String getNumSerie() {
		return numSerie;
	}

	public void setNumSerie(String numSerie) {
		this.numSerie = numSerie;
	}
	
	

}
