package sfs3.ws.tomcat.bluebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.util.UsersUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sfs3.ws.tomcat.TestHost;
import sfs3.ws.tomcat.bluebox.data.BBClient;
import sfs3.ws.tomcat.bluebox.protocol.BBMessageCodec;
import sfs3.ws.tomcat.bluebox.protocol.BBProtocolException;

class BlueBoxTest
{
	/**
	 * The shared manager also holds clients from other tests, so counts are only compared before
	 * and after.
	 */
	private final IBBConnectionManager manager = BBConnectionManager.getInstance();
	
	@BeforeAll
	static void start() throws Exception
	{
		TestHost.start();
	}
	
	private static String connect(String... headers) throws Exception
	{
		// Leaves only the id.
		return TestHost.bb("null", "connect", null, headers).substring("connect|".length());
	}
	
	private static String pollData(String id) throws Exception
	{
		String answer = TestHost.bb(id, "poll", null);
		assertTrue(answer.startsWith("poll|"), answer);
		// The poll answer is "poll|" plus Base64 of one packet, whose header is then stripped.
		return TestHost.packetData(Base64.getDecoder().decode(answer.substring(5)));
	}
	
	@Test
	void tunnelConnectsSendsPollsAndDisconnects() throws Exception
	{
		String id = connect();
		assertTrue(id.matches("[0-9a-f]{32}"));
		assertNotNull(manager.getClient(id));
		
		// Data gets an empty answer; the login reply must be fetched with a poll.
		assertEquals("", TestHost.bb(id, "data", "login".getBytes(StandardCharsets.UTF_8)));
		ISession session = TestHost.sessionByToken(pollData(id));
		assertEquals(manager.getClient(id).getSession(), session);
		
		TestHost.bb(id, "data", "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello", pollData(id));
		
		assertEquals("", TestHost.bb(id, "disconnect", null));
		assertNull(manager.getClient(id));
		// A disconnected id answers exactly like one that was never issued.
		assertEquals("err01|null", TestHost.bb(id, "poll", null));
		assertEquals("err01|null", TestHost.bb("0123456789abcdef0123456789abcdef", "poll", null));
	}
	
	@Test
	void connectTakesTheForwardedAddressAndHeadersAndRefusesBannedAddresses() throws Exception
	{
		// The leftmost forwarded entry becomes the session address; X-Custom is the configured
		// custom header.
		IBBClient client = manager.getClient(connect("X-Forwarded-For", "10.1.1.1, 10.0.0.1", "X-Custom", "v"));
		assertEquals("10.1.1.1", client.getSession().getAddress());
		assertEquals(Map.of("X-Custom", "v"), client.getSession().getSystemProperty("HttpHeaders"));
		
		// The server is shared, so the ban list is emptied again in finally.
		TestHost.settings().bannedAddresses = List.of("10.6.6.6");
		
		try
		{
			int clients = manager.getClientCount();
			// A banned address gets an empty answer and no client is added.
			assertEquals("", TestHost.bb("null", "connect", null, "X-Forwarded-For", "10.6.6.6"));
			assertEquals(clients, manager.getClientCount());
		}
		finally
		{
			TestHost.settings().bannedAddresses = List.of();
		}
	}
	
	@Test
	void parkedPollIsReleasedByAHostWrite() throws Exception
	{
		String id = connect();
		CompletableFuture<String> poll = CompletableFuture.supplyAsync(() -> {
			try
			{
				return pollData(id);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		
		// The write must come after the poll is parked, so the answer comes from releasing it and
		// not from the queue.
		assertTrue(TestHost.await(() -> ((BBClient) manager.getClient(id)).getSuspendedRequest() != null, 2));
		assertFalse(poll.isDone());
		
		TestHost.bb(id, "data", "login".getBytes(StandardCharsets.UTF_8));
		assertEquals(manager.getClient(id).getSession().getHashId(), poll.get());
	}
	
	@Test
	void staleAndFloodedClientsAreEvictedAndMarkedClientsRemoved() throws Exception
	{
		String stale = connect();
		String flooded = connect();
		String kicked = connect();
		IBBClient staleClient = manager.getClient(stale);
		IBBClient floodedClient = manager.getClient(flooded);
		
		// Backdated 27 s; eviction is expected within the 7 s wait below.
		staleClient.setLastActivityTime(System.currentTimeMillis() - 27000);
		
		// 251 messages: the queue stops at 250 and the overflow sets last activity to -1.
		for (int i = 0; i <= 250; i++)
			floodedClient.enqueueMessage(new byte[1]);
		
		assertEquals(250, floodedClient.getMessageQueueSize());
		assertEquals(-1, floodedClient.getLastActivityTime());
		
		assertTrue(TestHost.await(() -> manager.getClient(stale) == null && manager.getClient(flooded) == null, 7));
		assertFalse(staleClient.getSession().isConnected());
		assertFalse(floodedClient.getSession().isConnected());
		assertEquals("err01|null", TestHost.bb(stale, "poll", null));
		
		TestHost.bb(kicked, "data", "login".getBytes(StandardCharsets.UTF_8));
		IBBClient kickedClient = manager.getClient(kicked);
		SmartFoxServer.getInstance().getAPIManager().getSFSApi().kickUser(
			SmartFoxServer.getInstance().getUserManager().getUserBySession(kickedClient.getSession()), UsersUtil.getServerAdmin(), "test", 0);
		// The kick only marks the client; the next poll answers empty and removes it.
		assertTrue(TestHost.await(kickedClient::isPendingDisconnection, 2));
		assertEquals("", TestHost.bb(kicked, "poll", null));
		assertNull(manager.getClient(kicked));
	}
	
	@Test
	void malformedRequestsGetNoBody() throws Exception
	{
		// A request needs exactly three fields: an empty third field and a fourth field both
		// throw.
		assertThrows(BBProtocolException.class, () -> new BBMessageCodec().decode("id|poll|"));
		assertThrows(BBProtocolException.class, () -> new BBMessageCodec().decode("id|poll|null|x"));
		
		// A form without sfsHttp fails with 500, while a malformed or unknown-session sfsHttp gets
		// an empty body.
		assertEquals(500, TestHost.post(TestHost.url("/BlueBox.do"), "other=1").statusCode());
		assertEquals("", TestHost.post(TestHost.url("/BlueBox.do"), "sfsHttp=id%7Cpoll").body());
		assertEquals("", TestHost.bb("null", "poll", null));
	}
	
	@Test
	void sessionsPageListsTheClients() throws Exception
	{
		String id = connect();
		// A GET without parameters answers the session listing page.
		String page = TestHost.send(HttpRequest.newBuilder(URI.create(TestHost.url("/BlueBox.do")))).body();
		
		assertTrue(page.contains("Total sessions: " + manager.getClientCount()), page);
		assertTrue(page.contains(id + "</td>"), page);
	}
}
