// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.util;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class IPUtil
{
	public static String getIP(SocketAddress address)
	{
		return ((InetSocketAddress) address).getAddress().getHostAddress();
	}
	
	public static int getPort(SocketAddress address)
	{
		return ((InetSocketAddress) address).getPort();
	}
}
