package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SudoTest {

	private static String sortieDe(Runnable action) {
		PrintStream avant = System.out;
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sortie, true));
		try {
			action.run();
		} finally {
			System.setOut(avant);
		}
		return sortie.toString();
	}

	@Test
	void mainAfficheLaListeDecoupee() {
		String sortie = sortieDe(() -> Sudo.main(new String[0]));
		assertTrue(sortie.startsWith("a\nb\nd\nt\ny\np\nll\noo"), sortie);
	}

	@Test
	void execPasseParSudo() {
		// head lit sur l'entrée standard la ligne que exec écrit à sudo -S
		Sudo sudo = new Sudo();
		sudo.setPassWord("bonjour");
		String sortie = sortieDe(() -> sudo.exec("head -n 1"));
		assertTrue(sortie.contains("sudo -S head -n 1"), sortie);
		assertTrue(sortie.contains("lineRead 1 =bonjour"), sortie);
	}

	@Test
	void execLitLErreurStandardDUneCommandeTerminee() {
		// head écrit sur l'erreur standard, lit la ligne de sudo -S et se termine avec sa sortie
		Sudo sudo = new Sudo();
		sudo.setPassWord("bonjour");
		String sortie = sortieDe(() -> {
			for (int i = 0; i < 5; i++) sudo.exec("head -n 1 /inexistant-sudo -");
		});
		assertEquals(5, sortie.split("lineRead=head: ", -1).length - 1, sortie);
	}
}
