package sfs3.ws.tomcat.bluebox;

import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import javax.servlet.ServletResponse;

import sfs3.ws.tomcat.bluebox.data.BBMessage;
import sfs3.ws.tomcat.bluebox.data.IBBMessage;
import sfs3.ws.tomcat.bluebox.protocol.IMessageCodec;

public class BBUtil
{
	private final EngineStatsCounters statsCounters;
	private final IMessageCodec codec;
	
	public BBUtil(EngineStatsCounters statsCounters, IMessageCodec codec)
	{
		this.statsCounters = statsCounters;
		this.codec = codec;
	}
	
	/**
	 * Writes every queued message as one POLL response; an empty queue produces a POLL with no
	 * data, which ends a suspended poll without payload.
	 */
	public void flushMessageQueue(ISession session, List<byte[]> messageQ, ServletResponse res) throws IOException
	{
		PrintWriter out = res.getWriter();
		byte[] data;
		
		// Prepare the message
		if (messageQ.size() == 0) // An empty message
		{
			data = null;
		}
		else if (messageQ.size() != 1)
		{
			// Gather all messages in a byte[] buffer
			int totalSize = 0;
			for (byte[] buffer : messageQ)
				totalSize += buffer.length;
			
			ByteBuffer dataBuffer = ByteBuffer.allocate(totalSize);
			
			for (byte[] buffer : messageQ)
				dataBuffer.put(buffer);
			
			data = dataBuffer.array();
		}
		else
		{
			data = messageQ.get(0);
		}
		
		// Prepare the POLL message
		IBBMessage outMessage = new BBMessage(null, BBConstants.CMD_POLL, data);
		String responseRawData = codec.encode(outMessage);
		
		// Update stats
		if (data != null)
		{
			// Write out Binary stats
			statsCounters.incWrittenBbPackets(messageQ.size());
			statsCounters.incWrittenBbBytes(responseRawData.length());
			session.addWrittenBytes(responseRawData.length());
		}
		
		// Write out
		out.print(responseRawData);
		out.flush();
	}
}
