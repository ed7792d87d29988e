/*
 * Stand-in for the host that embeds the manager (edp.fsv.FsvSV: its code base and isModeAutonome()),
 * here in autonomous mode, without a server. It creates GestionnaireFsv(FsvSV), which loads the FSV API
 * from FsvJnaSv's default folder (/opt/santesocial/fsv, where .ci/setup installs the FSV stand-in), and
 * prints the manager's answers (FluxFsvRetour's XML) to SSV_LireCartePS and SSV_LireDroitsVitale.
 * Start:  java -cp target/wsFsv.jar stubs/HoteAutonome.java [holder code, 1234 by default]
 */
import java.net.URL;

import edp.fsv.FsvSV;
import edp.gie.fsv.jna.GestionnaireFsv;

public class HoteAutonome implements FsvSV {

	// pas de serveur : le gestionnaire répond à l'hôte lui-même
	public URL getCodeBase() {
		return null;
	}

	public boolean isModeAutonome() {
		return true;
	}

	public static void main(String[] args) {
		String code = args.length > 0 ? args[0] : "1234";
		GestionnaireFsv gestionnaire = new GestionnaireFsv(new HoteAutonome());
		System.out.println(gestionnaire.SSV_LireCartePS("hote", "Virtual PCD 00 01", "Virtual PCD 00 00", code));
		System.out.println(gestionnaire.SSV_LireDroitsVitale("hote", "Virtual PCD 00 01", "Virtual PCD 00 00", "", code));
	}
}
