/*
 * Holds one CPS assertion builder, created at construction, and an optional Vitale builder that
 * initAssetionVitaleBuilder creates later. setCps selects the CPS slot. getAssertionPS builds the
 * professional assertion, and createAssertionVitale builds the patient assertion with the CPS
 * builder's NameID as issuer.
 */
package fr.welsarel.assertion;

import edp.gie.fsv.client.TerminalInfo;

import fr.welsarel.assertion.commun.AssertionException;
import fr.welsarel.assertion.cps.CpsAssertionBuilder;
import fr.welsarel.assertion.cps.CpsInfo;
import fr.welsarel.assertion.vitale.VitaleAssertionBuilder;
import fr.welsarel.assertion.vitale.VitaleInfo;

import java.util.List;

import org.json.simple.JSONObject;
import org.w3c.dom.Node;

/**
 * Assertions du professionnel (carte CPS) et du patient (carte Vitale) : transmet aux deux
 * constructeurs d'assertion. L'émetteur de l'assertion Vitale est le professionnel (NameID CPS).
 */
public class AssertionFactory {

	private CpsAssertionBuilder cpsBuilder;
	/**
	 * Stays null until initAssetionVitaleBuilder runs. Until then, getListVitale, setVitale and
	 * createAssertionVitale throw NullPointerException, and getVitAssertionBuilder returns null.
	 */
	private VitaleAssertionBuilder vitBuilder = null;

	public AssertionFactory(JSONObject objConfigServeurJava) throws AssertionException {
		cpsBuilder = new CpsAssertionBuilder(objConfigServeurJava);
	}

	/**
	 * Returns this so slot selection can be chained after construction.
	 */
	public AssertionFactory setCps(long cpsSlot, CpsInfo cpsCacheLecteur) throws AssertionException {
		cpsBuilder.selectCpsSlot(cpsSlot, cpsCacheLecteur);
		return this;
	}

	public CpsAssertionBuilder getCpsAssertionBuilder() {
		return cpsBuilder;
	}

	public void addPSAttribute(String name, String value) {
		cpsBuilder.addAttribute(name, value);
	}

	public void initAssetionVitaleBuilder(JSONObject objConfigServeurJava) throws AssertionException {
		vitBuilder = new VitaleAssertionBuilder(objConfigServeurJava);
	}

	public VitaleInfo[] getListVitale(String[] ressourcesGalss, List<TerminalInfo> listTerminal) throws AssertionException {
		return vitBuilder.getListRessources(ressourcesGalss, listTerminal);
	}

	public void setVitale(JSONObject objConfigServeurJava, String nomRessource, boolean sign) throws AssertionException {
		vitBuilder.setRessource(objConfigServeurJava, nomRessource, sign);
	}

	public VitaleAssertionBuilder getVitAssertionBuilder() {
		return vitBuilder;
	}

	public Node createAssertionVitale(boolean signature) throws AssertionException {
		// The NameID is read from the CPS builder at call time, so the Vitale assertion's issuer
		// reflects whatever slot is selected when it is created.
		return vitBuilder.createAssertion(cpsBuilder.getNameID(), signature);
	}

	public Node getAssertionPS() throws AssertionException {
		return cpsBuilder.createAssertion();
	}
}
