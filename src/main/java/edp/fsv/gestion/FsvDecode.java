package edp.fsv.gestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mvc.system.StringBuilderCustom;

/**
 * Lecture de la zone de sortie de l'api FSV (un octet par caractère) :
 * une suite de groupes, chacun avec son numéro (2 octets, poids fort en tête), sa longueur
 * puis ses champs, chacun une longueur suivie de ses octets. Une longueur inférieure à 0x80
 * tient sur un octet, sinon 0x80+n suivi de n octets de longueur (poids fort en tête).
 * Les champs sont numérotés à partir de 1 dans leur groupe.
 */
public class FsvDecode
{
	private final List<Map<String,Object>> listeGroupeRetour = new ArrayList<Map<String,Object>>();
	private final byte[] zone;
	private int position = 0;

	/**
	 * @param first toujours null
	 * @param raw la zone, un octet par caractère
	 * @throws IOException zone tronquée ou longueur illisible
	 */
	public FsvDecode(Object first, StringBuilderCustom raw) throws IOException
	{
		zone = (raw == null) ? new byte[0] : raw.getBytes();
		while (position < zone.length)
		{
			if (position + 2 > zone.length)
			{
				throw new IOException("Zone FSV tronquée : numéro de groupe incomplet à " + position);
			}
			int groupe = ((zone[position] & 0xFF) << 8) | (zone[position + 1] & 0xFF);
			position += 2;
			int fin = finBloc(lireLongueur());
			HashMap<Integer,String> contenu = new HashMap<Integer,String>();
			int index = 1;
			while (position < fin)
			{
				int finChamp = finBloc(lireLongueur());
				if (finChamp > fin)
				{
					throw new IOException("Champ " + index + " du groupe " + groupe + " hors du groupe");
				}
				contenu.put(index++, new String(zone, position, finChamp - position, "ISO-8859-1"));
				position = finChamp;
			}
			Map<String,Object> detail = new HashMap<String,Object>();
			detail.put("groupe", groupe);
			detail.put("contenu", contenu);
			listeGroupeRetour.add(detail);
		}
	}

	private int finBloc(long longueur) throws IOException
	{
		if (position + longueur > zone.length)
		{
			throw new IOException("Zone FSV tronquée : " + longueur + " octets attendus à " + position);
		}
		return position + (int) longueur;
	}

	private long lireLongueur() throws IOException
	{
		if (position >= zone.length)
		{
			throw new IOException("Zone FSV tronquée : longueur absente à " + position);
		}
		int premier = zone[position++] & 0xFF;
		if (premier < 0x80)
		{
			return premier;
		}
		int nb = premier - 0x80;
		if (nb > 4 || position + nb > zone.length)
		{
			throw new IOException("Zone FSV : longueur illisible à " + (position - 1));
		}
		long longueur = 0;
		for (int i = 0; i < nb; i++)
		{
			longueur = (longueur << 8) | (zone[position++] & 0xFF);
		}
		return longueur;
	}

	public List<Map<String,Object>> getListeGroupeRetour()
	{
		return listeGroupeRetour;
	}
}
