/*
 * Selects how AllowedOrigin.match compares an origin.
 */
package sfs3.ws.tomcat.websocket;

public enum OriginTestType {
	STRICT,
	WILDCARD;
}
