package com.ralrevio.kit_editeur.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	/**
	 * Lecture de fichier sous forme de chaine
	 */
	public static String readStringFile(File f) throws IOException {
		int size = (int)f.length();
		byte[] cbuf = new byte[size];
		FileInputStream fr = new FileInputStream(f);
		int c = fr.read(cbuf);
		fr.close();

		// read renvoie -1 pour un fichier vide
		return new String(cbuf,0,Math.max(c, 0));
	}

	public static String readStringFile(String  filename) throws IOException {
		File f = new File(filename);
		return readStringFile(f);
	}

	/**
	 * Ecriture de fichier sous forme de chaine
	 */
	public static void writeStringFile(File f, String text) throws IOException {
		FileWriter fw = new FileWriter(f);
		fw.write(text);
		fw.close();
	}

	public static void writeStringFile(String  filename, String text) throws IOException {
		File f = new File(filename);
		writeStringFile(f, text);
	}

}
