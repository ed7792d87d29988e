/*
 * Mutable result of a native call: an encoded string, a short API status code and a reboot flag;
 * the status setter returns this for chaining.
 */
package edp.gie.fsv.jna;

public class RetourFsvJnaSv
{
	private String strEncode="";
	private boolean rebootApi=false;
	
	public void setStrEncode(String strEncode)
	{
		this.strEncode = strEncode;
	}
	public String getStrEncode()
	{
		return strEncode;
	}
	private short apiCode = 0;
	public RetourFsvJnaSv setApiCodeRetour(short bRet)
	{
		apiCode = bRet;
		return this;
	}
	public short getCodeApiRetour()
	{
		return apiCode;
	}
	public boolean isRebootApi() 
	{
		return rebootApi;
	}
	public void setRebootApi(boolean rebootApi) 
	{
		this.rebootApi = rebootApi;
	}
}
