/*
 * Converts messages to wire text and back; decoding can reject malformed input.
 */
package sfs3.ws.tomcat.bluebox.protocol;

import sfs3.ws.tomcat.bluebox.data.IBBMessage;

public interface IMessageCodec
{
	public String encode(IBBMessage data);
	public IBBMessage decode(String data) throws BBProtocolException;
}
