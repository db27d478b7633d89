package sfs3.ws.tomcat.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.Session;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sfs3.ws.tomcat.TestHost;
import sfs3.ws.tomcat.TestHost.WsClient;

class SFSWebsocketChannelTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestHost.start();
	}
	
	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
	
	@Test
	void clientLogsInExchangesAndDisconnects() throws Exception
	{
		WsClient client = TestHost.ws();
		String token = client.login();
		assertTrue(TestHost.sessionByToken(token).isConnected());
		
		client.send(TestHost.packet(0, bytes("hello")));
		assertEquals("hello", client.receive());
		
		client.socket.sendClose(1000, "").join();
		// Reconnection is off here, so closing removes the session.
		assertTrue(TestHost.await(() -> TestHost.sessionByToken(token) == null, 3));
	}
	
	@Test
	void compressedAndFragmentedPacketsArriveWholeAndOversizedOnesCloseTheConnection() throws Exception
	{
		WsClient client = TestHost.ws();
		client.login();
		
		Deflater deflater = new Deflater();
		deflater.setInput(bytes("zipped data"));
		deflater.finish();
		byte[] zipped = new byte[100];
		int size = deflater.deflate(zipped);
		// Header 0x20 marks zlib data; Deflater's default output is zlib, and 100 bytes is enough
		// for this input.
		client.send(TestHost.packet(0x20, Arrays.copyOf(zipped, size)));
		assertEquals("zipped data", client.receive());
		
		// Over the 2048-byte message buffer: read in parts and put back together
		String large = "x".repeat(3000);
		// 3000 bytes fits the 16-bit size and stays under the 4096 limit.
		client.send(TestHost.packet(0, bytes(large)));
		assertEquals(large, client.receive());
		
		// Over maxIncomingRequestSize (4096)
		client.send(TestHost.packet(0, new byte[5000]));
		// Any close status will do; only that the connection closes matters.
		client.closed.get(3, TimeUnit.SECONDS);
	}
	
	@Test
	void bigSizedHeaderCarriesAFourByteSize() throws Exception
	{
		WsClient client = TestHost.ws();
		client.login();
		// Header 0x08 takes a 4-byte size: 1 + 4 + 4 = 9 bytes.
		client.send(ByteBuffer.allocate(9).put((byte) 0x08).putInt(4).put(bytes("four")).array());
		assertEquals("four", client.receive());
	}
	
	@Test
	void inactiveWebSocketClosesEveryConnection() throws Exception
	{
		// Shared server, so the switch is restored in finally.
		TestHost.settings().webServer.isWSActive = false;
		
		try
		{
			TestHost.ws().closed.get(3, TimeUnit.SECONDS);
		}
		finally
		{
			TestHost.settings().webServer.isWSActive = true;
		}
	}
	
	@Test
	void originsOutsideTheAllowedListAreRefused() throws Exception
	{
		// Entries match case-insensitively and whole; "*." also covers the bare domain, and a star
		// elsewhere is no wildcard.
		DomainOriginChecker checker = new DomainOriginChecker(List.of("example.com", "*.game.org", "bad*.net"));
		assertTrue(checker.checkOrigin("EXAMPLE.com"));
		assertTrue(checker.checkOrigin("a.game.org"));
		assertTrue(checker.checkOrigin("game.org"));
		assertFalse(checker.checkOrigin("www.example.com"));
		assertFalse(checker.checkOrigin("badx.net"));
		assertFalse(checker.checkOrigin(null));
		// An empty list allows every origin, null included.
		assertTrue(new DomainOriginChecker(List.of()).checkOrigin(null));
		
		TestHost.settings().webServer.allowedWebsocketOrigins = List.of("*.game.org");
		
		try
		{
			// The Origin carries a scheme and is still accepted, so only its host is matched.
			assertEquals(32, TestHost.ws("Origin", "http://play.game.org").login().length());
			TestHost.ws("Origin", "http://evil.com").closed.get(3, TimeUnit.SECONDS);
			// With a list set, a connection without Origin is refused.
			TestHost.ws().closed.get(3, TimeUnit.SECONDS);
		}
		finally
		{
			TestHost.settings().webServer.allowedWebsocketOrigins = List.of();
		}
	}
	
	@Test
	void upgradeFilterHandsOnTheForwardedAddressAndCustomHeaders() throws Exception
	{
		// The forwarded address and custom header reach the session through the upgrade filter.
		ISession session = TestHost.sessionByToken(TestHost.ws("X-Forwarded-For", "10.9.8.7", "X-Custom", "v").login());
		
		assertEquals("10.9.8.7", session.getAddress());
		assertEquals(Map.of("X-Custom", "v"), session.getSystemProperty("HttpHeaders"));
	}
	
	@Test
	void droppedSessionIsResumedWithItsQueuedPacketsOrTerminated() throws Exception
	{
		// A 2 s window keeps dropped sessions frozen before they end.
		TestHost.settings().userReconnectionSeconds = 2;
		
		try
		{
			WsClient first = TestHost.ws();
			String token = first.login();
			Session session = (Session) TestHost.sessionByToken(token);
			first.socket.sendClose(1000, "").join();
			// Waits until the session is frozen and its old socket is closed.
			assertTrue(TestHost.await(() -> session.isFrozen() && !((javax.websocket.Session) session.getChannel().getWSSession()).isOpen(), 2));
			
			// The host writes while the session is frozen and its connection closed
			session.getChannel().write(TestHost.packet(0, bytes("queued")));
			
			WsClient second = TestHost.ws();
			// Sending the old token as the first packet resumes the session and delivers the
			// queued packet first.
			second.send(TestHost.packet(0, bytes(token)));
			assertEquals("queued", second.receive());
			assertTrue(TestHost.await(() -> !session.isFrozen(), 2));
			second.send(TestHost.packet(0, bytes("again")));
			assertEquals("again", second.receive());
			
			WsClient third = TestHost.ws();
			// This session closes without resuming and is expected to end within 4 s, while the
			// resumed one stays connected.
			String lost = third.login();
			third.socket.sendClose(1000, "").join();
			assertTrue(TestHost.await(() -> TestHost.sessionByToken(lost) == null, 4));
			assertTrue(session.isConnected());
		}
		finally
		{
			TestHost.settings().userReconnectionSeconds = 0;
		}
	}
}
