// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	private static final MD5 instance = new MD5();
	
	public static MD5 getInstance()
	{
		return instance;
	}
	
	// Lowercase hex of the MD5 digest
	public String getHash(String text)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
