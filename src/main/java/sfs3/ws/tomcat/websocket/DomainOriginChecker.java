package sfs3.ws.tomcat.websocket;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the allowed-origin list once from configured strings. Invalid entries are logged and
 * skipped.
 */
public class DomainOriginChecker {
	
	private final String WILDCARD = "*";
	private final List<AllowedOrigin> allowedOrigins;
	private final Logger log;
	
	public DomainOriginChecker(List<String> allowedUrls) {
		
		log = LoggerFactory.getLogger(getClass());
		allowedOrigins = new ArrayList<>();
		
		// Process the provided urls
		processAllowedUrls(allowedUrls); 
	}
	
	// Checks if the domain is allowed
	public boolean checkOrigin(String origin) {
		
		if (allowedOrigins.isEmpty()) {
			return true;
		}
		
		if (origin == null) {
			return false;
		}
		
		// Check against allowed URLs
		for (AllowedOrigin allowedItem : allowedOrigins) {
			if (allowedItem.match(origin)) {
				return true;
			}
		}
				
		return false;
	}

	// Create IOriginMatcher objects
	private void processAllowedUrls(List<String> allowedUrls) {
		
		// A null or empty list leaves no entries, so checkOrigin then accepts all origins.
		if (allowedUrls == null || allowedUrls.size() < 1) {
			return;
		}

		// Analyse allowed URLs and prepare the matching conditions
		for (String item : allowedUrls) {
			
			// Wildcard * is only accepted at the beginning of the string
			if (!isValidOrigin(item)) {
				log.warn("Discarded invalid websocket origin: " + item);
				continue;
			}
			
			boolean isWildcard = item.startsWith(WILDCARD);
			
			OriginTestType testType = 		(isWildcard) ? OriginTestType.WILDCARD : OriginTestType.STRICT;
			// "*.example.com" becomes the wildcard domain ".example.com".
			String domain = 		(isWildcard) ? item.substring(1) : item; // removes the asterisk
			
			allowedOrigins.add(new AllowedOrigin(domain, testType));
		}
	}
	
	/**
	 * Valid when '*' is absent or appears once, at index 0. "*.a.com" passes, while "a.*.com" and
	 * "**a.com" are rejected.
	 */
	private boolean isValidOrigin(String origin) {
		int pos = origin.indexOf(WILDCARD);
		
		// If in any position other than the start the URL is invalid
		if (pos == 0) return origin.indexOf(WILDCARD, 1) < 0;
		if (pos > 0) return false;
		
		return true;
	}
}
