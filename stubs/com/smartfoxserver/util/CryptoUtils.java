// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.util;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.security.SecureRandom;

public class CryptoUtils
{
	private static final SecureRandom random = new SecureRandom();
	
	// 32 hex characters, from the session, the time and a random number
	public static String getUniqueSessionToken(ISession session)
	{
		return MD5.getInstance().getHash(session + "_" + System.nanoTime() + "_" + random.nextLong());
	}
}
