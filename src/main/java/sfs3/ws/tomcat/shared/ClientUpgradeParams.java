package sfs3.ws.tomcat.shared;

import java.util.Map;

/**
 * What a WebSocket upgrade request carried: its Origin, the custom headers and, when a proxy
 * header gave another address, the client's ip (port -1: keep the socket's own).
 */
public class ClientUpgradeParams
{
	private final String origin;
	/**
	 * Null when no custom headers are configured; empty when none of them was sent.
	 */
	private final Map<String, String> headers;
	/**
	 * Null when no proxy header applied or it named the socket's own address.
	 */
	private final String ip;
	private final int port;
	
	public ClientUpgradeParams(String origin, Map<String, String> headers, String ip, int port)
	{
		this.origin = origin;
		this.headers = headers;
		this.ip = ip;
		this.port = port;
	}
	
	public String getOrigin()
	{
		return origin;
	}
	
	public Map<String, String> getHeaders()
	{
		return headers;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
}
