package sfs3.ws.tomcat.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;

/**
 * Size of a client's outgoing queue against its limit, as taken when it was built.
 */
public class BBPacketQueue implements IPacketQueue
{
	private final int size;
	private final int maxSize;
	
	/**
	 * Nothing ties size to maxSize, so a size above the limit is kept as given.
	 */
	public BBPacketQueue(int size, int maxSize)
	{
		this.size = size;
		this.maxSize = maxSize;
	}
}
