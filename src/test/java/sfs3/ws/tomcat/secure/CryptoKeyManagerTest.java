package sfs3.ws.tomcat.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sfs3.ws.tomcat.TestHost;

class CryptoKeyManagerTest
{
	private static String httpsUrl;
	
	@BeforeAll
	static void start() throws Exception
	{
		TestHost.start();
		httpsUrl = "https://localhost:" + TestHost.httpsPort + "/CryptoManager";
	}
	
	@Test
	void keysAreIssuedOverHttpsAndTheTokenIsReplaced() throws Exception
	{
		String token = TestHost.ws().login();
		// Keys are issued only over HTTPS.
		String answer = TestHost.post(httpsUrl, "SessToken=" + token).body();
		
		// A field count, then for each field its name, a type byte and the value; the key is 32
		// bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(answer)));
		assertEquals(2, in.readShort());
		assertEquals("BinKeys", in.readUTF());
		in.readByte();
		assertEquals(32, in.readInt());
		in.skipBytes(32);
		assertEquals("SessToken", in.readUTF());
		in.readByte();
		String newToken = in.readUTF();
		
		// The old token no longer finds the session.
		assertNull(TestHost.sessionByToken(token));
		assertTrue(TestHost.sessionByToken(newToken).isEncrypted());
	}
	
	@Test
	void refusalsGetAnEmptyBody() throws Exception
	{
		String token = TestHost.ws().login();
		ISession session = TestHost.sessionByToken(token);
		
		// Over plain HTTP the request is refused and the session stays unencrypted.
		assertEquals("", TestHost.post(TestHost.url("/CryptoManager"), "SessToken=" + token).body());
		assertFalse(session.isEncrypted());
		
		// A missing or unknown token also gets an empty body.
		assertEquals("", TestHost.post(httpsUrl, "").body());
		assertEquals("", TestHost.post(httpsUrl, "SessToken=unknown").body());
		
		TestHost.post(httpsUrl, "SessToken=" + token);
		assertTrue(session.isEncrypted());
		// A session that already has keys is refused a second time.
		assertEquals("", TestHost.post(httpsUrl, "SessToken=" + session.getHashId()).body());
		
		// GET is refused with 405.
		assertEquals(405, TestHost.send(HttpRequest.newBuilder(URI.create(httpsUrl))).statusCode());
	}
}
