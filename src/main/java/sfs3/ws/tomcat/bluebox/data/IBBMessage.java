/*
 * Contract for one decoded request or reply: session id, command and binary payload, each
 * settable.
 */
package sfs3.ws.tomcat.bluebox.data;

public interface IBBMessage
{
	public String getSessionId();
	public byte[] getMessage();
	public String getCommand();
	public boolean isValid();
	
	public void setSessionId(String value);
	public void setMessage(byte[] value);
	public void setCommand(String value);
}
