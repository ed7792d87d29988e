package mvc.outil;

import java.io.IOException;

/**
 * Lance un programme avec les droits administrateur (Windows : demande d'elevation UAC).
 */
public class Elevator {

	public static void executeAsAdministrator(String program, String arguments) throws IOException {
		new ProcessBuilder("powershell", "-NoProfile", "-Command", "Start-Process", "-FilePath",
				"'" + program + "'", "-ArgumentList", "'\"" + arguments + "\"'", "-Verb", "RunAs").start();
	}
}
