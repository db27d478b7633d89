// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public interface IPacket
{
	public byte[] getData();
	public void setData(byte[] data);
	public ISession getSender();
	public void setSender(ISession sender);
	public void setOriginalSize(int size);
	public void setTransportType(TransportType type);
	public void setEncrypted(boolean value);
	public void setRaw(boolean value);
}
