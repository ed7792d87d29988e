package fr.welsarel.mica.jnamica.output;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

/**  
* @name			ByteArray  
* @class		Public
* @description de la classe :  Tableau d'octets echange avec la librairie native
*/

public class ByteArray
{
	/** Valeur d'octets */
	private byte[] _octets;
	
	/** 
	 * Constructeur
	 * 
	 * @param octets
	 */
	public ByteArray(final byte[] octets) throws IllegalArgumentException
	{
		if (octets == null)
			throw new IllegalArgumentException("Le tableau doit \ufffdtre non null");
		
		// The caller's array is kept without copying, so later changes are visible on both sides.
		_octets = octets;
	}
	
	/** 
	 * Constructeur
	 * 
	 * @param iSize
	 */
	public ByteArray(final int iSize) throws IllegalArgumentException
	{
		if (iSize < 0)
			throw new IllegalArgumentException("La taille du tableau doit \ufffdtre positive");

		_octets = new byte[iSize];
	}

    /** 
	 * Recupere l'octet de l'index
	 * 
	 * @param indice indice de l'octet recherche
	 * @return Byte - octet de l'indice
	 */
	public byte getByte(final int indice) throws ArrayIndexOutOfBoundsException
	{
		return _octets[indice];
	}

	/** 
	 * Modification de la valeur de l'octet
	 * 
	 * @param indice indice de l'octet a changer
	 * @param cByte octet a mettre a la place de l'autre
	 */
	public void setByte(final int indice, byte cByte) throws ArrayIndexOutOfBoundsException
	{
		_octets[indice] = cByte;
	}	
	
	/** 
	 * Recupere tous les octets du tableau courant
	 * 
	 * @return byte[] - tableau des octets
	 */
	public byte[] getBytes()
	{
		// Returns the internal array itself, not a copy.
		return _octets;
	}
	
	/** 
	 * Mise a jour des octets
	 * 
	 * @param value pointeur sur les octets a attribuer
	 * @param nbValues - nombre d'octets a lire depuis le pointeur
	 */
	public void setBytes(final Pointer value, final Integer nbValues) 
	{
		if (nbValues < 0)
			throw new IllegalArgumentException("La taille du tableau doit \ufffdtre positive");
		
		// A new array replaces the old one, so arrays obtained earlier from getBytes keep the old
		// content. A null nbValues throws on unboxing.
		_octets = new byte[nbValues];
		for(int i = 0; i < nbValues; i++)
		{
			setByte(i, value.getByte(i));
		}		
	}	
	
	/** 
	 * Retourner le pointer de la liste des octets
	 * 
	 * @return Pointer - Pointer du tableau d'octets
	 */
	public Pointer GetPointer()
	{
        // Each call copies into fresh native memory. Native writes reach _octets only through
        // setBytes. An empty array gives null, which JNA passes as a NULL pointer.
        if(_octets == null) return null;
		if(_octets.length <= 0) return null;
		
		/* Allocation memoire du tableau d'octets */
		final Memory memoireAllouee = new Memory(_octets.length);

		/* Initialisation de la zone memoire avec des 0 */
		memoireAllouee.clear();

		memoireAllouee.write(0, _octets, 0, _octets.length);
		return memoireAllouee;
	}	
	
	/** 
	 * Recuperer la taille du tableau d'octets
	 * 
	 * @return int - Taille du tableau
	 */
	public int getSize()
	{
		// -1 only without an array. The constructors and setBytes always set one.
		int inTaille = -1;
		if(_octets != null)
			inTaille = _octets.length;
		return inTaille;
	}
	
	/** 
	 * Savoir si le tableau est initialise a 0
	 * 
	 * @return boolean - valeur de confirmation
	 */
	public boolean isEgalZero()
	{
		// A null or empty array counts as all zero.
		boolean bRet = true;
		
		if(_octets != null)
		{
			for(int i = 0; i < _octets.length; i++)
			{
				if(_octets[i] != 0)
				{
					bRet = false;
					break;
				}
			}
		}
		return bRet;
	}
	
	/** 
	 * Comparer deux tableaux d'octets
	 * 
	 * @param buffer tableau d'octets à comparer
	 * @return boolean - valeur de confirmation
	 */
	public boolean isEqualTo(final ByteArray buffer)
	{
		boolean isEqual = true;

		// Differing sizes return false. A null buffer throws NullPointerException.
		if(getSize() != buffer.getSize())
		{
			return false;
		}
		
		for(int i = 0; i < _octets.length; i++)
		{
			if(_octets[i] != buffer.getByte(i))
			{
				return false;
			}
		}
		return isEqual;
	}

	/** 
	 * Copier les octets d'un tableau source dans le tableau courant a partir d'un offset
	 * 
	 * @param offset indice de l'octet de depart
	 * @param baBuffer tableau d'octets source
	 */
	public void setBytes(final int offset, final ByteArray baBuffer)
	{
		if(_octets != null)
		{
			int j = 0;
			// Source indices restart at 0 and the whole source is copied. With offset 2 and a
			// 3-byte source, bytes 0..2 go to positions 2..4.
			for(int i = offset; i < offset + baBuffer.getSize(); i++)
			{
				_octets[i] = baBuffer.getByte(j++);
			}
		}
	}
}
