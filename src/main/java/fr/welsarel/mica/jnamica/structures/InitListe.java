package fr.welsarel.mica.jnamica.structures;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class InitListe extends Structure {
    
    public int taille;
    /**
     * JNA takes this array's length, 6, as the field size when it computes the structure's layout.
     */
    public InitParam parametre[]=new InitParam[ConstMica.NB_PARAM_ENTREE_MICA_INIT];
    
    public InitListe() {
        super();
    }
    
    /**
     * taille is stored as given and is not checked against the 6 slots of parametre.
     */
    public InitListe(int laTaille) {
       super();
       taille=laTaille;
    }
    /**
     * Getter of the property <tt>taille</tt>
     * @return  Returns the taille.
     * @uml.property  name="taille"
     */
    public int getTaille() {
        return taille;
    }
    /**
     * Setter of the property <tt>taille</tt>
     * @param taille  The taille to set.
     * @uml.property  name="taille"
     */
    public void setTaille(int taille) {
        this.taille = taille;
    }

    /**
     * Getter of the property <tt>parametre</tt>
     * @return  Returns the parametre.
     * @uml.property  name="parametre"
     */
    public InitParam[] getParametre() {
        return parametre;
    }

    /**
     * Setter of the property <tt>parametre</tt>
     * @param parametre  The parametre to set.
     * @uml.property  name="parametre"
     */
    public void setParametre(InitParam[] parametre) {
        // A replacement array of another length changes the native size and layout of this
        // structure.
        this.parametre = parametre;
    }
    
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("taille", "parametre");
    }
}
