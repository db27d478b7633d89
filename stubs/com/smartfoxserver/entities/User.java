// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;

public class User
{
	private final String name;
	private final ISession session;
	private final boolean admin;
	
	public User(String name, ISession session, boolean admin)
	{
		this.name = name;
		this.session = session;
		this.admin = admin;
	}
	
	public ISession getSession()
	{
		return session;
	}
	
	public Zone getZone()
	{
		return Zone.DEFAULT;
	}
	
	public boolean isAdmin()
	{
		return admin;
	}
	
	@Override
	public String toString()
	{
		return "{User: " + name + "}";
	}
}
