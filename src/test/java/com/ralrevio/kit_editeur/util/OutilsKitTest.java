package com.ralrevio.kit_editeur.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutilsKitTest {

	@Test
	void ecritPuisRelitUnFichierEtUnFichierVide(@TempDir Path dossier) throws Exception {
		File fichier = dossier.resolve("texte.txt").toFile();
		FileUtils.writeStringFile(fichier, "ligne 1\nligne 2");
		assertEquals("ligne 1\nligne 2", FileUtils.readStringFile(fichier.getPath()));
		FileUtils.writeStringFile(fichier, "");
		assertEquals("", FileUtils.readStringFile(fichier));
	}

	@Test
	void hashSha1() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				String.format("%040x", new BigInteger(1, HashTool.hashData("abc".getBytes()))));
	}
}
