/*
 * Range checks on a single char against plain ASCII digits and letters, used by Conversion to
 * choose the offset that turns a hex char into its value; accented or other non-ASCII letters fail
 * every test.
 */
package fr.welsarel.assertion.util;

public class TestCaractere
{
  	public static boolean IsNumerique(char car)
	{
		boolean ret = false;

		if('0' <= car && car <= '9')
			ret = true;
		
		return ret;
	}

  	public static boolean IsAlphabetiqueMajuscule(char car)
	{
		boolean ret = false;

		if('A' <= car && car <= 'Z')
			ret = true;
		
		return ret;
	}

  	public static boolean IsAlphabetiqueMinuscule(char car)
	{
		boolean ret = false;

		if('a' <= car && car <= 'z')
			ret = true;
		
		return ret;
	}
  	/**
  	 * Letters G–Z and g–z pass the alphabetic checks but fail the narrower range and fall through
  	 * to false.
  	 */
  	public static boolean IsHexadecimal(char car)
	{
  		if(IsNumerique(car))
  			return true;
  		if(IsAlphabetiqueMinuscule(car))
  			if(('a' <= car) && (car <= 'f'))
  				return true;
		if(IsAlphabetiqueMajuscule(car))
  			if(('A' <= car) && (car <= 'F'))
  				return true;
		
		return false;
	}
}
