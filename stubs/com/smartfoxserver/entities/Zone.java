// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.entities;

import com.smartfoxserver.SmartFoxServer;

// The one zone of the stand-in
public class Zone
{
	public static final Zone DEFAULT = new Zone("Guests");
	
	private final String name;
	
	private Zone(String name)
	{
		this.name = name;
	}
	
	public boolean isUploadEnabled()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().isZoneUploadEnabled;
	}
	
	@Override
	public String toString()
	{
		return "{Zone: " + name + "}";
	}
}
