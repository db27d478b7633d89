package sfs3.ws.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class ProgramTest
{
	@Test
	void mainDeploysTheWebApplicationFromItsAnnotations() throws Exception
	{
		TestHost.start();
		
		// A BlueBox connect answers "connect|" followed by a 32 hex-digit id.
		assertTrue(TestHost.bb("null", "connect", null).matches("connect\\|[0-9a-f]{32}"));
		// CryptoManager refuses GET with 405.
		assertEquals(405, TestHost.send(HttpRequest.newBuilder(URI.create(TestHost.url("/CryptoManager")))).statusCode());
		assertEquals(200, TestHost.post(TestHost.url("/SFSFileUpload"), "").statusCode());
		// A WebSocket login answers the 32-character session token.
		assertEquals(32, TestHost.ws().login().length());
	}
}
