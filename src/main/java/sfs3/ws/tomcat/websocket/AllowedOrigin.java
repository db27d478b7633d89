/*
 * Holds one allowed websocket origin and tests a request's Origin value against it. STRICT
 * compares the whole string, ignoring case. WILDCARD takes a domain stored without its asterisk,
 * such as ".example.com".
 */
package sfs3.ws.tomcat.websocket;

public class AllowedOrigin implements IOriginMatcher {

	private final String domain;
	private final OriginTestType testType;
	
	public AllowedOrigin(String domain, OriginTestType testType) {
		this.domain = domain;
		this.testType = testType;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public OriginTestType getTestType() {
		return testType;
	}
	
	@Override
	public boolean match(String origin) {

		switch(testType) {
		
			case STRICT:
				return strictTest(origin);
				
			case WILDCARD:
				return wildcardTest(origin);
			
			default:
				return false;
		}
	}
	
	
	private boolean strictTest(String origin) {
		// Origin ignore case
		return domain.equalsIgnoreCase(origin);
	}
	
	private boolean wildcardTest(String origin) {
		// Check for subdomains (case sensitive) and root domain (ignore case)
		if (origin.endsWith(domain) || origin.equalsIgnoreCase(domain.substring(1))) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public String toString() {
		return String.format("[Origin: %s, Type: %s]", domain, testType);
	}
}
