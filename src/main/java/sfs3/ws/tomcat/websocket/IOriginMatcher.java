/*
 * Contract for one allowed origin: its domain, its test type and the match test.
 */
package sfs3.ws.tomcat.websocket;

public interface IOriginMatcher {
	public String getDomain();
	public OriginTestType getTestType();
	
	public boolean match(String origin);
}
