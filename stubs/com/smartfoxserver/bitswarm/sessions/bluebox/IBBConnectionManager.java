// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

public interface IBBConnectionManager
{
	public void init();
	public void addClient(String sessionId, IBBClient client);
	public List<IBBClient> getAllClients();
	public int getClientCount();
	public IBBClient getClient(String sessionId);
	public void removeClient(String sessionId);
}
