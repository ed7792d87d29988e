/*
 * Shows a modal Swing dialog where the user scans a page with the SANE scanimage command, previews
 * it, then accepts or cancels. init must run first, because afficheFenetre uses the components it
 * creates on the event dispatch thread. afficheFenetre resets the dialog and blocks until ferme
 * hides it; after that, getImage returns the accepted image or null. Scanning runs in a
 * SwingWorker so the dialog stays responsive, and its result sits in imageScan until Valider
 * copies it to image.
 */
package edp.fsv.scan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Numérisation d'une pièce jointe : fenêtre modale affichant l'image du scanner.
 *
 * Le scanner est atteint par SANE (programme scanimage) ; le périphérique est celui de SANE
 * par défaut (le premier trouvé, ou celui de la variable d'environnement SANE_DEFAULT_DEVICE).
 */
public class Numerise {
	public static final String TITRE = "Numérisation d'une pièce jointe";
	public static final String BT_NUMERISER = "Numériser";
	public static final String BT_VALIDER = "Valider";
	public static final String BT_ANNULER = "Annuler";
	private static final String CMD_SCANNER = "scanimage";

	private JDialog fenetre;
	private JLabel lbImage;
	private JLabel lbEtat;
	private JButton btNumeriser;
	private JButton btValider;

	/** Image numérisée affichée */
	private BufferedImage imageScan;
	/** Image acceptée par l'utilisateur */
	private BufferedImage image;

	/**
	 * Construit la fenêtre de numérisation
	 */
	public void init() {
		// surEdt waits for the build to finish, so the fields are set when init returns, even when
		// it is called from another thread.
		surEdt(new Runnable() {
			public void run() {
				construitFenetre();
			}
		});
	}

	/**
	 * Affiche la fenêtre (modale) : ne revient que quand l'utilisateur a validé ou annulé
	 */
	public void afficheFenetre() {
		// Cleared before showing, so a cancel or window close after an earlier acceptance returns
		// null rather than the old image.
		image = null;
		surEdt(new Runnable() {
			public void run() {
				imageScan = null;
				lbImage.setIcon(null);
				lbImage.setText("Aucune image");
				lbEtat.setText(" ");
				btNumeriser.setEnabled(true);
				btValider.setEnabled(false);
				fenetre.setLocationRelativeTo(null);
				// setVisible on a modal dialog blocks until ferme hides it, and surEdt waits for
				// this runnable, so afficheFenetre returns only after Valider, Annuler or closing
				// the window.
				fenetre.setVisible(true);
			}
		});
	}

	/**
	 * @return l'image acceptée, ou null si l'utilisateur a annulé
	 */
	public BufferedImage getImage() {
		return image;
	}

	private void construitFenetre() {
		fenetre = new JDialog((java.awt.Frame) null, TITRE, true);
		// Closing the window does nothing by itself; the listener routes it through ferme(null),
		// so it counts as a cancel.
		fenetre.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		fenetre.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ferme(null);
			}
		});

		lbImage = new JLabel("Aucune image", SwingConstants.CENTER);
		JScrollPane scroll = new JScrollPane(lbImage);
		scroll.setPreferredSize(new Dimension(640, 480));
		lbEtat = new JLabel(" ");

		btNumeriser = new JButton(BT_NUMERISER);
		btNumeriser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				numerise();
			}
		});
		btValider = new JButton(BT_VALIDER);
		btValider.setEnabled(false);
		btValider.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// imageScan is non-null here, because btValider is enabled only after a successful
				// scan.
				ferme(imageScan);
			}
		});
		JButton btAnnuler = new JButton(BT_ANNULER);
		btAnnuler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ferme(null);
			}
		});

		JPanel boutons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		boutons.add(btNumeriser);
		boutons.add(btValider);
		boutons.add(btAnnuler);
		JPanel bas = new JPanel(new BorderLayout());
		bas.add(lbEtat, BorderLayout.CENTER);
		bas.add(boutons, BorderLayout.EAST);

		fenetre.getContentPane().add(scroll, BorderLayout.CENTER);
		fenetre.getContentPane().add(bas, BorderLayout.SOUTH);
		fenetre.pack();
	}

	private void ferme(BufferedImage retenue) {
		// Set before hiding, so the caller blocked in afficheFenetre sees the chosen image as soon
		// as setVisible returns.
		image = retenue;
		fenetre.setVisible(false);
	}

	/**
	 * Lance la numérisation hors de l'EDT et affiche l'image obtenue
	 */
	private void numerise() {
		// Both buttons stay disabled while the worker runs, so two scans cannot overlap and an old
		// preview cannot be validated mid-scan.
		btNumeriser.setEnabled(false);
		btValider.setEnabled(false);
		lbEtat.setText("Numérisation en cours...");
		new SwingWorker<BufferedImage, Object>() {
			@Override
			protected BufferedImage doInBackground() throws Exception {
				return scanne();
			}

			@Override
			protected void done() {
				btNumeriser.setEnabled(true);
				try {
					// get rethrows a failure of scanne as ExecutionException. On success, the
					// status shows the pixel size, for example "2480 x 3508".
					imageScan = get();
					lbImage.setText(null);
					lbImage.setIcon(new ImageIcon(imageScan));
					lbEtat.setText(imageScan.getWidth() + " x " + imageScan.getHeight());
					btValider.setEnabled(true);
				} catch (InterruptedException e) {
					// imageScan is left as it was, and btValider stays disabled, so the user must
					// scan again before validating.
					lbEtat.setText("Numérisation interrompue");
				} catch (ExecutionException e) {
					imageScan = null;
					// Clears the preview reference; the message carries the exit code and stderr
					// text built by scanne.
					lbEtat.setText("Erreur scanner : " + e.getCause().getMessage());
				}
			}
		}.execute();
	}

	/**
	 * Numérise une page par SANE
	 *
	 * @return l'image du scanner
	 */
	private static BufferedImage scanne() throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(CMD_SCANNER);
		cmd.add("--format=png");
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// stderr is piped and drained on its own thread while stdout is read here. This stops
		// scanimage from stalling on a full stderr buffer while this thread waits for the PNG.
		pb.redirectError(ProcessBuilder.Redirect.PIPE);
		Process p = pb.start();
		final InputStream err = p.getErrorStream();
		final ByteArrayOutputStream bosErr = new ByteArrayOutputStream();
		Thread thErr = new Thread(new Runnable() {
			public void run() {
				try {
					err.transferTo(bosErr);
				} catch (IOException e) {
				}
			}
		});
		thErr.start();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		try {
			// Reads the whole PNG from stdout until the process closes it, and only then waits for
			// the exit code.
			in.transferTo(bos);
		} finally {
			in.close();
		}
		int ret = p.waitFor();
		// Joining ensures bosErr holds all of stderr before it is used in the error message.
		thErr.join();
		BufferedImage img = null;
		// A non-zero exit or empty output skips decoding, and ImageIO.read returns null for data
		// it cannot recognise. All three cases end in the IOException below.
		if (ret == 0 && bos.size() != 0) {
			img = ImageIO.read(new java.io.ByteArrayInputStream(bos.toByteArray()));
		}
		if (img == null) {
			throw new IOException("scanimage (" + ret + ") " + bosErr.toString().trim());
		}
		return img;
	}

	private static void surEdt(Runnable r) {
		// Runs directly on the event dispatch thread, because invokeAndWait cannot be called from
		// that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the runnable may not have run, so the components
				// may not exist yet.
				Thread.currentThread().interrupt();
			} catch (java.lang.reflect.InvocationTargetException e) {
				// Unwraps the runnable's own exception. Runtime exceptions pass through unchanged,
				// and anything else is wrapped in IllegalStateException.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new IllegalStateException(cause);
			}
		}
	}
}
