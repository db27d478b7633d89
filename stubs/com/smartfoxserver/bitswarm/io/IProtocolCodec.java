// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.IPacket;

public interface IProtocolCodec
{
	public void onPacketRead(IPacket packet);
}
