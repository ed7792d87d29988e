package edp.gie.fsv.jna;

import java.security.Provider;

public class ChargeJDK18
{
  /**
   * Ne charge rien : affiche un avertissement et retourne null.
   * @param sunPKCS11
   * @param cardConfig
   * @return
   */
  public static Provider init(final Provider sunPKCS11, final String cardConfig)
  {
	  // Always returns null, so the result can never be used as a provider.
	  System.out.println("NE DEVRAIT PAS ETRE SUR LE POSTE");
	  return null;
  }
}
