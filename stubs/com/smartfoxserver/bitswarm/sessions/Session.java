// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.protocol.binary.CryptoKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A BlueBox session (no channel; its address is its client's) or a WebSocket session, which keeps
 * its channel.
 */
public class Session implements ISession
{
	private static final AtomicInteger idGenerator = new AtomicInteger();
	
	private final int id = idGenerator.incrementAndGet();
	private final String address;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<>();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong writtenBytes = new AtomicLong();
	private volatile IWebSocketChannel channel;
	private volatile String hashId;
	private volatile CryptoKey cryptoKey;
	private volatile boolean connected = true;
	private volatile boolean frozen;
	
	public Session(IWebSocketChannel channel, String address)
	{
		this.channel = channel;
		this.address = address;
	}
	
	public IWebSocketChannel getChannel()
	{
		return channel;
	}
	
	public void setChannel(IWebSocketChannel channel)
	{
		this.channel = channel;
	}
	
	public String getHashId()
	{
		return hashId;
	}
	
	public void setHashId(String hashId)
	{
		this.hashId = hashId;
	}
	
	public String getAddress()
	{
		IBBClient bbClient = (IBBClient) getSystemProperty("bbClient");
		return bbClient != null ? bbClient.getIpAddress() : address;
	}
	
	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}
	
	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}
	
	public void addReadBytes(long amount)
	{
		readBytes.addAndGet(amount);
	}
	
	public void addWrittenBytes(long amount)
	{
		writtenBytes.addAndGet(amount);
	}
	
	public void setCryptoKey(CryptoKey key)
	{
		cryptoKey = key;
	}
	
	public boolean isEncrypted()
	{
		return cryptoKey != null;
	}
	
	public int getReconnectionSeconds()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().userReconnectionSeconds;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void setConnected(boolean value)
	{
		connected = value;
	}
	
	public boolean isFrozen()
	{
		return frozen;
	}
	
	public void setFrozen(boolean value)
	{
		frozen = value;
	}
	
	@Override
	public String toString()
	{
		return String.format("{Session: %s, %s}", id, getAddress());
	}
}
