// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.api;

public class APIManager
{
	private final SFSApi sfsApi = new SFSApi();
	
	public SFSApi getSFSApi()
	{
		return sfsApi;
	}
}
