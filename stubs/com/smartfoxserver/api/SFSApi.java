// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.api;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.entities.User;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFSApi
{
	private final Logger log = LoggerFactory.getLogger(SFSApi.class);
	
	/**
	 * Logs the kick, and after delaySeconds logs the user out; then a WebSocket session is
	 * terminated, and a BlueBox client is marked for disconnection, so its next request removes it.
	 */
	public void kickUser(User user, User kicker, String message, int delaySeconds)
	{
		log.info(String.format("Kicked: %s, by: %s, reason: %s", user, kicker, message));
		SmartFoxServer.getInstance().getTaskScheduler().schedule(() -> {
			ISession session = user.getSession();
			SmartFoxServer.getInstance().getUserManager().removeUser(user);
			IBBClient bbClient = (IBBClient) session.getSystemProperty("bbClient");
			
			if (bbClient != null)
				bbClient.isPendingDisconnection(true);
			else
				BitSwarmEngine.getInstance().getSessionManager().terminateSession(session);
		}, delaySeconds, TimeUnit.SECONDS);
	}
}
