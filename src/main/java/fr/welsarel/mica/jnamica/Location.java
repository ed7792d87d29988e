package fr.welsarel.mica.jnamica;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Permet de determiner l'emplacement des classes Java du processus
 * en cours d'execution.
 *
 */
public final class Location
{
	private Location()
	{
	}

	/**
	 * Permet de determiner le repertoire d'execution d'un objet de la classe
	 * {@code clazz}.
	 *
	 */
	public static String dirExecution(final Class<?> clazz)
	{
		// A null class fails immediately rather than being absorbed by the catch below.
		if (clazz == null)
			throw new NullPointerException("clazz");
		String path = null;

		try
		{
			// Get the code source location and convert it to a File provided it maps to file-system.
			final ProtectionDomain protectionDomain = clazz.getProtectionDomain();
			final CodeSource codeSource = protectionDomain.getCodeSource();
			final URL codeURL = codeSource.getLocation();
			if (codeURL == null)
				throw new FileNotFoundException();

			// The URL path is percent-encoded, so it is decoded before building a File; a plus
			// sign in it is a plus, not a space.
			final String codeFile = URLDecoder.decode(codeURL.getFile().replace("+", "%2B"), "UTF-8");
			// For a JAR the location is the archive and the parent is its directory. For a class
			// folder the parent is one level above that folder.
			final File dirExe = new File(codeFile)
				.getCanonicalFile() // Si c'est un lien symbolique alors on recupere la destination.
				.getParentFile();   // On ne remonte d'un niveau pour avoir le repertoire d'execution.

			path = dirExe.getCanonicalPath();
		}
		catch (final Throwable e)
		{
			// Any failure, such as a missing code source or a non-file URL, yields null, which
			// callers must handle.
			path = null;
		}
		return path;
	}

	/**
	 * Permet de savoir si la classe est executee dans le contexte d'un projet ou a partir d'un JAR.
	 *
	 * @return Retourne {@code true} si dans un projet.
	 */
	public static boolean isInEclipse(final Class<?> clazz)
	{
		// Without an execution directory (dirExecution gives null), no project either.
		final String dirExe = Location.dirExecution(clazz);
		if (dirExe == null)
			return false;

		final File projectFile = new File(dirExe
				.concat(File.separator)
				.concat(".project"));

		//--- On renvoie true si on a trouve un .project dans le repertoire d'execution.
		return projectFile.exists();
	}
}
