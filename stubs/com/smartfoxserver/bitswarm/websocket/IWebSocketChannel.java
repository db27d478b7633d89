// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

public interface IWebSocketChannel
{
	public void write(byte[] message);
	public void write(String message);
	public void close();
	public Object getWSSession();
	public void handleReconnection(ISession session, List<byte[]> queuedMessages);
	public List<byte[]> getQueuedMessages();
}
