package sfs3.ws.tomcat.bluebox;

public class BBConstants
{
	// Params
	public static final String SFS_HTTP = "sfsHttp";
	
	// Message fields
	public static final String FIELD_SEP = "|";
	public static final String FIELD_CMD = "cmd";
	public static final String FIELD_SESSION_ID = "ssid";
	public static final String FIELD_DATA = "data";
	
	// Commands
	public static final String CMD_POLL = "poll";
	public static final String CMD_CONNECT = "connect";
	public static final String CMD_DISCONNECT = "disconnect";
	
	// Protocol error codes
	public static final String ERR_INVALID_SESSION = "err01";
	public static final String ERR_TIME_OUT = "err02";
	
	public static final String NULL = "null";
	public static final String REQUEST_MESSAGE = "RequestMessage";
	
	/**
	 * Length, in characters, of a session id string.
	 */
	public static final int SESSION_ID_LEN = 32;
	public static volatile boolean DEBUG_MODE = false;
	/**
	 * Timeout for a parked POLL; keep it below the 26s idle limit in BBConnectionManager.
	 */
	public static final int SUSPENDED_REQ_TIMEOUT = 20 * 1000; // milliseconds
	
	public static final String BB_UTIL = "BBUtil";
}
