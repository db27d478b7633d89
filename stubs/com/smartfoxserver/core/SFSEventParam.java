// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.core;

public enum SFSEventParam implements ISFSEventParam
{
	ZONE,
	USER,
	UPLOAD_FILE_LIST,
	UPLOAD_HTTP_PARAMS;
}
