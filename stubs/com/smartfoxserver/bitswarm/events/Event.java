// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.events;

import java.util.HashMap;
import java.util.Map;

public class Event implements IEvent
{
	private final String name;
	private final Map<String, Object> params = new HashMap<>();
	
	public Event(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Object getParameter(String key)
	{
		return params.get(key);
	}
	
	public void setParameter(String key, Object value)
	{
		params.put(key, value);
	}
}
