package sfs3.ws.tomcat.websocket;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.websocket.Session;

import org.apache.tomcat.util.net.SocketWrapperBase;

/**
 * Socket addresses of a WebSocket connection. Tomcat puts no address in the session's user
 * properties; its server-side session keeps the remote endpoint, whose socket wrapper knows both.
 */
public class IPExtractor
{
	public static InetSocketAddress getRemoteAddress(Session session)
	{
		SocketWrapperBase<?> socket = getSocketWrapper(session);
		return new InetSocketAddress(socket.getRemoteAddr(), socket.getRemotePort());
	}
	
	public static InetSocketAddress getLocalAddress(Session session)
	{
		SocketWrapperBase<?> socket = getSocketWrapper(session);
		return new InetSocketAddress(socket.getLocalAddr(), socket.getLocalPort());
	}
	
	private static SocketWrapperBase<?> getSocketWrapper(Session session)
	{
		// Both fields are read by name from Tomcat's classes; if either is missing,
		// IllegalStateException is thrown.
		return (SocketWrapperBase<?>) readField(readField(session, "wsRemoteEndpoint"), "socketWrapper");
	}
	
	private static Object readField(Object target, String name)
	{
		try
		{
			// getDeclaredField sees only fields declared by the runtime class itself, not
			// inherited ones.
			Field field = target.getClass().getDeclaredField(name);
			// A refusal from the module system is a runtime exception and is not caught below.
			field.setAccessible(true);
			
			return field.get(target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot read " + name + " of " + target.getClass().getName(), e);
		}
	}
}
