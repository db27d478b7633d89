package sfs3.ws.tomcat;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.config.ServerSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the program once, as its main does, with the test settings, and talks to it over HTTP,
 * HTTPS and WebSocket.
 */
public class TestHost
{
	public static int httpPort;
	public static int httpsPort;
	public static HttpClient client;
	
	public static synchronized void start() throws Exception
	{
		// Starts once per JVM for all test classes; client is assigned last, so it marks a
		// completed start.
		if (client != null)
			return;
		
		// Each socket is closed before the server binds, so a port is only likely to be still
		// free.
		httpPort = freePort();
		httpsPort = freePort();
		File keystore = new File("target/test-keystore.p12");
		// Deleted first so keytool does not fail on an alias that already exists.
		keystore.delete();
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "localhost",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keystore.getPath(),
			"-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
		
		// Set before main runs so the server starts with the test settings.
		System.setProperty("httpPort", "" + httpPort);
		System.setProperty("httpsPort", "" + httpsPort);
		System.setProperty("keystoreFile", keystore.getPath());
		System.setProperty("isXForwardedForActive", "true");
		System.setProperty("customHttpHeaders", "X-Custom");
		System.setProperty("uploadCooldownSec", "2");
		System.setProperty("maxUploadsPerUser", "2");
		System.setProperty("maxRefusedUploads", "2");
		System.setProperty("sfs3.bluebox.debug", "true");
		SmartFoxServer.main(new String[0]);
		
		// The client trusts only the generated store, which is what lets it accept the self-signed
		// certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(keystore, "changeit".toCharArray()));
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers: the client presents no certificate of its own.
		ssl.init(null, trust.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(ssl).build();
	}
	
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	public static ServerSettings settings()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings();
	}
	
	public static ISession sessionByToken(String token)
	{
		return BitSwarmEngine.getInstance().getSessionManager().getSessionByHash(token);
	}
	
	public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException
	{
		// Polls every 50 ms; 1000L keeps the product in long. It answers false only once the time
		// is up and the condition is still false.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(50))
		{
			if (System.currentTimeMillis() > end)
				return false;
		}
		
		return true;
	}
	
	public static String url(String path)
	{
		return "http://127.0.0.1:" + httpPort + path;
	}
	
	// headers: name, value, name, value...
	public static HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception
	{
		// Pairs of name and value; an odd count makes headers throw IllegalArgumentException.
		if (headers.length > 0)
			request.headers(headers);
		
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
	
	public static HttpResponse<String> post(String url, String form, String... headers) throws Exception
	{
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form)), headers);
	}
	
	// A BlueBox request; null fields are sent as the literal "null"
	public static String bb(String sessionId, String command, byte[] data, String... headers) throws Exception
	{
		String message = sessionId + "|" + command + "|" + (data == null ? "null" : Base64.getEncoder().encodeToString(data));
		// URL-encoded because '+' in Base64 would otherwise be read back as a space.
		return post(url("/BlueBox.do"), "sfsHttp=" + URLEncoder.encode(message, StandardCharsets.UTF_8), headers).body();
	}
	
	// Header byte, 2-byte size, data
	public static byte[] packet(int header, byte[] data)
	{
		// The size is a 16-bit big-endian value that keeps only the low 16 bits, e.g. "hello"
		// gives header, 00 05, then 5 bytes.
		return ByteBuffer.allocate(3 + data.length).put((byte) header).putShort((short) data.length).put(data).array();
	}
	
	// The data of an answer packet with a 2-byte size
	public static String packetData(byte[] packet)
	{
		// An 8-byte packet yields 5 bytes of text.
		return new String(packet, 3, packet.length - 3, StandardCharsets.UTF_8);
	}
	
	public static WsClient ws(String... headers) throws Exception
	{
		WsClient listener = new WsClient();
		WebSocket.Builder builder = client.newWebSocketBuilder();
		
		// Pairs of name and value, as in send.
		for (int i = 0; i < headers.length; i += 2)
			builder.header(headers[i], headers[i + 1]);
		
		// Waits up to 5 s for the handshake, else TimeoutException.
		listener.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + httpPort + "/websocket"), listener).get(5, TimeUnit.SECONDS);
		return listener;
	}
	
	public static class WsClient implements WebSocket.Listener
	{
		public WebSocket socket;
		public final CompletableFuture<Integer> closed = new CompletableFuture<>();
		private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		/**
		 * Gathers fragments until the last part arrives, so receive sees whole messages.
		 */
		private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
		
		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last)
		{
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			parts.writeBytes(bytes);
			
			if (last)
			{
				received.add(parts.toByteArray());
				parts.reset();
			}
			
			// Without this request the socket delivers no further messages.
			webSocket.request(1);
			return null;
		}
		
		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
		{
			closed.complete(statusCode);
			return null;
		}
		
		@Override
		public void onError(WebSocket webSocket, Throwable error)
		{
			// An error completes closed with -1, so tests waiting on it still finish.
			closed.complete(-1);
		}
		
		public void send(byte[] packet)
		{
			// join blocks until the frame has been sent.
			socket.sendBinary(ByteBuffer.wrap(packet), true).join();
		}
		
		public String receive() throws Exception
		{
			// Null after 5 s with nothing received.
			byte[] packet = received.poll(5, TimeUnit.SECONDS);
			return packet == null ? null : packetData(packet);
		}
		
		// The first packet logs the session in; the answer is its token
		public String login() throws Exception
		{
			send(packet(0, "login".getBytes(StandardCharsets.UTF_8)));
			return receive();
		}
	}
}
