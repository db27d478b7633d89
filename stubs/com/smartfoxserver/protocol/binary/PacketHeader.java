// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.protocol.binary;

public class PacketHeader
{
	private final boolean compressed;
	private final boolean bigSized;
	private final boolean raw;
	
	public PacketHeader(boolean compressed, boolean bigSized, boolean raw)
	{
		this.compressed = compressed;
		this.bigSized = bigSized;
		this.raw = raw;
	}
	
	public boolean isCompressed()
	{
		return compressed;
	}
	
	public boolean isBigSized()
	{
		return bigSized;
	}
	
	public boolean isRaw()
	{
		return raw;
	}
}
