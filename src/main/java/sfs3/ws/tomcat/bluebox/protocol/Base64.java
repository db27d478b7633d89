package sfs3.ws.tomcat.bluebox.protocol;

public class Base64
{
	/**
	 * The basic decoder throws IllegalArgumentException on any character outside the alphabet,
	 * including the line breaks that MIME output carries.
	 */
	public static byte[] decode(String data)
	{
		return java.util.Base64.getDecoder().decode(data);
	}
	
	/**
	 * With lineSep the output is broken into MIME lines of 76 characters.
	 */
	public static String encodeToString(byte[] data, boolean lineSep)
	{
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
	}
}
