package sfs3.ws.tomcat.shared;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpHeaderExtractor
{
	/**
	 * The named headers that the request carries, name to value.
	 */
	public static Map<String, String> getHeaders(HttpServletRequest req, List<String> names)
	{
		Map<String, String> headers = new HashMap<>();
		
		for (String name : names)
		{
			// Servlet header lookup ignores case; the map keys keep the configured spelling.
			String value = req.getHeader(name);
			
			// Absent headers are left out, so the map can be empty but never holds a null value.
			if (value != null)
				headers.put(name, value);
		}
		
		return headers;
	}
}
