// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public class Packet implements IPacket
{
	private byte[] data;
	private ISession sender;
	private int originalSize;
	private TransportType transportType;
	private boolean encrypted;
	private boolean raw;
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	public ISession getSender()
	{
		return sender;
	}
	
	public void setSender(ISession sender)
	{
		this.sender = sender;
	}
	
	public void setOriginalSize(int size)
	{
		originalSize = size;
	}
	
	public void setTransportType(TransportType type)
	{
		transportType = type;
	}
	
	public void setEncrypted(boolean value)
	{
		encrypted = value;
	}
	
	public void setRaw(boolean value)
	{
		raw = value;
	}
}
