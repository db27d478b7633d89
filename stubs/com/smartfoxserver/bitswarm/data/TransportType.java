// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.data;

public enum TransportType
{
	TCP;
}
