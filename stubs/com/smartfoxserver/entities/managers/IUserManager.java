// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

public interface IUserManager
{
	public User getUserBySession(ISession session);
	public void addUser(User user);
	public void removeUser(User user);
	public String nextGuestName();
}
