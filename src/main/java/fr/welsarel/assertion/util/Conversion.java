/*
 * Static helpers that convert between bytes held in ByteArray buffers, hexadecimal text and
 * integers, plus UTF-8 encoding and decoding. Multi-byte numbers are big-endian, byte 0 being most
 * significant. Hex parsing asks TestCaractere whether a char is a digit, uppercase or lowercase
 * letter to choose the offset that turns it into a nibble.
 */
package fr.welsarel.assertion.util;

import fr.welsarel.mica.jnamica.output.ByteArray;

import java.nio.charset.Charset;

public class Conversion
{
	/**
	 * Resolved once, so the UTF-8 helpers never depend on the platform default charset.
	 */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
	/**
	 * Each of the first iLg bytes becomes two uppercase hex digits, so {0x0A, 0xFF} with iLg 2
	 * gives "0AFF"; iLg must not exceed the buffer size.
	 */
	public static String BufToAscii(ByteArray byteArray, int iLg)
	{
		String sAscii = new String ("");

		for (int i = 0; i < iLg; i++)
		{
		String sTemp=ByteToAscii(byteArray.getByte(i));
		sAscii=sAscii + sTemp;
		}
		return sAscii;
	}

	public static String ByteToAscii(byte b)
	{
		// Masking makes the byte unsigned, so -1 becomes 255 and then "FF".
		int value = b & 0xFF;
			
		// Pads single-digit values, so 0x05 gives "05" rather than "5".
		if(value < 0x10)
		{
			return "0" + Integer.toHexString(value).toUpperCase();
		}
		else
		{
			return Integer.toHexString(value).toUpperCase();
		}
	}
	/**
	 * Example: 0x1234 gives "1234".
	 */
	public static String ShortToBufAscii(short snb)
	{
		ByteArray byteArray = ShortToBufHexa(snb);
		return BufToAscii(byteArray,2);
	}

	public static ByteArray ShortToBufHexa(short snb)
	{
		ByteArray sBuf = new ByteArray(2);
		// High byte first; for (short)0xFFFE, s0 is 0xFF and s1 is 0xFE.
		byte s0 = (byte) (snb >> 8);
		byte s1 = (byte) (snb & 0xFF);
		
	    sBuf.setByte(0,s0);
	    sBuf.setByte(1,s1);
		
		return sBuf;
	}
	
	/**
	 * Big-endian: byte 0 is the high byte, e.g. {0x12, 0x34} gives 0x1234.
	 * Values above 0x7FFF wrap negative.
	 */
	public static short BufHexaToShort(ByteArray baBytes)
	{
		short nb = 0;
		short lsb = baBytes.getByte(1);
		short msb = baBytes.getByte(0);
        
		// getByte widens signed, so adding 256 brings each byte back into 0..255 before combining.
		if(lsb<0)
			lsb = (short) (256 +lsb);
		if(msb<0)
			msb = (short) (256 +msb);	

		nb = (short) ((lsb+(msb*256)));
	    return nb;
		}

	/**
	 * Reads bytes 0..3 as an unsigned big-endian value, so {0xFF, 0, 0, 1} gives 4278190081 and
	 * never a negative result.
	 */
	public static long BufHexaToLong(ByteArray baBytes)
	{
		long nb = 0;
		long oct1 = baBytes.getByte(3);
		long oct2 = baBytes.getByte(2);
		long oct3 = baBytes.getByte(1);
		long oct4 = baBytes.getByte(0);
        
		if(oct1<0)
			oct1 =  256 +oct1 ;
		if(oct2<0)
			oct2 =  256 +oct2 ;	
		if(oct3<0)
			oct3 =  256 +oct3 ;
		if(oct4<0)
			oct4 =  256 +oct4 ;   

		nb = (oct1+(oct2*0x100)+(oct3*0x10000)+(oct4*0x1000000));
	    return nb;
		}
	/**
	 * Keeps only the low 32 bits, big-endian, so 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
	 */
	public static ByteArray LongToBufHexa(Long lValue)
	{
		ByteArray sBuf = new  ByteArray(4);
		
		sBuf.setByte(3,(byte)(lValue&0xFF));
		sBuf.setByte(2,(byte)(lValue>>8));
		sBuf.setByte(1,(byte)(lValue>>16));
		sBuf.setByte(0,(byte)(lValue>>24));
		
		return sBuf;
	}

	public static ByteArray StringToHexa(String sValue)
	{
		byte lsb = 0;
		short msb = 0;
		byte bSoustraitM=0;
		byte bSoustraitL=0;
		byte total = 0;
    int i=0;
    int j=0;
		
		int iLongueur = sValue.length();
		// An odd-length input gets a leading zero, so "ABC" becomes "0ABC" and yields {0x0A,
		// 0xBC}.
		if(IsPair(iLongueur)==false)
		{	
			sValue="0"+sValue;
			iLongueur=iLongueur+1;
		}	
		ByteArray sBuf = new  ByteArray(iLongueur/2);
	    	
		while(i < iLongueur)
		{
			if(TestCaractere.IsNumerique(sValue.charAt(i)))
			{
				bSoustraitM=0x30;
			}
			else if(TestCaractere.IsAlphabetiqueMajuscule(sValue.charAt(i)))
			{
				bSoustraitM=0x37;
			}
			else if(TestCaractere.IsAlphabetiqueMinuscule(sValue.charAt(i)))
			{
				bSoustraitM=0x57;
			}
			// The offsets map '0' to 0 (0x30), 'A' to 10 (0x37) and 'a' to 10 (0x57).
			msb = (byte)(sValue.charAt(i)-bSoustraitM);

			if(TestCaractere.IsNumerique(sValue.charAt(i+1)))
			{
				bSoustraitL=0x30;
			}
			else if(TestCaractere.IsAlphabetiqueMajuscule(sValue.charAt(i+1)))
			{
				bSoustraitL=0x37;
			}
			else if(TestCaractere.IsAlphabetiqueMinuscule(sValue.charAt(i+1)))
			{
				bSoustraitL=0x57;
			}
			lsb = (byte)(sValue.charAt(i+1)-bSoustraitL);
				
			// For "BC": 11 shifted left four is 176, plus 12 gives 188, stored as byte 0xBC.
			total = (byte)((msb<<4) + lsb);
			sBuf.setByte(j, total);
			i=i+2;
			j=j+1;
		}
		return sBuf;
	}
	
	private static boolean IsPair(int nombre)
	{
		if (nombre%2 == 0)
			return true;
		return false;
	}

	/**
	 * Zero bytes are skipped, not treated as terminators; unlike the three-argument overload,
	 * bytes are cast to char directly without adding 0x100.
	 */
	public static String BufToString(ByteArray byteArray, int lg)
	{

	String sValue = "";
	byte byteValue;
	char car;	

		for (int i=0; i< lg; i++)
		{
			byteValue = byteArray.getByte(i);
			if (byteValue != 0 )
			{
				car = (char)byteValue;
				sValue = sValue + car;	
			}
		}
	
		return sValue;
	}


	public static String BufToString(ByteArray baData, int iDebut, int iLongueur)
	{
	String sValue = "";
	char car;
		for (int i=iDebut;i<(iDebut+iLongueur);i++)
		{

		if(baData.getByte(i) != 0)
			{
			// Adding 0x100 and truncating to char maps a negative byte to 0x80..0xFF, so byte 0xE9
			// becomes char U+00E9.
			if(baData.getByte(i) < 0)
				car = (char)( 0x100 + (char)baData.getByte(i));
			else
				car = (char)baData.getByte(i);
			sValue =sValue + car;
			}
		}
		return sValue;
	}

  	/**
  	 * Walks the string from its last char, multiplying each nibble by 16 raised to its position,
  	 * so "1A" gives 10 + 1*16 = 26.
  	 */
  	public static short AsciiHexaToShort(String stringValue)
  	{
	 	short sValue = 0;
	 	byte quar = 0;
	 	int nbCar = stringValue.length();
	 	int cpt1 = nbCar-1;
	 	int cpt3;
	 	int cpt2 = 0;
	 	int fact;

	 	while(cpt1 >= 0)
	 	{
			if(TestCaractere.IsNumerique(stringValue.charAt(cpt1)))		quar = (byte)(stringValue.charAt(cpt1)-0x30);
			if(TestCaractere.IsAlphabetiqueMajuscule(stringValue.charAt(cpt1)))	quar = (byte)(stringValue.charAt(cpt1)-0x37);
			if(TestCaractere.IsAlphabetiqueMinuscule(stringValue.charAt(cpt1)))	quar = (byte)(stringValue.charAt(cpt1)-0x57);

			fact = 1;
			for(cpt3 = 0 ; cpt3 < cpt2 ; cpt3++)
				fact *= 16;

			sValue += (quar*fact);
			cpt1--;
			cpt2++;
	 	}
	 	
	 	return sValue;
  	}
  	public static String getHexString(byte[] b) throws Exception {
    	String result = "";
    	for (int i=0; i < b.length; i++) {
    		result +=
    		Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
    	}
    	return result;
  	}
  	
  	public static String decodeUTF8(byte[] bytes)
  	{
	  return new String(bytes, UTF8_CHARSET);
	   }

  	public static byte[] encodeUTF8(String string)
  	{
	  return string.getBytes(UTF8_CHARSET);
	  }
  	
}
