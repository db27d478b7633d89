package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.io.IOHandler;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.managers.IUserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;
import sfs3.ws.tomcat.bluebox.protocol.BBMessageCodec;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;

/**
 * Async support is required because POLL requests with nothing queued are suspended and completed
 * later.
 */
@WebServlet(urlPatterns = {"/BlueBox.do"}, asyncSupported=true)
public class BlueBox extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final IMessageCodec codec = new BBMessageCodec();
	
	/**
	 * When this system property is "true" (any case), GET answers the sessions page.
	 */
	private static final String DEBUG_MODE_PROPERTY = "sfs3.bluebox.debug";
	
	private final Logger logger = LoggerFactory.getLogger(BlueBox.class);
	private BBUtil bbUtil;
	
	private final IOHandler ioHandler;
	private EngineStatsCounters engineStatsCounters;
	
	public BlueBox()
	{
		ioHandler = BitSwarmEngine.getInstance().getSocketReader().getIOHandler();
	}

	@Override
	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);

		if (logger.isDebugEnabled())
			logger.debug("BlueBox servlet inited");
		
		engineStatsCounters = BitSwarmEngine.getInstance().getStatsCounters();
		bbUtil = (BBUtil) cfg.getServletContext().getAttribute(BBConstants.BB_UTIL);
		
		String debugMode = System.getProperty(DEBUG_MODE_PROPERTY);
		
		if (debugMode != null && debugMode.equalsIgnoreCase("true"))
			BBConstants.DEBUG_MODE = true;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// The sessions page is served only in debug mode
		if (BBConstants.DEBUG_MODE)
			res.getWriter().print(getClientDebugData());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) 
	{
		try
		{
			res.setContentType("text/html");
			req.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
	
			PrintWriter out = res.getWriter();
			// Set by BBSessionFilter; this servlet assumes every POST has passed through that
			// filter.
			IBBMessage msg = (IBBMessage) req.getAttribute(BBConstants.REQUEST_MESSAGE);
			String sessId = msg.getSessionId();
			IBBClient client = BBConnectionManager.getInstance().getClient(sessId);
			
			// SessionId not found!
			if (client == null)
			{
				logger.warn("Invalid request, session expired. Message: " + msg);
				// An unknown or evicted session gets err01, telling the client to connect again.
				IBBMessage outMessage = new BBMessage(null, BBConstants.ERR_INVALID_SESSION, null);
				String rawDataOut = codec.encode(outMessage);
				
				// Update binary packets count
				engineStatsCounters.incWrittenBbBytes(rawDataOut.length());
				engineStatsCounters.incWrittenBbPackets();
	
				out.print(rawDataOut);
				out.flush();
				return;
			}
		
			// Do not process if the client is already disconnected 
			synchronized (client)
			{
				
				// A client marked for disconnection is removed on its next request and gets no
				// response.
				if ( client.isPendingDisconnection() )
				{
					disconnectClient(client);
					return;
				}
				
				ISession session = client.getSession();
				
				// We have a valid session...
		        if (session != null && msg.getMessage() != null)
		            session.addReadBytes(msg.getMessage().length);
				
				// Get the command to perform
				String cmd = msg.getCommand();
				
				// Is this a POLL request?
				if (cmd.equals(BBConstants.CMD_POLL))
				{
					if (logger.isDebugEnabled())
						logger.debug("POLL Req - Session: " + sessId + ", " + req);
					
					handlePollingRequest(client, req, res);
				}
				// Is a disconnection request?
				else if (cmd.equals(BBConstants.CMD_DISCONNECT))
				{
					disconnectClient(client);
				}
				// Not a POLL or Disconnection
				else
				{
					// Only data messages update the last request time; POLL updates just the
					// activity time.
					long now = System.currentTimeMillis();
					
					// Update time of last request and activity time
					client.setLastRequestTime(now);
					client.setLastActivityTime(now);
					
					// Hands the raw payload to the engine as if read from a TCP socket.
					ioHandler.onTCPRead(client.getSession(), ByteBuffer.wrap(msg.getMessage()));
				}
			}
		}
		catch (Throwable ex)
		{
			logger.warn(ex.toString(), ex);
		}
	}
	
	private void disconnectClient(IBBClient client)
	{
		String sessId = client.getSessionId();
        
        if (logger.isDebugEnabled())
            logger.debug ("Disconnected Session: " + sessId);

		BBConnectionManager.getInstance().removeClient(sessId);
	}
	
	// Answers at once if messages are queued; otherwise parks the request until data arrives or
	// SUSPENDED_REQ_TIMEOUT expires.
	private void handlePollingRequest(IBBClient client, HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Update time of last activity
		client.setLastActivityTime(System.currentTimeMillis());
		
		// No data available for this client, suspend
		if (client.getMessageQueueSize() == 0)
		{
			// Suspend the request until data arrives or the timeout expires
			final AsyncContext asyncCtx = req.startAsync(req, res);
			
			asyncCtx.addListener(new AsyncListener()
			{
				@Override
				public void onTimeout(AsyncEvent evt) throws IOException
				{
					if (logger.isDebugEnabled())
						logger.debug("Suspended Req timeout: " + evt.getAsyncContext() + " - " + client);
					
					// On timeout, takes the suspended request back under the client's lock, as a
					// write does, then replies with an empty POLL so the client polls again. A
					// request that a write has already taken is left to that write.
					synchronized (client)
					{
						if (client.getSuspendedRequest() != asyncCtx)
							return;
						
						client.setSuspendedRequest(null);
					}
					
					bbUtil.flushMessageQueue(client.getSession(), new ArrayList<byte[]>(), asyncCtx.getResponse());
					evt.getAsyncContext().complete();
				}
				
				@Override
				public void onStartAsync(AsyncEvent evt) throws IOException
				{
					if (logger.isDebugEnabled())
						logger.debug("Poll Req Suspended: " + evt.getAsyncContext() + " - " + client);
				}
				
				@Override
				public void onError(AsyncEvent evt) throws IOException
				{
					logger.warn("Polling request handler error", evt.getThrowable());
					
					// A failed request is no longer stored, so later messages wait for the next poll
					synchronized (client)
					{
						if (client.getSuspendedRequest() == asyncCtx)
							client.setSuspendedRequest(null);
					}
				}

				@Override
				public void onComplete(AsyncEvent evt) throws IOException
				{
				}
				
			});
			
			// Set time out for the suspention
			asyncCtx.setTimeout(BBConstants.SUSPENDED_REQ_TIMEOUT);
			
			if (logger.isDebugEnabled())
				logger.debug("Setting and suspending request: " + asyncCtx);
			
			// Stored so the server can complete this request when data is queued for the client.
			client.setSuspendedRequest(asyncCtx);
		}
		
		// Respond to the poll request
		else
		{
			// Passing true is meant to drain the queue; a null result is only logged and the
			// request gets no body.
			List<byte[]> messageQ = client.getMessagesInQueue(true);
			// A direct answer replaces any earlier parked request for this client.
			client.setSuspendedRequest(null);
			
			if (messageQ != null)
				bbUtil.flushMessageQueue(client.getSession(), messageQ, res);
			else
				logger.warn("UNEXPECTED: null message queue, " + client);
		}		
	}
	

    // Builds an HTML table of the current BlueBox sessions; clients with no session or no user
    // show as {not-logged-in}.
    private String getClientDebugData()
    {
    	String html = "<html><head><title></title></head><body style='font: 12px Verdana, Arial'><h2>BlueBox Sessions:</h2><hr/>";
    	IBBConnectionManager bbConnectionManager = BBConnectionManager.getInstance();
    	IUserManager userManager = SmartFoxServer.getInstance().getUserManager();
    	User user;
    	
    	html += "<h3>Total sessions: " + bbConnectionManager.getClientCount() + "</h3>";
    	
    	if (bbConnectionManager.getClientCount() > 0)
    	{
    		html += "<table cellpadding='6' cellspacing='0' border='1'>";
    		
    		for (IBBClient client : bbConnectionManager.getAllClients())
    		{
    			ISession session = client.getSession();
    			user = null;
    			
    			if (session != null)
    				user = userManager.getUserBySession(session);
    			
    			html += String.format("<tr><td><b>%s</b></td><td>%s</td><td>%s</td><td>%s</td></tr>", 
    					user != null ? user : "{not-logged-in}",
    					client.getSessionId(),
    					((System.currentTimeMillis() - client.getLastActivityTime()) / 1000) + " sec. ago",
    					client.getMessageQueueSize()
    				);
    		}
    		
    		html += "</table>";
    	}
    	else
    		html += "No active sessions at the moment.";
    	
    	html += "</body></html>";
    	
    	return html;
    	
    }
}
