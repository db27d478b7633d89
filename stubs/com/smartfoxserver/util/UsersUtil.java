// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.util;

import com.smartfoxserver.entities.User;

public class UsersUtil
{
	private static final User serverAdmin = new User("ServerAdmin", null, true);
	
	public static User getServerAdmin()
	{
		return serverAdmin;
	}
}
