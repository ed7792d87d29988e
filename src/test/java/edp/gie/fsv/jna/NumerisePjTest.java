/*
 * Calls numerisePj through the agent on another thread, finds the Numerise dialog among the open
 * AWT windows, and clicks its buttons on the event thread. The validate test keeps the image shown
 * in the dialog. It decodes the logged ScanBufferImage apistr and compares the width, the height
 * and every pixel against that image. The cancel test checks that no ScanBufferImage line is
 * logged after the call.
 */
package edp.gie.fsv.jna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import edp.fsv.scan.Numerise;
import edp.socket.StandIns;

/**
 * numerisePj par l'agent (GestionnaireFsv.numerisePj) : la fenêtre de Numerise, pilotée par le test,
 * sur l'écran de DISPLAY (Xvfb en CI), le scanner étant le périphérique "test" de SANE.
 */
public class NumerisePjTest {

	@Test
	public void valideEnvoieLImageAuServeur() throws Exception {
		StandIns.serveur();
		// The call runs on another thread, so this thread can find and drive the dialog while the
		// request is still pending.
		CompletableFuture<String> appel = CompletableFuture.supplyAsync(() -> StandIns.wsLocal("numerisePj", ""));
		JDialog fenetre = attendFenetre();
		clic(fenetre, Numerise.BT_NUMERISER);
		long fin = System.currentTimeMillis() + 60000;
		// Waits up to 60 s for Valider to become enabled, which the test takes as the sign that
		// the scan is done; it does not fail if the time runs out.
		while (!bouton(fenetre, Numerise.BT_VALIDER).isEnabled() && System.currentTimeMillis() < fin) {
			Thread.sleep(100);
		}
		// The image on screen before validation is the reference for the decoded pixels.
		BufferedImage vue = imageAffichee(fenetre);
		assertNotNull(vue, "aucune image du scanner dans la fenêtre");
		clic(fenetre, Numerise.BT_VALIDER);
		String ligne = StandIns.attendLog("apifct=ScanBufferImage", 60000);
		assertEquals("HTTP/1.1 200 OK", appel.get(60, TimeUnit.SECONDS));

		// apistr : Base64 (gzip + Base64 de plus si zipret=1) du flux gzip des entiers sérialisés
		Matcher m = Pattern.compile("apistr=(\\S+)").matcher(ligne);
		assertEquals(true, m.find(), ligne);
		// The log line holds escaped \r and \n sequences, which are removed before MIME decoding.
		byte[] octets = Base64.getMimeDecoder().decode(m.group(1).replace("\\r", "").replace("\\n", ""));
		// With zipret=1 there is one more layer: gunzip, then Base64-decode again, before the
		// inner gzip stream.
		if (ligne.contains("zipret=1")) {
			octets = Base64.getMimeDecoder().decode(new GZIPInputStream(new ByteArrayInputStream(octets)).readAllBytes());
		}
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(octets)));
		assertEquals(vue.getWidth(), in.readInt());
		assertEquals(vue.getHeight(), in.readInt());
		// The third int is read to keep the stream in step but is not checked.
		in.readInt();
		// Pixels are read column by column: for a 2×3 image the order is (0,0), (0,1), (0,2),
		// (1,0), (1,1), (1,2).
		for (int i = 0; i < vue.getWidth(); i++) {
			for (int j = 0; j < vue.getHeight(); j++) {
				assertEquals(vue.getRGB(i, j), in.readInt(), "pixel " + i + "," + j);
			}
		}
	}

	@Test
	public void annuleNEnvoieRien() throws Exception {
		StandIns.serveur();
		// Log size before the call, so the check below looks only at lines logged during this
		// test.
		int avant = StandIns.log().size();
		CompletableFuture<String> appel = CompletableFuture.supplyAsync(() -> StandIns.wsLocal("numerisePj", ""));
		JDialog fenetre = attendFenetre();
		clic(fenetre, Numerise.BT_ANNULER);
		assertEquals("HTTP/1.1 200 OK", appel.get(60, TimeUnit.SECONDS));
		// Leaves time for a late ScanBufferImage line to appear before the log is checked.
		Thread.sleep(500);
		for (String ligne : StandIns.log().subList(avant, StandIns.log().size())) {
			assertFalse(ligne.contains("ScanBufferImage"), ligne);
		}
	}

	/**
	 * Polls every 100 ms, for up to 120 s, for a showing JDialog titled Numerise.TITRE.
	 */
	private static JDialog attendFenetre() throws Exception {
		long fin = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < fin) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && Numerise.TITRE.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("La fenêtre de numérisation ne s'affiche pas");
	}

	private static void clic(JDialog fenetre, String texte) throws Exception {
		JButton b = bouton(fenetre, texte);
		// invokeAndWait runs the click on the Swing event thread and returns once it has been
		// handled.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	private static JButton bouton(Container c, String texte) {
		return (JButton) composant(c, JButton.class, texte);
	}

	private static BufferedImage imageAffichee(JDialog fenetre) {
		JLabel l = (JLabel) composant(fenetre, JLabel.class, null);
		// Null when no label carries an ImageIcon; otherwise the icon's image is cast to
		// BufferedImage.
		return l == null || !(l.getIcon() instanceof ImageIcon) ? null : (BufferedImage) ((ImageIcon) l.getIcon()).getImage();
	}

	/** Le bouton de ce texte, ou (texte null) le label qui porte une image */
	private static Component composant(Container c, Class<?> type, String texte) {
		// Depth-first search in component order: with a text, the first JButton with that text;
		// with null, the first JLabel that has an icon.
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (texte == null ? ((JLabel) x).getIcon() != null : texte.equals(((JButton) x).getText()))) {
				return x;
			}
			if (x instanceof Container) {
				Component r = composant((Container) x, type, texte);
				if (r != null) return r;
			}
		}
		return null;
	}
}
