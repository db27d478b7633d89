// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.events.Event;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.util.CryptoUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSessionManager implements ISessionManager
{
	private final Logger log = LoggerFactory.getLogger(DefaultSessionManager.class);
	private final Set<ISession> sessions = ConcurrentHashMap.newKeySet();
	
	public ISession createBlueBoxSession()
	{
		return createSession(null, null);
	}
	
	public ISession createWebSocketSession(IWebSocketChannel channel, String address)
	{
		return createSession(channel, address);
	}
	
	private ISession createSession(IWebSocketChannel channel, String address)
	{
		Session session = new Session(channel, address);
		session.setHashId(CryptoUtils.getUniqueSessionToken(session));
		
		return session;
	}
	
	public void addSession(ISession session)
	{
		sessions.add(session);
		log.info("Session added: " + session);
	}
	
	public ISession getSessionByHash(String hashId)
	{
		for (ISession session : sessions)
		{
			if (session.getHashId().equals(hashId))
				return session;
		}
		
		return null;
	}
	
	// Drops a session without any event: the one a resumed session replaces
	public void removeSession(ISession session)
	{
		sessions.remove(session);
	}
	
	public void onSocketDisconnected(ISession session)
	{
		terminateSession(session);
	}
	
	/**
	 * Removes the session, logs its user out, dispatches sessionLost and closes a WebSocket
	 * session's channel.
	 */
	public void terminateSession(ISession session)
	{
		if (!sessions.remove(session))
			return;
		
		session.setConnected(false);
		SmartFoxServer.getInstance().getUserManager().removeUser(SmartFoxServer.getInstance().getUserManager().getUserBySession(session));
		log.info("Session removed: " + session);
		
		Event event = new Event("sessionLost");
		event.setParameter("session", session);
		BitSwarmEngine.getInstance().dispatchEvent(event);
		
		IWebSocketChannel channel = ((Session) session).getChannel();
		
		if (channel != null)
			channel.close();
	}
}
