package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * Cette classe sert à envoyer des paramètres à Mica au moment de l'initialisation.
 * Pour les options, se reporter à la documentation Mica.
 *
 */
public class InitParam extends Structure {


	/**
	 * Each pointer refers to a Memory object created here, which stays allocated while this field
	 * refers to it. Calling CreateName or CreateValue again drops the previous string.
	 */
	public Pointer name;
	public Pointer value;

	public InitParam() {
		super();
		name=Pointer.NULL;
		value=Pointer.NULL;
	}

	/**
	 * The copy points at the same native strings; no new memory is allocated.
	 */
	public InitParam(InitParam leParam) {
		super();
		name=leParam.name;
		value=leParam.value;
	}

	/**
	 * Creates a new C String for name attribute
	 * @param sName  the name attribute to set
	 * @uml.property  name="name"
	 */
	public void CreateName(String sName) {
		name=convertStringToPointer(sName);
	}
	/**
	 * Creates a new C String for value attribute
	 * @param sValue  the value attribute to set
	 * @uml.property  name="value"
	 */
	public void CreateValue(String sValue) {
		value=convertStringToPointer(sValue);
	}
	
	/**
	 * Create a C String and return a pointer on it
	 * @param chaine the string to convert
	 * @return a Pointer to the string, or null if the conversion failed
	 */
	private Pointer convertStringToPointer(String chaine) {
        // A null string throws here. Every character encodes to one byte in WINDOWS-1252, so this
        // initial capacity is never exceeded.
        ByteArrayOutputStream tabChaine = new ByteArrayOutputStream( 64 + chaine.length());

        try {
			// On convertit la chaîne au format Windows
			Writer fw = new OutputStreamWriter( tabChaine, "WINDOWS-1252" );
			fw.write(chaine);
			fw.flush();
			fw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// On failure the caller gets null, which CreateName and CreateValue store as is.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
        byte[] valueBytes = tabChaine.toByteArray();
		
        // Un octet de plus pour le zéro terminal de la chaîne C
        Memory memoireAllouee = new Memory(valueBytes.length+1);
        // Zeroing leaves the extra last byte as the C terminator. For example, "abc" becomes 4
        // bytes: 61 62 63 00.
        memoireAllouee.clear();
        memoireAllouee.write(0, valueBytes,0, valueBytes.length);
        
        return memoireAllouee;
    }
		
	
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("name", "value");
	}

}
