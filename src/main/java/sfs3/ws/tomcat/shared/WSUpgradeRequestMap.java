package sfs3.ws.tomcat.shared;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Upgrade request data by "ip:port" of the client socket, kept until the WebSocket channel opened
 * on that socket takes it.
 */
public class WSUpgradeRequestMap
{
	private static final WSUpgradeRequestMap instance = new WSUpgradeRequestMap();
	
	/**
	 * Concurrent because upgrade requests add entries on request threads while channels take them
	 * on others.
	 */
	private final ConcurrentMap<String, ClientUpgradeParams> paramsByAddress = new ConcurrentHashMap<>();
	
	public static WSUpgradeRequestMap getInstance()
	{
		return instance;
	}
	
	public void addAddress(String ipAndPort, ClientUpgradeParams params)
	{
		// A second upgrade from the same ip:port replaces the first entry.
		paramsByAddress.put(ipAndPort, params);
	}
	
	public ClientUpgradeParams removeAddress(String ipAndPort)
	{
		// Null when nothing was stored; removal means each entry is taken at most once.
		return paramsByAddress.remove(ipAndPort);
	}
}
