/*
 * Converts between pipe-separated text and message objects, Base64-encoding the binary payload;
 * the literal text null marks an absent field.
 */
package sfs3.ws.tomcat.bluebox.protocol;

import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;

public class BBMessageCodec implements IMessageCodec
{

	@Override
	public IBBMessage decode(String data) throws BBProtocolException
	{
		String sessionID = null;
		String command = null;
		byte[] binData = null;
		
		// split drops trailing empty strings, so "abc|cmd|" gives two fields and is rejected,
		// while "abc|cmd|null" gives session abc, command cmd and no payload.
		String[] reqFields = data.split("\\|");

		if (reqFields.length != 3)
			throw new BBProtocolException("Malformed request");
		
		if (!reqFields[0].equals("null"))
			sessionID = reqFields[0];
		
		if (!reqFields[1].equals("null"))
			command = reqFields[1];
		
		if (!reqFields[2].equals("null"))
			binData = Base64.decode(reqFields[2]);
		
		return new BBMessage(sessionID, command, binData);
	}

	@Override
	public String encode(IBBMessage data)
	{
		// Connect replies carry the session id in place of a payload; all other replies leave the
		// session id out.
		if (data.getCommand().equals("connect"))
			return "connect|" + data.getSessionId();
		
		byte[] binData = data.getMessage();
		String encodedData = null;
		
		if (binData != null)
			encodedData = Base64.encodeToString(binData, false);
		
		StringBuilder sb = new StringBuilder();
		sb.append(data.getCommand())
			.append("|")
			.append(encodedData == null ? "null" : encodedData);
		
		return sb.toString();
	}

}
