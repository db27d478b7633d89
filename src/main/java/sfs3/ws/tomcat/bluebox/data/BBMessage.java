package sfs3.ws.tomcat.bluebox.data;

public class BBMessage implements IBBMessage
{
	private String sessionId;
	private String command;
	private byte[] message;
	
	public BBMessage(String sessionId, String command, byte[] message)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.message = message;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public byte[] getMessage()
	{
		return message;
	}
	
	public String getCommand()
	{
		return command;
	}
	
	/**
	 * Only the command decides validity; a null session id or null data still counts as valid.
	 */
	public boolean isValid()
	{
		return command != null;
	}
	
	public void setSessionId(String value)
	{
		sessionId = value;
	}
	
	public void setMessage(byte[] value)
	{
		message = value;
	}
	
	public void setCommand(String value)
	{
		command = value;
	}
	
	@Override
	public String toString()
	{
		// Null data prints as 0 bytes instead of throwing, so an empty message can still be
		// logged.
		return String.format("{BBMessage - %s, %s, %s bytes}", sessionId, command, message == null ? 0 : message.length);
	}
}
