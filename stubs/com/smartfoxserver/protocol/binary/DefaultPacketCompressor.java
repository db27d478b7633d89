// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.protocol.binary;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DefaultPacketCompressor
{
	// Inflates zlib data
	public byte[] uncompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[1024];
		
		try
		{
			while (!inflater.finished())
			{
				int count = inflater.inflate(buffer);
				
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Truncated zlib data");
				
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			inflater.end();
		}
		
		return out.toByteArray();
	}
}
