/*
 * Runnable that passes a finished scan task's manager, terminal info and card terminal to
 * GestionnaireFsv.stopThread.
 */
package edp.gie.fsv.client;

import edp.gie.fsv.jna.GestionnaireFsv;

class TerminalScanStopper implements Runnable {
	final TerminalScanTask task;
	private final TerminalInfo termInfo;

	TerminalScanStopper(TerminalScanTask task, TerminalInfo termInfo) {
		this.task = task;
		this.termInfo = termInfo;
	}

	public void run() {
		GestionnaireFsv.stopThread(null, task.terminalInfo.getGestionnaireFsv(), termInfo, task.terminalTh);
	}
}
