// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

public interface IBBClient
{
	public ISession getSession();
	public String getSessionId();
	public String getIpAddress();
	public long getLastActivityTime();
	public void setLastActivityTime(long value);
	public void setLastRequestTime(long value);
	public int getMessageQueueSize();
	public List<byte[]> getMessagesInQueue(boolean getAndRemove);
	public void enqueueMessage(byte[] message);
	public Object getSuspendedRequest();
	public void setSuspendedRequest(Object request);
	public boolean isPendingDisconnection();
	public void isPendingDisconnection(boolean value);
}
