/*
 * Receives reader state changes; card presence events carry a null uniqueId.
 */
package edp.gie.fsv.client;

public interface TerminalSurveillanceImpl {

	public void stateChange (String uniqueId, TerminalInfo terminalInfo, boolean etatCarte);
	
}
