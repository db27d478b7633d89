// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.io.IOHandler;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.config.ServerSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's network engine: sessions, the socket reader's protocol handler, the connection
 * filter, the WebSocket service and the engine events.
 */
public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();
	
	private final EngineStatsCounters statsCounters = new EngineStatsCounters();
	private final DefaultSessionManager sessionManager = new DefaultSessionManager();
	private final IOHandler ioHandler = new IOHandler();
	private final WebSocketService webSocketService = new WebSocketService(ioHandler);
	private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
	private final SocketAcceptor socketAcceptor = new SocketAcceptor();
	private final SocketReader socketReader = new SocketReader();
	
	public static BitSwarmEngine getInstance()
	{
		return instance;
	}
	
	public EngineStatsCounters getStatsCounters()
	{
		return statsCounters;
	}
	
	public DefaultSessionManager getSessionManager()
	{
		return sessionManager;
	}
	
	public ServerSettings getConfiguration()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings();
	}
	
	public SocketAcceptor getSocketAcceptor()
	{
		return socketAcceptor;
	}
	
	public SocketReader getSocketReader()
	{
		return socketReader;
	}
	
	public Object getServiceByName(String name)
	{
		return "webSocketEngine".equals(name) ? webSocketService : null;
	}
	
	public void addEventListener(String eventName, IEventListener listener)
	{
		listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
	}
	
	public void dispatchEvent(IEvent event)
	{
		for (IEventListener listener : listeners.getOrDefault(event.getName(), List.of()))
			listener.handleEvent(event);
	}
	
	public class SocketAcceptor
	{
		// Refuses the addresses of the banned-addresses setting, lets every other one through
		public IConnectionFilter getConnectionFilter()
		{
			return address -> {
				if (getConfiguration().bannedAddresses.contains(address))
					throw new RefusedAddressException("Address is banned: " + address);
			};
		}
	}
	
	public class SocketReader
	{
		public IOHandler getIOHandler()
		{
			return ioHandler;
		}
	}
}
