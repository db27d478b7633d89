// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions;

public interface IPacketQueue
{
}
