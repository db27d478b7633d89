// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.exceptions;

public class RefusedAddressException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public RefusedAddressException(String message)
	{
		super(message);
	}
}
