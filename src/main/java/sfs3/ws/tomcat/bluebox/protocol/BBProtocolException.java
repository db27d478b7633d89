/*
 * Checked exception raised when incoming text breaks the message format, optionally with a reason.
 */
package sfs3.ws.tomcat.bluebox.protocol;

public class BBProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BBProtocolException()
	{
		super();
	}
	
	public BBProtocolException(String msg)
	{
		super(msg);
	}
}
