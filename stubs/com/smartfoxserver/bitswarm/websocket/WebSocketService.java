// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class WebSocketService
{
	private final IProtocolCodec protocolCodec;
	private final ReconnectionManager reconnectionManager = new ReconnectionManager();
	
	public WebSocketService(IProtocolCodec protocolCodec)
	{
		this.protocolCodec = protocolCodec;
	}
	
	public IProtocolCodec getProtocolCodec()
	{
		return protocolCodec;
	}
	
	public ReconnectionManager getReconnectionManager()
	{
		return reconnectionManager;
	}
	
	public static class ReconnectionManager
	{
		/**
		 * Freezes the session; unless it is resumed within the reconnection seconds, it is then
		 * terminated.
		 */
		public void onSessionLost(ISession session) throws IOException
		{
			if (!session.isConnected())
				return;
			
			session.setFrozen(true);
			SmartFoxServer.getInstance().getTaskScheduler().schedule(() -> {
				if (session.isFrozen())
					BitSwarmEngine.getInstance().getSessionManager().terminateSession(session);
			}, session.getReconnectionSeconds(), TimeUnit.SECONDS);
		}
	}
}
