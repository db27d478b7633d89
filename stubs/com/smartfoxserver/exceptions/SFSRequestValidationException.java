// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.exceptions;

public class SFSRequestValidationException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public SFSRequestValidationException(String message)
	{
		super(message);
	}
}
