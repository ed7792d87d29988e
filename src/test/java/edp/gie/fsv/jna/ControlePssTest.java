package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import edp.socket.StandIns;

/** controlePSS (modeBolean) arrête ou reprend la surveillance des slots CPS. */
class ControlePssTest {

	@Test
	void controlePss() {
		StandIns.wsLocal("controlePSS", "modeBolean=false");
		assertFalse(GestionnaireFsv.okControlePss);
		StandIns.wsLocal("controlePSS", "modeBolean=true");
		assertTrue(GestionnaireFsv.okControlePss);
	}
}
