// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// Maps sessions to their users
public class UserManager implements IUserManager
{
	private final Map<ISession, User> usersBySession = new ConcurrentHashMap<>();
	private final AtomicInteger guestCounter = new AtomicInteger();
	
	public User getUserBySession(ISession session)
	{
		return session == null ? null : usersBySession.get(session);
	}
	
	public void addUser(User user)
	{
		usersBySession.put(user.getSession(), user);
	}
	
	public void removeUser(User user)
	{
		if (user != null)
			usersBySession.remove(user.getSession());
	}
	
	public String nextGuestName()
	{
		return "Guest#" + guestCounter.incrementAndGet();
	}
}
