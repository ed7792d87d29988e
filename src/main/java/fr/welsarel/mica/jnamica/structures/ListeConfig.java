/*
 * JNA structure of two inline 256-byte buffers holding a name and its value.
 */
package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ListeConfig extends Structure {

    public byte [] name=new byte [256]; 
    public byte [] value=new byte [256];
    
    @Override
    protected List<String> getFieldOrder() {
        // The native layout follows this order, with name first.
        return Arrays.asList("name", "value");
    }
}
