// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.core;

import java.util.Map;

public class SFSEvent
{
	private final SFSEventType type;
	private final Map<ISFSEventParam, Object> params;
	
	public SFSEvent(SFSEventType type, Map<ISFSEventParam, Object> params)
	{
		this.type = type;
		this.params = params;
	}
	
	public SFSEventType getType()
	{
		return type;
	}
	
	public Map<ISFSEventParam, Object> getParams()
	{
		return params;
	}
}
