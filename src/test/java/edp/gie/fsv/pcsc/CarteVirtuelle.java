package edp.gie.fsv.pcsc;

import java.io.File;

/**
 * Branche la carte virtuelle (stubs/vpcd/CarteVitale.java) sur un lecteur vpcd de pcscd, et la retire.
 */
public class CarteVirtuelle {

	public static final String LECTEUR = "Virtual PCD 00 00";

	/** Lance la carte avec son fichier de données (stubs/vpcd/...) sur le lecteur "Virtual PCD 00 00". */
	public static Process insere(String donnees) throws Exception {
		File racine = new File(System.getProperty("basedir", System.getProperty("user.dir")));
		String java = ProcessHandle.current().info().command().orElse("java");
		ProcessBuilder pb = new ProcessBuilder(java, "stubs/vpcd/CarteVitale.java", "stubs/vpcd/" + donnees, "35963");
		pb.directory(racine).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
		return p;
	}

	public static void retire(Process carte) throws Exception {
		carte.destroy();
		carte.waitFor();
	}
}
