// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.events;

public interface IEvent
{
	public String getName();
	public Object getParameter(String key);
}
