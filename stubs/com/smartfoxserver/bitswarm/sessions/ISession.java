// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.protocol.binary.CryptoKey;

public interface ISession
{
	public String getHashId();
	public void setHashId(String hashId);
	public String getAddress();
	public Object getSystemProperty(String key);
	public void setSystemProperty(String key, Object value);
	public void addReadBytes(long amount);
	public void addWrittenBytes(long amount);
	public void setCryptoKey(CryptoKey key);
	public boolean isEncrypted();
	public int getReconnectionSeconds();
	public boolean isConnected();
	public void setConnected(boolean value);
	public boolean isFrozen();
	public void setFrozen(boolean value);
}
