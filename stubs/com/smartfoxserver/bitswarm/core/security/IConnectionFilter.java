// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

public interface IConnectionFilter
{
	public void validateAndAddAddress(String ipAddress) throws RefusedAddressException;
}
