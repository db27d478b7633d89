package sfs3.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.BBConnectionManager;
import sfs3.ws.tomcat.bluebox.BBConstants;
import sfs3.ws.tomcat.bluebox.BBUtil;

/**
 * Server-side state of one Blue Box client. The outgoing queue is guarded by its own monitor, and
 * the suspended request is guarded by this object's monitor.
 */
public class BBClient implements IBBClient
{
	// This is the server side session
	private final ISession session;
	
	// this is the client id
	private final String sessionId;
	
	/**
	 * Set to -1 once the queue limit is hit. After that both time setters ignore updates.
	 */
	private volatile long lastActivityTime;
	private volatile long lastRequestTime;
	private long creationTime;
	
	// Outgoing message queue
	private final LinkedList<byte[]> messageOutQueue;
	
	// Suspended request
	private volatile AsyncContext suspendedRequest;
	
	// Time at which a request was last suspended
	private volatile long lastSuspendedRequestTime = 0;
	
	private final String ipAddress;
	
	// Set once the message queue limit has been reached
	private volatile boolean queueSizeExceeded = false;
	
	private final Logger log;
	
	// Pointer to manager
	private final IBBConnectionManager connectionManager;
	
	private final BBUtil bbUtil;
	
	private volatile boolean pendingDisconnection;
	
	/**
	 * The message that arrives when 250 are already queued is dropped and flags the client for
	 * disconnection.
	 */
	private static final int MAX_QUEUE_SIZE = 250;
	
	private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();
	
	
	public BBClient(ISession session, String remoteAddress, ServletContext ctx)
	{
		log = LoggerFactory.getLogger(getClass());
		this.session = session;

		this.connectionManager = BBConnectionManager.getInstance();
		this.ipAddress = remoteAddress;
		
		lastRequestTime = lastActivityTime = creationTime = System.currentTimeMillis();
		
		sessionId = generateSessionId();
		messageOutQueue = new LinkedList<byte[]>();
		bbUtil = (BBUtil)ctx.getAttribute(BBConstants.BB_UTIL);
	}
	
	// ========================================================================
	// PUBLIC METHODS
	// ========================================================================
	
	/**
	 * Clear the message outgoing queue
	 */
	public void clearMessageQueue()
	{
		synchronized (messageOutQueue)
		{
			messageOutQueue.clear();
		}
	}
	
	/**
	 * Puts a new message in the final message queue.
	 * If the thread was suspended it gets released.
	 */
	public void enqueueMessage(byte[] message)
	{
		privateEnqueueMessage(message);
	}
	
	/**
	 * Once the limit is exceeded every later message is dropped silently. The suspended request is
	 * taken and cleared under the lock so only one thread resumes it. The flush runs outside both
	 * locks.
	 */
	private void privateEnqueueMessage(byte[] message)
	{
		// Push data
		synchronized (messageOutQueue)
		{
			// Client already flagged for exceeding the queue limit
			if (queueSizeExceeded)
				return;
			
			if (messageOutQueue.size() >= MAX_QUEUE_SIZE)
			{
				queueSizeExceeded = true;
				// This sentinel freezes setLastActivityTime and setLastRequestTime.
				lastActivityTime = -1;
				log.warn("Client BBox message queue limit was reached. Disconnecting: " + this.toString());
				return;					
			}

			messageOutQueue.addLast(message);
		}

		AsyncContext resumableRequest = null;
		
		// Release the hold if there's one
		synchronized (this)
		{
			if (suspendedRequest != null)
			{
				resumableRequest = suspendedRequest;
				suspendedRequest = null;
			}
		}
	
		// Write data and release
		if (resumableRequest != null)
		{
			try
			{
				// Drains the whole queue, not just this message, so nothing flushed here is sent
				// again.
				bbUtil.flushMessageQueue(session, getMessagesInQueue(true), resumableRequest.getResponse());
			}
			catch (IOException e)
			{
				log.warn("Failed flushing out message queue for " + this.toString(), e);
			}
			
			// Completed even when the flush failed, so the request is never left suspended.
			resumableRequest.complete();
		}
	}
	
	// ========================================================================
	// PUBLIC GETTERS
	// ========================================================================
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public long getLastActivityTime()
	{
		return lastActivityTime;
	}
	
	public long getLastRequestTime()
	{
		return lastRequestTime;
	}

	public int getMessageQueueSize()
	{
		return messageOutQueue.size();
	}

	public List<byte[]> getMessagesInQueue()
	{
		return getMessagesInQueue(false);
	}

	/**
	 * Returns a copy. With getAndRemove the copy and the clear happen under one lock, so no
	 * message added in between is lost.
	 */
	public List<byte[]> getMessagesInQueue(boolean getAndRemove)
	{
		List<byte[]> copyOfQueue = null;
		
		synchronized (messageOutQueue)
		{
			copyOfQueue = new ArrayList<byte[]>(messageOutQueue);
			
			if (getAndRemove)
				messageOutQueue.clear();
		}
		
		return copyOfQueue;
	}

	public ISession getSession()
	{
		return session;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public synchronized Object getSuspendedRequest()
	{
		return suspendedRequest;
	}
	
	// ========================================================================
	// SETTERS
	// ========================================================================


	public void setLastActivityTime(long value)
	{
		// lastActivityTime is set to -1 once the queue limit was reached;
		// it is not updated any more after that.
		if (lastActivityTime < 0)
			return;
		
		lastActivityTime = value;
	}
	
	public void setLastRequestTime(long value)
	{
		// lastActivityTime is set to -1 once the queue limit was reached;
		// the request time is not updated any more after that.
		if (lastActivityTime < 0)
			return;
		
		lastRequestTime = value;
	}
	
	public IPacketQueue getPacketQueue()
	{
		// Snapshot of the current size against the limit; it does not track later changes.
		return new BBPacketQueue(getMessageQueueSize(), MAX_QUEUE_SIZE);
	}
	
	public void setSession(ISession session)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Null clears the request but keeps the last suspension time.
	 */
	public synchronized void setSuspendedRequest(Object req)
	{
		suspendedRequest = (AsyncContext)req;
		
		if (req != null)
			lastSuspendedRequestTime = System.currentTimeMillis();
	}

	public boolean isPendingDisconnection()
	{
		return pendingDisconnection;
	}
	
	public void isPendingDisconnection(boolean value)
	{
		pendingDisconnection = value;
	}

	@Override
	public String toString()
	{
		return String.format("{BBClient - %s, %s}", session, sessionId);
	}
	
	/**
	 * 16 random bytes become 32 lowercase hex chars. The & 0xff keeps negative bytes at two
	 * digits, e.g. -1 gives "ff".
	 */
	private static String generateSessionId()
	{
		byte[] bytes = new byte[16];
		SESSION_ID_RANDOM.nextBytes(bytes);
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		
		return sb.toString();
	}
	
	private void fullDumpUserQueue(LinkedList<byte[]> queue)
	{
		log.info("Queue: " + queue.size());
		
		for (byte[] data : queue)
			log.info(ByteUtils.hexDump(data));
	}

}
