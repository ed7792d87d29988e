/*
 * Tracks one PC/SC reader: its cached card ATR, an active flag and a change flag. Card state
 * reaches it either from a scan task calling testPresenceATR then setCarteATR, or from the poller
 * through updateFromPoller. setCarteATR acts only when presence flips between absent and present.
 * On a flip it updates the shared reader cache entry of the same name and notifies the owning
 * TerminalSurveillance, and setActif notifies it too, with the unique id. getATR is separate: it
 * always opens a fresh connection and records any failure in errorAtr.
 */
package edp.gie.fsv.client;

import edp.gie.fsv.jna.CacheLecteurClient;
import edp.gie.fsv.jna.GestionnaireFsv;

import fr.welsarel.assertion.cps.CpsInfo;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class TerminalInfo {
	
	private boolean actif;
	
	private TerminalSurveillance terminalSurveillance;

	private String name;

	/**
	 * Starts true so a new reader counts as changed; setCarteATR sets it to true again on each
	 * presence flip.
	 */
	private boolean etatChange = true;

	private CardTerminal terminal;

	private ATR etatCarteATR;
	
	private GestionnaireFsv gestionnaireFsv;

	private Exception errorAtr;

	private long slotId;
	
	private String uniqueId = null;

	public TerminalInfo(String uniqueId, TerminalSurveillance terminalSurveillance, CardTerminal terminalControl,
			GestionnaireFsv gestionnaireFsv) {
		this.setTerminal(terminalControl);

		this.terminalSurveillance = terminalSurveillance;
		this.setName(terminalControl.getName());
		this.setGestionnaireFsv(gestionnaireFsv);
		this.uniqueId = uniqueId;
		// Last step, because setActif calls stateChange on terminalSurveillance, which is assigned
		// above.
		this.setActif(true);

	} // fin constructeur

	public TerminalInfo getTerminalInfo() {
		return this;
	}
	
	/**
	 * Fills the cache once from the current card; a CardException from setCarteATR is only
	 * printed.
	 */
	public void initTerminal() {
		try {
			this.setCarteATR(testPresenceATR(this.terminal), this.getTerminalInfo());
		} catch (CardException e) {
			e.printStackTrace();
		}
	}

	// Renvoie l'ATR de la carte presente, ou null si aucune carte n'est lisible
	ATR testPresenceATR(CardTerminal terminal) {
		Card card = null;
		ATR atr = null;
		try {
			if (terminal.isCardPresent() == false)
				return null;
			// While an ATR is cached the card is not reconnected, and the cached value is returned
			// for as long as the reader reports a card.
			if (etatCarteATR instanceof ATR) {
				atr = etatCarteATR;
			} else {
				card = terminal.connect("*");
				atr = card.getATR();
			}
		} catch (Exception e) {
			Throwable cause = e.getCause();
			if (cause instanceof Throwable) {
				System.out.println(cause.getMessage());
				// A sharing violation keeps the cached ATR, so a card held elsewhere still counts
				// as present; the other listed errors count as no card.
				if (cause.getMessage().equals("SCARD_E_SHARING_VIOLATION"))
					return etatCarteATR;
				else if (cause.getMessage().equals("SCARD_W_UNRESPONSIVE_CARD"))
					return null;
				else if (cause.getMessage().equals("SCARD_E_NO_SMARTCARD"))
					return null;
				else if (cause.getMessage().equals("SCARD_W_REMOVED_CARD"))
					return null;
				else if (cause.getMessage().equals("SCARD_E_SERVICE_STOPPED"))
					return null;
				else if (cause.getMessage().equals("SCARD_E_READER_UNAVAILABLE")
						|| cause.getMessage().equals("SCARD_E_NO_READERS_AVAILABLE"))
					return null;
				else
					System.out.println(cause.getMessage());
			}
			System.out.println("\n\n***** " + terminal.getName() + "******");
			e.printStackTrace();
		} finally {
			// Disconnects without reset; a failure to disconnect is ignored.
			if (card instanceof Card)
				try {
					card.disconnect(false);
				} catch (CardException e) {

				}
		}
		return atr;
	}

	/**
	 * Synchronized because scan tasks and the poller thread both call it. Only transitions count:
	 * cached null with a new ATR, or cached ATR with a new null. Example: cached null and an ATR
	 * arrives, so it is stored, etatChange becomes true, the cache entry named after terminalInfo
	 * gets present true and that ATR, and stateChange fires with true. An ATR replacing another
	 * ATR, or null replacing null, changes nothing.
	 */
	protected synchronized void setCarteATR(ATR etatCarteATR, TerminalInfo terminalInfo) throws CardException {
		CacheLecteurClient listeLecteur = GestionnaireFsv.getCacheLecteur();
		if ((etatCarteATR == null && this.etatCarteATR instanceof ATR)
				|| (etatCarteATR instanceof ATR && this.etatCarteATR == null)) {
			this.etatCarteATR = etatCarteATR;
			this.setEtatChange(true);
			if (listeLecteur instanceof CacheLecteurClient) {
				CpsInfo cpsCacheLecteur = listeLecteur.getListeSlot().get(terminalInfo.getName());
				if (cpsCacheLecteur instanceof CpsInfo) {
					cpsCacheLecteur.setCartePresent(etatCarteATR instanceof ATR);
					cpsCacheLecteur.setATR(etatCarteATR);
				}
			}
			this.terminalSurveillance.stateChange(null, this, this.isCartePresente());
		}
	} // fin setCarteATR

	public boolean isCartePresente() {
		return this.etatCarteATR instanceof ATR;
	}

	public ATR getATRCache() {
		return this.etatCarteATR;
	}

	public void setEtatChange(boolean etatChange) {
		this.etatChange = etatChange;
	}

	public boolean isEtatChange() {
		return etatChange;
	}

	public boolean isActif() {
		return this.actif;
	}

	public void setActif(boolean actif) {
		this.actif = actif;
		this.terminalSurveillance.stateChange(this.uniqueId, this, actif);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CardTerminal getTerminal() {
		return this.terminal;
	}

	public void setTerminal(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public ATR getATR() {
		ATR atr = null;
		Card card = null;
		// Cleared first so errorAtr reflects only this call; a disconnect failure overwrites an
		// earlier connect failure.
		setErrorAtr(null);
		try {
			card = this.terminal.connect("*");
			atr = card.getATR();
		} catch (CardException e) {
			setErrorAtr(e);
		} catch (Exception e) {
			setErrorAtr(e);
		}  finally {
			if (card instanceof Card) {
				try {
					card.disconnect(false);
				} catch (Exception e) {
					setErrorAtr(e);
				}
			}
		}
		return atr;
	}

	public GestionnaireFsv getGestionnaireFsv() {
		return gestionnaireFsv;
	}

	public void setGestionnaireFsv(GestionnaireFsv gestionnaireFsv) {
		this.gestionnaireFsv = gestionnaireFsv;
	}

	public Exception getErrorAtr() {
		return errorAtr;
	}

	public void setErrorAtr(Exception errorAtr) {
		this.errorAtr = errorAtr;
	}

	public long getSlotId() {
		return slotId;
	}

	public void setSlotId(long slotId) {
		this.slotId = slotId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void updateFromPoller(boolean present, byte[] atrBytes) throws CardException {
		// A present card with null or empty ATR bytes is treated as absent.
		ATR newAtr = (present && atrBytes != null && atrBytes.length > 0) ? new ATR(atrBytes) : null;
		this.setCarteATR(newAtr, this);
	}
} // fin classe principale
