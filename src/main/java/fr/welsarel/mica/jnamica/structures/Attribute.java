package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Cette classe sert à définir un attribut 
 *
 */
public class Attribute extends Structure {

	/**
	 * Le nom de l'attribut qui est au maximum de 1024 octets
	 */
	public byte name [] = new byte[1024];
	
	/**
	 * La valeur de l'attribut qui peut au maximum peser 1024 octets
	 */
	public byte attributeValue [] = new byte[1024];

	public Attribute() {
		super();
		this.name = new byte[1024];
		this.attributeValue = new byte[1024];
	}
	
	public Attribute( Attribute lattribut)
	{
		super();
		// The copy shares the source's arrays, so writing into the bytes of one attribute also
		// changes the other.
		this.name = lattribut.name;
		this.attributeValue = lattribut.attributeValue;
	}
	
	/**
	 *  Pour inscrire le nom de l'attribut
	 * @param name Un tableau de 1024 octets
	 */
	public void setName(byte[] name) {
		this.name = name;
	}
	
	/**
	 * Pour renseigner la valeur de l'attribut
	 * @param attributeValue Un tableau d'au maximum 1024 octets
	 */
	public void setAttributeValue(byte[] attributeValue) {
		this.attributeValue = attributeValue;
	}
	
	/**
	 * JNA lays out the fields in this order, so the native structure sees the 1024 bytes of name
	 * followed by the 1024 bytes of attributeValue.
	 */
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("name", "attributeValue");
	}


}
