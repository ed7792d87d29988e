package edp.fsv;

import java.net.URL;

/**
 * Hote qui embarque le gestionnaire : base des adresses du serveur et mode de fonctionnement.
 */
public interface FsvSV {

	URL getCodeBase();

	boolean isModeAutonome();
}
