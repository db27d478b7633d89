package sfs3.ws.tomcat.shared;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class Headers
{
	public static final String X_FORWARDED_FOR = "X-Forwarded-For";
	public static final String CF_CONNECTING_IP = "CF-Connecting-IP";
	
	/**
	 * The client's address: the first address of X-Forwarded-For or CF-Connecting-IP, each only
	 * when its setting is on and the header is there, else the request's remote address.
	 */
	public static String detectHTTPClientAddress(ServletRequest req, boolean isXForwardedForActive, boolean isCFHeaderActive)
	{
		// Any request that is not HTTP fails here with ClassCastException.
		HttpServletRequest request = (HttpServletRequest) req;
		String forwardedFor = request.getHeader(X_FORWARDED_FOR);
		String cfAddress = request.getHeader(CF_CONNECTING_IP);
		
		if (isXForwardedForActive && forwardedFor != null)
			return forwardedFor.split(",")[0].trim();
		
		// Trimmed, but used whole; a list here would be kept as it stands.
		if (isCFHeaderActive && cfAddress != null)
			return cfAddress.trim();
		
		return req.getRemoteAddr();
	}
}
