// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.core;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Logs each event: its type, then each parameter
public class SFSEventManager
{
	private final Logger log = LoggerFactory.getLogger(SFSEventManager.class);
	
	/**
	 * This only logs the event, while the host's manager passes it on to the listeners registered
	 * for its type.
	 */
	public void dispatchEvent(SFSEvent event)
	{
		StringBuilder sb = new StringBuilder("Event: ").append(event.getType());
		
		for (Map.Entry<ISFSEventParam, Object> param : event.getParams().entrySet())
			sb.append(", ").append(param.getKey()).append(": ").append(param.getValue());
		
		log.info(sb.toString());
	}
}
