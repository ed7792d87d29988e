package edp.fsv.gestion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import mvc.system.StringBuilderCustom;

import org.junit.jupiter.api.Test;

/** La zone de sortie de l'api FSV : longueurs courtes et longues, zone tronquée. */
class FsvDecodeTest {

	private static StringBuilderCustom zone(int... octets) {
		StringBuilderCustom z = new StringBuilderCustom();
		for (int o : octets) z.append(String.valueOf((char) o));
		return z;
	}

	@Test
	void longueursCourteEtLongue() throws IOException {
		// groupe 0x0102 : "AB" (longueur courte) puis 200 fois 'x' (0x81 0xC8) ; groupe 0x0003 : un champ vide
		int[] o = new int[2 + 3 + 3 + 2 + 200 + 2 + 1 + 1];
		int i = 0;
		o[i++] = 1; o[i++] = 2; o[i++] = 0x82; o[i++] = 0; o[i++] = 205;
		o[i++] = 2; o[i++] = 'A'; o[i++] = 'B';
		o[i++] = 0x81; o[i++] = 200;
		for (int k = 0; k < 200; k++) o[i++] = 'x';
		o[i++] = 0; o[i++] = 3; o[i++] = 1; o[i++] = 0;
		List<Map<String, Object>> groupes = new FsvDecode(null, zone(o)).getListeGroupeRetour();
		assertEquals(2, groupes.size());
		assertEquals(258, groupes.get(0).get("groupe"));
		Map<?, ?> champs = (Map<?, ?>) groupes.get(0).get("contenu");
		assertEquals("AB", champs.get(1));
		assertEquals("x".repeat(200), champs.get(2));
		assertEquals(3, groupes.get(1).get("groupe"));
		assertEquals("", ((Map<?, ?>) groupes.get(1).get("contenu")).get(1));
	}

	@Test
	void zoneTronquee() {
		// le groupe annonce 5 octets, le champ 4, la zone s'arrête après 2
		assertThrows(IOException.class, () -> new FsvDecode(null, zone(0, 1, 5, 4, 'A', 'B')));
		// champ qui déborde de son groupe
		assertThrows(IOException.class, () -> new FsvDecode(null, zone(0, 1, 2, 3, 'A', 'B', 'C')));
	}
}
