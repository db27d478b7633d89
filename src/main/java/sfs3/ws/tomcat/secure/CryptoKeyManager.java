/*
 * Servlet that answers POST requests by setting up encryption for an existing server session. The
 * request must arrive over a secure channel unless a system property turns that check off, and it
 * names the session by its current token. The session gets a fresh AES key with a random IV and a
 * new token, and both are returned as a serialized object in Base64 text. Failures are only logged
 * and leave the response body empty.
 */
package sfs3.ws.tomcat.secure;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.exceptions.SFSRequestValidationException;
import com.smartfoxserver.protocol.binary.CryptoKey;
import com.smartfoxserver.util.CryptoUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.bluebox.protocol.Base64;

/**
 * Generates and assigns the keys to use when encrypting all data over 
 * HTTP & Blue Box
 */
@WebServlet("/CryptoManager")
public class CryptoKeyManager extends HttpServlet
{
	private static final long serialVersionUID = -6590590631274606909L;
	
	private static final String KEY_SESSION_TOKEN = "SessToken";
	private static final String KEY_BINARY_KEYS = "BinKeys";
	private static final int AES_KEY_LEN = 128;
	
	/**
	 * Setting this system property to true, in any letter case, turns off the secure-channel check
	 * in init.
	 */
	private static final String DEBUG_MODE_NO_SSL = "sfs3.crypto.nossl";

	private final Logger log;
	private SmartFoxServer sfs;
	
	// If true the request must have been made over a secure channel
	private boolean checkSSL;
	
	public CryptoKeyManager()
	{
		checkSSL = true;
		log = LoggerFactory.getLogger(CryptoKeyManager.class);
	}
	
	// ========================================================================
	// METHOD OVERRIDES
	// ========================================================================	
	
	@Override
	public void init() throws ServletException
	{
		super.init();
		sfs = SmartFoxServer.getInstance();
		
		String debugMode = System.getProperty(DEBUG_MODE_NO_SSL);
		
		if (debugMode != null && debugMode.equalsIgnoreCase("true"))
			checkSSL = false;
		
		log.info("CryptKeyManager initialized.");
	}
	

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// GET falls through to HttpServlet's default handling, which rejects the method; keys are
		// only issued on POST.
		super.doGet(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		boolean verified = true;

		if (checkSSL)
			verified = req.isSecure();
		
		if (verified)
		{
			ISession session = null;
			
			try
			{
				// Throws before any state changes if the token is missing, unknown or already
				// encrypted, so a failed check leaves the session untouched.
				session = validateRequest(req);

				// Generate crypto keys
				CryptoKey ck = generateCryptoKey();
				
				// Set the new keys
				session.setCryptoKey(ck);
				
				// Set the new session token
				String newSessionToken = CryptoUtils.getUniqueSessionToken(session);
				// Key and token are set on the session before the response is written; an
				// IOException while writing does not undo them.
				session.setHashId(newSessionToken);
				
				SFSObject resObj = new SFSObject();
				// Reply fields: BinKeys holds the bytes taken from the CryptoKey, and SessToken
				// holds the new token.
				resObj.putByteArray(KEY_BINARY_KEYS, ck.combinedBytes());
				resObj.putShortString(KEY_SESSION_TOKEN, newSessionToken);
				
				sendResponse(resp, resObj.toBinary());
			}
			catch (SFSRequestValidationException e)
			{
				// Validation failures are logged with the caller's address; no status or body is
				// sent.
				log.warn("Crypto Init Failed :: " + e.getMessage() + ", from: " + req.getRemoteAddr());
			}
			catch (Exception err)
			{
				ExceptionMessageComposer emc = new ExceptionMessageComposer(err);
				emc.setDescription("Unexpected error during Crypto Init");
				log.error(emc.toString());
			}
		}
		else
		{
			if (log.isDebugEnabled())
				log.warn("Unsupported CryptoInit call over HTTP, from: " + req.getRemoteAddr());
		}
	}
	
	// ========================================================================
	// PRIVATE METHODS
	// ========================================================================
	
	private void sendResponse(HttpServletResponse resp, byte[] data) throws IOException
	{
		// The binary object goes out as Base64 text through the writer, with no content type set
		// here.
		String encoded = Base64.encodeToString(data, false);
		resp.getWriter().write(encoded);
	}
	
	private CryptoKey generateCryptoKey() throws GeneralSecurityException
	{
		// 128-bit AES key plus a 16-byte IV from a new SecureRandom; 16 bytes matches the AES
		// block size.
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(AES_KEY_LEN);
		
		SecretKey secretKey = keyGen.generateKey();
		byte[] iv = new byte[16];
		
		SecureRandom prng = new SecureRandom();
		prng.nextBytes(iv);
		
		return new CryptoKey(secretKey.getEncoded(), iv);
	}
	
	private ISession validateRequest(HttpServletRequest req) throws SFSRequestValidationException
	{
		String sessionToken = req.getParameter(KEY_SESSION_TOKEN);
		
		if (sessionToken == null)
			throw new SFSRequestValidationException("Mandatory parameters are missing");
		
		// Looks the session up by its hash id, the same value that doPost later replaces with a
		// new token.
		ISession session = sfs.getSessionManager().getSessionByHash(sessionToken);
		
		if (session == null)
			throw new SFSRequestValidationException("Server side session not found for id: " + sessionToken);

		// Refuses a session that already reports encryption, so keys are issued once per session.
		if (session.isEncrypted())
			throw new SFSRequestValidationException("Cryptography already initialized");
		
		return session;
	}
}
