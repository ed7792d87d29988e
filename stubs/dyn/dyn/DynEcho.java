// Stand-in for the code that the web application's server hands to the agent in a "DynCall"
// document (callFsvClientWeb -> mvc.dyn.DynBoot). Built into stubs/serveur/applet/dyncall.jar by
// stubs/dyn/build.sh; the server stand-in serves that jar as a plain file.
// It posts back to the server (urlBase + "dynRetour", with the session cookie) the document it was given.
package dyn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DynEcho {
	public void execute(URL urlBase, String cookie, Object[] args) throws Exception {
		String document = args != null && args.length != 0 ? String.valueOf(args[0]) : "";
		HttpURLConnection c = (HttpURLConnection) new URL(urlBase, "dynRetour").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
		}
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		byte[] corps = ("mot=DynCall&contenu=" + URLEncoder.encode(document, "UTF-8")).getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = c.getOutputStream()) {
			out.write(corps);
		}
		int code = c.getResponseCode();
		c.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("dynRetour : HTTP " + code);
		}
	}
}
