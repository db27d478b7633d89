package sfs3.ws.tomcat.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.config.ServerSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import sfs3.ws.tomcat.shared.ClientUpgradeParams;
import sfs3.ws.tomcat.shared.Headers;
import sfs3.ws.tomcat.shared.HttpHeaderExtractor;
import sfs3.ws.tomcat.shared.WSUpgradeRequestMap;

/**
 * Stores the data of each WebSocket upgrade request under the client socket's "ip:port", the key
 * that SFSWebsocketChannel.checkUpgradeRequest builds when the channel opens.
 */
@WebFilter(urlPatterns = {"/websocket"})
public class WSUpgradeFilter implements Filter
{
	// Both switches stay off until init reads the server settings.
	private boolean isXForwardedForActive = false;
	private boolean isCFHeaderActive = false;
	private List<String> customHttpHeaders;
	
	@Override
	public void init(FilterConfig cfg) throws ServletException
	{
		ServerSettings serverSettings = SmartFoxServer.getInstance().getConfigurator().getServerSettings();
		isXForwardedForActive = serverSettings.webServer.isXForwardedForActive;
		isCFHeaderActive = serverSettings.webServer.isCFHeaderActive;
		// May be null or empty; then no headers are stored and the params carry null.
		customHttpHeaders = serverSettings.webServer.customHttpHeaders;
	}
	
	@Override
	public void destroy()
	{
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		
		// Only WebSocket upgrades are recorded, matched regardless of case; every request still
		// goes on down the chain.
		if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
		{
			Map<String, String> headers = null;
			
			// An empty list is treated like a missing one, so headers stays null.
			if (customHttpHeaders != null && !customHttpHeaders.isEmpty())
				headers = HttpHeaderExtractor.getHeaders(request, customHttpHeaders);
			
			// A forwarded address replaces the socket's ip only; port -1 keeps the socket's port
			String clientAddress = Headers.detectHTTPClientAddress(req, isXForwardedForActive, isCFHeaderActive);
			// Equality with the socket address means no header applied, so null tells the channel
			// to keep the socket's own ip.
			String forwardedIp = clientAddress.equals(req.getRemoteAddr()) ? null : clientAddress;
			
			String ipAndPort = new InetSocketAddress(req.getRemoteAddr(), req.getRemotePort()).toString().substring(1);
			// The entry stays until a channel removes it; Origin is null when the request had
			// none.
			WSUpgradeRequestMap.getInstance().addAddress(ipAndPort, new ClientUpgradeParams(request.getHeader("Origin"), headers, forwardedIp, -1));
		}
		
		// Runs after the entry is stored, so it exists before the upgrade completes.
		filterChain.doFilter(req, res);
	}
}
