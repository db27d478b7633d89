package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.config.ServerSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.util.ServerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.data.BBClient;
import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;
import sfs3.ws.tomcat.bluebox.protocol.BBMessageCodec;
import sfs3.ws.tomcat.bluebox.protocol.BBProtocolException;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;
import sfs3.ws.tomcat.shared.Headers;
import sfs3.ws.tomcat.shared.HttpHeaderExtractor;
import sfs3.ws.tomcat.shared.WSUpgradeRequestMap;

/**
 * Runs before the BlueBox servlet on the same URL: it decodes the payload once and hands it on as
 * a request attribute, and answers connect handshakes itself without reaching the servlet.
 */
@WebFilter(urlPatterns = {"/BlueBox.do"})
public class BBSessionFilter implements Filter
{
	public static final String DEFAULT_ENCODING = "UTF-8";
	private static final String RELEASE = "4.0.4";
	
	private FilterConfig config;
	private IMessageCodec codec;
	private BitSwarmEngine bitSwarm;
	private EngineStatsCounters engineStatsCounters;
	private IConnectionFilter connFilter;
	private final IBBConnectionManager connectionManager;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private boolean isXForwardedForActive = false;
	private boolean isCFHeaderActive = false;
	private List<String> customHttpHeaders;
	
	public BBSessionFilter()
	{
		connectionManager = BBConnectionManager.getInstance();
	}
	
	@Override
	public void init(FilterConfig cfg) throws ServletException
	{
		config = cfg;
		codec = new BBMessageCodec();
		bitSwarm = BitSwarmEngine.getInstance();
		engineStatsCounters = bitSwarm.getStatsCounters();
		// Same connection filter used by the socket acceptor, so HTTP clients share its address
		// limits.
		connFilter = bitSwarm.getSocketAcceptor().getConnectionFilter();
		
		ServerSettings serverSettings = SmartFoxServer.getInstance().getConfigurator().getServerSettings();
		isXForwardedForActive = serverSettings.webServer.isXForwardedForActive;
		isCFHeaderActive = serverSettings.webServer.isCFHeaderActive;
		customHttpHeaders = serverSettings.webServer.customHttpHeaders;
		
		
		// Called only for its side effect of creating the shared instance early.
		WSUpgradeRequestMap.getInstance(); // Initialize the cache
		
		// Share codec between servlet and filter
		ServletContext context = cfg.getServletContext();
		// The servlet reads BBUtil from the context attribute set below, so this init must run
		// before the servlet handles any POST.
		context.setAttribute("codec", codec);

		// Init ConnectionManager
		BBConnectionManager.getInstance().init();
		
		// Share the connection manager instance across the webapps
		SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());
		
		// Attach the BBUtil class object to context
		cfg.getServletContext().setAttribute(BBConstants.BB_UTIL, new BBUtil(engineStatsCounters, codec));
		
		// Write ready message
		logger.info( String.format("SFS Web Services (%s) Ready -- %s", RELEASE, ServerInfo.getServerInfo()) );
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException
	{
		// Must run before getParameter, or the request body would be decoded with the container's
		// default charset.
		req.setCharacterEncoding(DEFAULT_ENCODING);
		res.setCharacterEncoding(DEFAULT_ENCODING);
		
		String rawData = req.getParameter(BBConstants.SFS_HTTP);
		PrintWriter out = res.getWriter();
		
		res.setContentType("text/html");
		
		// We don't want GET requests...
		HttpServletRequest request = (HttpServletRequest) req;
		
		// GET requests pass through to the servlet undecoded; only POST carries the sfsHttp
		// payload.
		if (request.getMethod().equalsIgnoreCase("get"))
		{
			filterChain.doFilter(req, res);
			return;
		}
		
		// Make sure we have some data to process...
		if (rawData == null)
			throw new ServletException(String.format("Invalid request: no data. From: %s", req.getRemoteHost()));

		if (logger.isDebugEnabled())
			logger.debug("BBox IN -> " + rawData);
		
		try
		{
			// Decode the request data
			IBBMessage message = codec.decode(rawData);
			
			// Update the binary read bytes
			byte[] binMess = message.getMessage();
			if (binMess != null)
				engineStatsCounters.incReadBbBytes(rawData.length());
				
			// Check if the sessionID is available
			if (message.getSessionId() != null)
			{
				req.setAttribute(BBConstants.REQUEST_MESSAGE, message);		
				filterChain.doFilter(req, res);
			}
			else
			{
				// If this is the connect() command, go on
				if (message.getCommand().equals(BBConstants.CMD_CONNECT))
				{
					handleConnectionHandshake(req, out);
				}
				else
				{
					// Any command other than connect without a session id gets no response body.
					logger.warn(String.format("Invalid request: %s, from: %s", message, req.getRemoteHost()));
				}
				
			}
		}
		catch (BBProtocolException e)
		{
			logger.warn("Unexpected protocol exception: " + e.getMessage());
		}
	}
	
	// Creates a session and client for a connect command and replies with the new session id.
	private void handleConnectionHandshake(ServletRequest req, PrintWriter out)
	{
		// create a new session
		String remoteAddr = Headers.detectHTTPClientAddress(req, isXForwardedForActive, isCFHeaderActive);
		
		try 
		{
			// Refused addresses get no session and an empty response.
			connFilter.validateAndAddAddress(remoteAddr);
		}
		catch (RefusedAddressException e) 
		{
			logger.info("BlueBox connection refused -- " + e.getMessage());
			return;
		}
		
		ISession session = bitSwarm.getSessionManager().createBlueBoxSession();
		IBBClient client = new BBClient(session, remoteAddr, req.getServletContext());
		
		// Set before the session is registered, so the sessionLost listener can always find the
		// client and drop it from the connection map.
		session.setSystemProperty("bbClient", client);
		bitSwarm.getSessionManager().addSession(session);
		
		// Store the Http Headers if requested
		if (customHttpHeaders != null && !customHttpHeaders.isEmpty())
		{
			Map<String, String> reqHeaders = HttpHeaderExtractor.getHeaders((HttpServletRequest)req, customHttpHeaders);
			
			if (reqHeaders != null)
				session.setSystemProperty("HttpHeaders", reqHeaders);
		}
		
		// Registered after the session is set up; addClient throws if the id already exists, which
		// would leave the session created above without a map entry.
		BBConnectionManager.getInstance().addClient(client.getSessionId(), client);
		
		// Respond with Sess ID
		IBBMessage response = new BBMessage(client.getSessionId(), BBConstants.CMD_CONNECT, null);
		out.print(codec.encode(response));
		out.flush();
	}

}
