// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.core;

public interface ISFSEventParam
{
}
