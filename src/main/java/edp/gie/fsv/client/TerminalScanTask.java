/*
 * Watches one reader on its own thread: reads the card state once, then loops until interrupted or
 * until a PC/SC failure with a cause, feeding each read into setCarteATR. Whatever the exit, it
 * then starts a TerminalScanStopper on a new thread.
 */
package edp.gie.fsv.client;

import com.sun.jna.Platform;

import javax.smartcardio.CardTerminal;

class TerminalScanTask implements Runnable {
	final CardTerminal terminalTh;
	final TerminalInfo terminalInfo;
	private final TerminalInfo termInfo;

	TerminalScanTask(TerminalInfo terminalInfo, CardTerminal terminalTh, TerminalInfo termInfo) {
		this.terminalInfo = terminalInfo;
		this.termInfo = termInfo;
		this.terminalTh = terminalTh;
	}

	public void run() {
		try {
			terminalInfo.setCarteATR(terminalInfo.testPresenceATR(terminalInfo.getTerminal()), termInfo);
			System.out.println("Start scan " + terminalTh.getName());
			int timeoutMs;
			boolean modeSleep;
			// On Mac every wait blocks for up to 300 s; elsewhere readers whose name contains
			// telium are polled every 200 ms, and the others block for up to 60 s.
			if (Platform.isMac()) {
				timeoutMs = 300000;
				modeSleep = false;
			} else {
				if (terminalTh.getName().toLowerCase().indexOf("telium") != -1) {
					timeoutMs = 200;
					modeSleep = true;
				} else {
					timeoutMs = 60000;
					modeSleep = false;
				}
			}
			while (!Thread.interrupted()) {
				try {

					if (modeSleep) {
						Thread.sleep(timeoutMs);
						terminalInfo.setCarteATR(terminalInfo.testPresenceATR(terminalInfo.getTerminal()), termInfo);
					} else {
						// One pass can see an insertion and then wait for the removal; a wait that
						// times out just starts another pass.
						if (terminalTh.isCardPresent() == false) {
							if (terminalTh.waitForCardPresent(timeoutMs)) {
								terminalInfo.setCarteATR(terminalInfo.testPresenceATR(terminalInfo.getTerminal()),
										termInfo);
							}
						}
						if (terminalTh.isCardPresent()) {
							if (terminalTh.waitForCardAbsent(timeoutMs)) {
								terminalInfo.setCarteATR(terminalInfo.testPresenceATR(terminalInfo.getTerminal()),
										termInfo);
							}
						}
					}
				} catch (InterruptedException e) {
					// sleep clears the interrupt flag: the interrupt ends the scan here.
					break;
				} catch (Exception e) {
					Throwable cause = e.getCause();
					// Any exception with a cause ends the loop, and is logged unless its message
					// is one of the three listed; one without a cause is logged and the loop goes
					// on.
					if (cause instanceof Throwable) {
						if (!(cause.getMessage().equals("SCARD_E_NO_READERS_AVAILABLE")
								|| cause.getMessage().equals("SCARD_E_SERVICE_STOPPED")
								|| cause.getMessage().equals("SCARD_F_INTERNAL_ERROR")))
							System.out.println("-> Exception " + terminalTh.getName() + "\t" + cause.getMessage());
						break;
					} else
						System.out.println("-> Exception " + terminalTh.getName());
				}
			}
			System.out.println("End scan " + terminalTh.getName());
		} catch (Exception e) {
			// A failure outside the loop marks the reader inactive, which notifies surveillance.
			terminalInfo.setActif(false);
		}
		new Thread(new TerminalScanStopper(this, termInfo)).start();
	}

}
