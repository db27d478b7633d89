// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.util;

public class ByteUtils
{
	// Sixteen bytes a line: hex, then the printable characters
	public static String hexDump(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int line = 0; line < data.length; line += 16)
		{
			StringBuilder chars = new StringBuilder();
			
			for (int i = line; i < line + 16; i++)
			{
				if (i < data.length)
				{
					sb.append(String.format("%02X ", data[i]));
					chars.append(data[i] >= 32 && data[i] < 127 ? (char) data[i] : '.');
				}
				else
					sb.append("   ");
			}
			
			sb.append("  ").append(chars).append('\n');
		}
		
		return sb.toString();
	}
}
