package mvc.dyn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * Exécution de code fourni par le serveur (document JSON "DynCall").
 *
 * Le document nomme le code à charger depuis le serveur :
 * "jar" le fichier (relatif à urlBase), "classe" la classe à lancer et, en option,
 * "methode" (par défaut "execute"). La classe a un constructeur public sans argument et une
 * méthode publique (URL urlBase, String cookie, Object[] args) ; execute() ne revient que
 * quand cette méthode est terminée.
 */
public class DynBoot {
	public static boolean debug = false;

	public static final String CLE_JAR = "jar";
	public static final String CLE_CLASSE = "classe";
	public static final String CLE_METHODE = "methode";
	private static final String METHODE_DEFAUT = "execute";
	private static final String NOM_COOKIE = "JSESSIONID";

	private URL urlBase;
	private String cookie;
	private Object[] objArgs;

	public void setUrlBase(URL urlBase) {
		this.urlBase = urlBase;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public DynBoot setObjArgs(Object[] objArgs) {
		this.objArgs = objArgs;
		return this;
	}

	/**
	 * Charge le code nommé par le document DynCall et l'exécute avec les arguments.
	 * Ne revient que quand tout est terminé.
	 *
	 * @throws Exception code absent, non chargeable ou en erreur
	 */
	public void execute() throws Exception {
		Map<?, ?> document = (Map<?, ?>) objArgs[0];
		Object jar = document.get(CLE_JAR);
		Object classe = document.get(CLE_CLASSE);
		Object methode = document.get(CLE_METHODE);
		if (!(jar instanceof String) || !(classe instanceof String)) {
			throw new IllegalArgumentException("DynCall : jar ou classe non précisé");
		}
		String nomMethode = methode instanceof String ? (String) methode : METHODE_DEFAUT;

		File fichierJar = telecharge(new URL(urlBase, (String) jar));
		URLClassLoader chargeur = new URLClassLoader(new URL[]{fichierJar.toURI().toURL()},
				DynBoot.class.getClassLoader());
		try {
			Class<?> cls = Class.forName((String) classe, true, chargeur);
			Method m = cls.getMethod(nomMethode, URL.class, String.class, Object[].class);
			Object instance = cls.getDeclaredConstructor().newInstance();
			if (debug) {
				System.out.println("DynCall " + classe + "." + nomMethode + " depuis " + jar);
			}
			m.invoke(instance, urlBase, cookie, objArgs);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw new Exception("DynCall : erreur d'exécution de " + classe, cause);
		} catch (LinkageError e) {
			throw new Exception("DynCall : chargement impossible de " + classe, e);
		} finally {
			chargeur.close();
			fichierJar.delete();
		}
	}

	/**
	 * Télécharge le code depuis le serveur avec le cookie de session
	 */
	private File telecharge(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		if (cookie != null && cookie.length() != 0) {
			connection.setRequestProperty("Cookie", NOM_COOKIE + "=" + cookie);
		}
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("DynCall : code absent du serveur (" + code + ") " + url);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try {
			in.transferTo(bos);
		} finally {
			in.close();
			connection.disconnect();
		}
		if (debug) {
			System.out.println("DynCall chargé " + url + " (" + bos.size() + " octets)");
		}
		File fichier = File.createTempFile("dyncall", ".jar");
		fichier.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(fichier);
		try {
			bos.writeTo(fos);
		} finally {
			fos.close();
		}
		return fichier;
	}
}
