// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

public interface ISessionManager
{
	public ISession createBlueBoxSession();
	public ISession createWebSocketSession(IWebSocketChannel channel, String address);
	public void addSession(ISession session);
	public ISession getSessionByHash(String hashId);
	public void onSocketDisconnected(ISession session);
}
