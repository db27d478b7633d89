// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.entities.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Its binary form: the entry count (short), then each entry's key (UTF), a type byte and the value:
 * a byte array as its length (int) and bytes, a short string as UTF.
 */
public class SFSObject
{
	public static final byte TYPE_BYTE_ARRAY = 1;
	public static final byte TYPE_SHORT_STRING = 2;
	
	private final Map<String, Object> entries = new LinkedHashMap<>();
	
	public void putByteArray(String key, byte[] value)
	{
		entries.put(key, value);
	}
	
	public void putShortString(String key, String value)
	{
		entries.put(key, value);
	}
	
	public byte[] toBinary()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(entries.size());
			
			for (Map.Entry<String, Object> entry : entries.entrySet())
			{
				out.writeUTF(entry.getKey());
				
				if (entry.getValue() instanceof byte[])
				{
					byte[] value = (byte[]) entry.getValue();
					out.writeByte(TYPE_BYTE_ARRAY);
					out.writeInt(value.length);
					out.write(value);
				}
				else
				{
					out.writeByte(TYPE_SHORT_STRING);
					out.writeUTF((String) entry.getValue());
				}
			}
			
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
