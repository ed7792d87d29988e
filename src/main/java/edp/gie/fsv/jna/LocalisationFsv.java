/*
 * Mutable holder for three location strings: a reference base, an install path and an all-users
 * profile path. Each starts empty rather than null.
 */
package edp.gie.fsv.jna;

public class LocalisationFsv
{
	private String baseReference="";
	private String cheminInstall="";
	private String allUserProfile="";

	public void setBaseReference(String baseReference) 
	{
		this.baseReference = baseReference;
	}
	public String getBaseReference() 
	{
		return baseReference;
	}
	public void setCheminInstall(String cheminInstall) 
	{
		this.cheminInstall = cheminInstall;
	}
	public String getCheminInstall() 
	{
		return cheminInstall;
	}
	public String getAllUserProfile() 
	{
		return allUserProfile;
	}
	public void setAllUserProfile(String allUserProfile) 
	{
		this.allUserProfile = allUserProfile;
	}
}
