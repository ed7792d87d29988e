/*
 * Caches CpsInfo entries in a map keyed by their trimmed description, so a lookup with surrounding
 * spaces still finds its entry. Certificates and the active flag are read and written through the
 * cached entry. Calls on a description with no entry return false or null, or do nothing. The
 * class also holds a base URL string.
 */
package edp.gie.fsv.jna;

import fr.welsarel.assertion.cps.Cps3Pkcs11;
import fr.welsarel.assertion.cps.CpsInfo;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CacheLecteurClient
{

  private Map<String,CpsInfo> listeCps = new HashMap<>();

  private String urlBase;

  /**
   * An entry already cached under the same trimmed description is kept while the Cps3Pkcs11
   * instance reports its session valid; otherwise, or if none exists, the new entry replaces it.
   */
  public void ajouteListeSlot(final Cps3Pkcs11 instance, final CpsInfo cps)
  {

    final String desc = cps.getDescription().trim();

    // instanceof is false for null, so an absent description skips the session check and goes
    // straight to put.
    if (this.getSlot(desc) instanceof CpsInfo)
    {
      final CpsInfo cpsTrouve = this.getSlot(desc);
      if (instance.isSessionValide(cpsTrouve.getSession()))
      {
        // Session toujours valide on ne fait rien
        return;
      }
    }
    this.listeCps.put(desc, cps);
  }

  public Map<String,CpsInfo> getListeSlot()
  {
    return this.listeCps;
  }

  /**
   * Returns this so the call can be chained.
   */
  public CacheLecteurClient clearListeSlot()
  {
    this.listeCps.clear();
    return this;
  }

  /**
   * Returns what CpsInfo.setCertificat reports, or false when no entry matches.
   */
  public boolean setCertificat(final String description, final Map<String,X509Certificate> certificat)
  {
    final CpsInfo cps = this.listeCps.get(description.trim());
    if (cps instanceof CpsInfo)
    {
      return cps.setCertificat(certificat);
    }
    return false;
  }

  public Map<String,X509Certificate> getCertificat(final String description)
  {
    final CpsInfo cps = this.listeCps.get(description.trim());
    if (cps instanceof CpsInfo)
    {
      return cps.getCertificat();
    }
    return null;
  }

  public void setSlotActif(final String description, final boolean actif)
  {
    final CpsInfo cps = this.listeCps.get(description.trim());
    if (cps instanceof CpsInfo)
    {
      cps.setActif(actif);
    }
  }

  public CpsInfo getSlot(final String description)
  {
    return this.listeCps.get(description.trim());
  }

  public boolean isSlotActif(final String description)
  {
    final CpsInfo cps = this.listeCps.get(description.trim());
    if (cps instanceof CpsInfo)
    {
      return cps.isActif();
    }
    return false;
  }

  public void setUrlBase(final String urlBase)
  {
    this.urlBase = urlBase;
  }

  public String getUrlBase()
  {
    return this.urlBase;
  }
}
