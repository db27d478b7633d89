// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.managers.IUserManager;
import com.smartfoxserver.protocol.binary.ProtocolUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The host's protocol: the first packet of a session with no user logs it in as a guest and is
 * answered with the session's token; every later packet is echoed. On WebSocket, a first packet
 * holding the token of a frozen session resumes that session on the new channel.
 */
public class IOHandler implements IProtocolCodec
{
	// BlueBox data
	public void onTCPRead(ISession session, ByteBuffer data)
	{
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		onData(session, bytes);
	}
	
	// WebSocket packets
	public void onPacketRead(IPacket packet)
	{
		ISession session = packet.getSender();
		
		if (SmartFoxServer.getInstance().getUserManager().getUserBySession(session) == null)
		{
			ISession frozen = BitSwarmEngine.getInstance().getSessionManager().getSessionByHash(new String(packet.getData(), StandardCharsets.UTF_8));
			
			if (frozen != null && frozen.isFrozen())
			{
				resume((Session) frozen, (Session) session);
				return;
			}
		}
		
		onData(session, packet.getData());
	}
	
	private void resume(Session oldSession, Session newSession)
	{
		IWebSocketChannel oldChannel = oldSession.getChannel();
		IWebSocketChannel newChannel = newSession.getChannel();
		BitSwarmEngine.getInstance().getSessionManager().removeSession(newSession);
		
		newChannel.handleReconnection(oldSession, oldChannel.getQueuedMessages());
		oldSession.setChannel(newChannel);
		oldSession.setFrozen(false);
	}
	
	private void onData(ISession session, byte[] data)
	{
		IUserManager userManager = SmartFoxServer.getInstance().getUserManager();
		
		if (userManager.getUserBySession(session) == null)
		{
			userManager.addUser(new User(userManager.nextGuestName(), session, false));
			write(session, session.getHashId().getBytes(StandardCharsets.UTF_8));
		}
		else
			write(session, data);
	}
	
	private void write(ISession session, byte[] data)
	{
		boolean isBig = data.length > 0xffff;
		ByteBuffer packet = ByteBuffer.allocate(1 + (isBig ? 4 : 2) + data.length);
		packet.put(isBig ? ProtocolUtils.BIG_SIZED_FLAG : 0);
		
		if (isBig)
			packet.putInt(data.length);
		else
			packet.putShort((short) data.length);
		
		packet.put(data);
		IBBClient bbClient = (IBBClient) session.getSystemProperty("bbClient");
		
		if (bbClient != null)
			bbClient.enqueueMessage(packet.array());
		else
			((Session) session).getChannel().write(packet.array());
	}
}
