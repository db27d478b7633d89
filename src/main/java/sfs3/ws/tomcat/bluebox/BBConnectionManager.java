package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton that tracks BlueBox HTTP clients by session id and evicts those that stop
 * polling. The map is the only index used by the servlet to resolve a session id, so a client
 * removed here gets err01 on its next request.
 */
public class BBConnectionManager implements IBBConnectionManager
{
	private static final IBBConnectionManager instance = new BBConnectionManager();
	
	/**
	 * Must stay above SUSPENDED_REQ_TIMEOUT (20s): a client parked in a suspended poll only
	 * refreshes its activity time when it re-polls, so a smaller value would evict healthy
	 * long-polling clients.
	 */
	private static final int MAX_PING_TIME = 26000; // 26 secs
	private static final int DISPOSER_TASK_INTERVAL = 5; // seconds
	
	private final Logger logger = LoggerFactory.getLogger(BBConnectionManager.class);
	
	private final ConcurrentMap<String, IBBClient> bbConnectionsById;
	private volatile boolean inited = false;
	private BitSwarmEngine bitSwarm;
	private EngineStatsCounters statsCounters;
	
	public static IBBConnectionManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Runs every DISPOSER_TASK_INTERVAL seconds, so a silent client is dropped between 26 and
	 * about 31 seconds after its last activity.
	 */
	private final class StaleClientDisposerTask implements Runnable
	{
		@Override
		public void run()
		{
			long now = System.currentTimeMillis();
			
			for (IBBClient client : bbConnectionsById.values())
			{
				try
				{
					// Example: last activity at 1,000 ms and now at 27,001 ms gives 27,000 <
					// 27,001, so the client is evicted.
					if (client.getLastActivityTime() + MAX_PING_TIME < now)
					{
						// Removed from the map before terminating the session, so a concurrent
						// request no longer finds this client while the session is torn down.
						bbConnectionsById.remove(client.getSessionId());
						((DefaultSessionManager)bitSwarm.getSessionManager()).terminateSession(client.getSession());
						
						if (logger.isDebugEnabled())
							logger.debug("Disconnect idle BlueBox client: " + client + ", no ping received in " + (MAX_PING_TIME/1000) + " seconds");
					}
				}
				catch (Exception e)
				{
					logger.warn("Error while removing BlueBox client: " + client + ", " + e);
				}
			}
		}
	}
	
	
	// Removes BlueBox clients whose session was lost
	private final class SessionLostListener implements IEventListener
	{
		@Override
		public void handleEvent(IEvent event)
		{
			// Assumes every sessionLost event carries a "session" parameter; a null session would
			// throw here.
			ISession session = (ISession) event.getParameter("session");
			IBBClient bbClient = (IBBClient) session.getSystemProperty("bbClient");
			
			if (bbClient != null)
				bbConnectionsById.remove(bbClient.getSessionId());
		}
	}
    
    private BBConnectionManager()
	{
		bbConnectionsById = new ConcurrentHashMap<String, IBBClient>();
	}
	
    @Override
	public void init()
	{
		// Guarded so repeated filter inits do not register a second listener or schedule a second
		// disposer task; the check is not atomic, so concurrent calls could still both pass.
		if (!inited)
		{
			bitSwarm = BitSwarmEngine.getInstance();
			bitSwarm.addEventListener("sessionLost", new SessionLostListener());
			statsCounters = bitSwarm.getStatsCounters();
			
            // Initial delay 0, so the first sweep runs immediately.
            SmartFoxServer.getInstance().getTaskScheduler().scheduleAtFixedRate(new StaleClientDisposerTask(), 0, DISPOSER_TASK_INTERVAL, TimeUnit.SECONDS);
            inited = true;
		}
	}
    
    @Override
	public void addClient(String sessionId, IBBClient client)
	{
		// putIfAbsent makes registration atomic; a duplicate id throws instead of silently
		// replacing a live client.
		IBBClient shouldBeNull = bbConnectionsById.putIfAbsent(sessionId, client);
		
		if (shouldBeNull != null)
			throw new IllegalStateException(String.format("A session already exists with this id: %s, Old session: %s", sessionId, shouldBeNull));
		
	}

    @Override
	public List<IBBClient> getAllClients() {
		// Copy, so callers can iterate while clients are added or evicted.
		return new ArrayList<IBBClient>(bbConnectionsById.values());
	}

    @Override
	public int getClientCount() {
		return bbConnectionsById.size();
	}
	
    @Override
	public IBBClient getClient(String sessionId) {
		return bbConnectionsById.get(sessionId);
	}
	
	public EngineStatsCounters getStatsCounters()
	{
		return statsCounters;
	}
	
	public void handleClientDisconnection(IBBClient client)
	{
		
	}

    @Override
	public void removeClient(String sessionId) {
		bbConnectionsById.remove(sessionId);
	}
	
	public void removeClients(List<String> clients) {
		for (String sessionId : clients)
		{
			IBBClient client = bbConnectionsById.remove(sessionId);
			
			if (client != null)
			{
				logger.info("BBox session closed: " + client);
			}
			else
			{
				logger.warn("BBox session not found on close: " + sessionId);
			}
		}
	}
	
	

}
