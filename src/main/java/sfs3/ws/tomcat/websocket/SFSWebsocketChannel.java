package sfs3.ws.tomcat.websocket;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.Packet;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.events.Event;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.bitswarm.util.ByteUtils;
import com.smartfoxserver.bitswarm.util.IPUtil;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.exceptions.ExceptionMessageComposer;
import com.smartfoxserver.protocol.binary.DefaultPacketCompressor;
import com.smartfoxserver.protocol.binary.PacketHeader;
import com.smartfoxserver.protocol.binary.ProtocolUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.shared.ClientUpgradeParams;
import sfs3.ws.tomcat.shared.WSUpgradeRequestMap;

@ServerEndpoint("/websocket")
public class SFSWebsocketChannel implements IWebSocketChannel
{					
	private final int REQ_BUFFER_SIZE = 4096; // Extra room allocated for fragmented messages
	private final Logger log;
	private final Lock syncLock;
	
	private BitSwarmEngine engine;
	private SmartFoxServer sfs;
	private IConnectionFilter connFilter;
	private ISessionManager sessionManager;
	private WebSocketService webSocketService;
	private IProtocolCodec codec;
	private ByteBuffer bufferedRequest;
	private final EngineStatsCounters statsCounters;
	
	private final int maxIncomingReqSize;
	private final int maxOutgoingQueueSize;
	
	private boolean isWSActive = false;
	private DomainOriginChecker originChecker;
	
	// Packets waiting while an asynchronous write is in progress
	private LinkedList<byte[]> outgoingPacketQueue;
	private boolean isWriting = false;
	/**
	 * Shared by all channels.
	 */
	private static final DefaultPacketCompressor comp = new DefaultPacketCompressor();
	
	// Each SFS WS channel is linked to a JSR-356 WS session
	private Session wsSession;
	
	// Add a reference to the SFS session for internal use
	private ISession sfsSession;
	
	private SocketAddress localAddr, remoteAddr;
	
	// Upgrade params taken from the upgrade request map
	private String originHeaderParam;
	private Map<String, String> customHeaders;

	public SFSWebsocketChannel()
	{
		log = LoggerFactory.getLogger(this.getClass());
		engine = BitSwarmEngine.getInstance();
		sfs = SmartFoxServer.getInstance();
		statsCounters = engine.getStatsCounters();
		
		connFilter = engine.getSocketAcceptor().getConnectionFilter();
		sessionManager = engine.getSessionManager();
		outgoingPacketQueue = new LinkedList<byte[]>();
		
		// Get max request size
		maxIncomingReqSize = engine.getConfiguration().getMaxIncomingRequestSize();
		maxOutgoingQueueSize = engine.getConfiguration().getSessionTcpPacketQueueMaxSize();
		
		// This service is used to notify sfs-level events
		webSocketService = (WebSocketService) engine.getServiceByName("webSocketEngine");
		codec = webSocketService.getProtocolCodec();
		isWSActive = sfs.getConfigurator().getServerSettings().webServer.isWSActive;
		syncLock = new ReentrantLock();
		
		originChecker = new DomainOriginChecker(sfs.getConfigurator().getServerSettings().webServer.allowedWebsocketOrigins);
	} 
	
	public boolean isConnected() 
	{
		return wsSession.isOpen();
	}

	@OnOpen
    public void onOpenEvent(Session wsSession, EndpointConfig cfg)
    {
		// If WebSocket is disabled, immediately close the channel
		if (!isWSActive)
		{
			closeWSSession(wsSession);
			return;
		}

		// Store local and remote address for channel
		remoteAddr = IPExtractor.getRemoteAddress(wsSession);
		localAddr = IPExtractor.getLocalAddress(wsSession);
		
		// Retrieve the upgrade parameters stored in the map, using 
		// the "remoteAddr" string value as key
		checkUpgradeRequest();
		
		
		// Check the remote connection
		String remoteAddress = IPUtil.getIP(remoteAddr);
		
		String host = null;
		
		try
		{
			if (originHeaderParam != null)
			{
				URI uri = new URI(originHeaderParam);
				// Any parse failure leaves host null, and checkOrigin decides whether a null host
				// is accepted.
				host = uri.toURL().getHost();
			}
		}
		catch (Exception e)
		{
			// Malformed origin: host stays null
		}
		
		if (!originChecker.checkOrigin(host))
		{
			// wsSession and sfsSession are not set on this path, so onCloseEvent returns early for
			// refused origins.
			closeWSSession(wsSession);
			log.warn("Websocket connection refused from unauthorized origin: " + host + ", " + remoteAddress);
			return;
		}
		
		// Store the websocket session for channel
		this.wsSession = wsSession;

		// Check security and create session
		try 
		{
			connFilter.validateAndAddAddress(remoteAddress);
			// The SFS session is created only after the address passes the connection filter.
			// Binary messages larger than the buffer size set below reach onDataEvent in several
			// parts.
			sfsSession = sessionManager.createWebSocketSession(this, remoteAddress);
			
			// Set incoming buffer size
			wsSession.setMaxBinaryMessageBufferSize(2048);
			
			// Add to manager
			sessionManager.addSession(sfsSession);
			
			// Store custom headers
			if (customHeaders != null)
				sfsSession.setSystemProperty("HttpHeaders", customHeaders);
		}
		catch (RefusedAddressException error)
		{
			log.warn("Refused connection. " + error.getMessage());	
			
			try
			{
				wsSession.close();
			}
			catch (IOException ex)
			{
				log.warn("Error closing websocket session", ex);
			}
		}    
    }

	
	@OnClose
	public void onCloseEvent(Session wsSession)
	{
		// Channels refused at open have no SFS session and need no cleanup.
		if (sfsSession == null)
			return;
		
		// Close WS session
		try
		{
			// Reconnection mode
			if (sfsSession.getReconnectionSeconds() > 0)
			{
				webSocketService.getReconnectionManager().onSessionLost(sfsSession);

				// Signal to listeners that this session was lost and is about to be resurrected
				Event event = new Event("sessionReconnectionTry");
				event.setParameter("session", sfsSession);
				engine.dispatchEvent(event);				
			}
			
			// Disconnection mode (if not already done by a forced kill or disconnection)
			else if (sfsSession.isConnected())
			{
				sfsSession.setConnected(false);
				sessionManager.onSocketDisconnected(sfsSession);
			}
		}
		catch (IOException ex)
		{
			ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
			emc.setDescription("Error during websocket session close");
			log.warn(emc.toString());
		}
	}

	@OnMessage
	public void onDataEvent(byte[] data, boolean isComplete, Session session)
	{
		// If WebSocket is disabled, ignore incoming data
		if (!isWSActive)
			return;
		
		if (isComplete)
		{
			try
			{
				// Complete binary message received
				if (bufferedRequest == null)
				{
					bufferedRequest = ByteBuffer.wrap(data);
				}
				
				// multi-fragmented messages
				else
				{				
					// Append last sequence
					bufferedRequest = bufferIncomingData(data, isComplete);
					// Appended data leaves the position at the end; flipping makes the assembled
					// bytes readable from the start. A single-part message is wrapped directly and
					// already reads from position zero.
					bufferedRequest.flip();
				}
				
				processRequest(bufferedRequest, session);
			}
			finally
			{
				// Cleared even when processing throws, so the next message never starts with
				// leftover fragments.
				bufferedRequest = null;
			}
		}
		else
		{
			if (bufferedRequest == null)
				bufferedRequest = ByteBuffer.allocate(data.length + REQ_BUFFER_SIZE);
			
			// The return value is not needed here because the method updates the field itself.
			bufferIncomingData(data, isComplete);
		}
	}
	
	private ByteBuffer bufferIncomingData(byte[] incoming, boolean isLast)
	{
		if (incoming.length > bufferedRequest.remaining())
		{
			// In write mode the limit equals the capacity, so capacity minus remaining is the
			// number of bytes already buffered. For example, a first part of 1000 bytes gets
			// capacity 5096, leaving 4096 free. A next part of 5000 bytes gives usedSize 1000 and
			// expectedNewSize 6000. The new buffer is 10096 bytes, or exactly 6000 if this is the
			// last part.
			int usedSize = bufferedRequest.capacity() - bufferedRequest.remaining();
			int expectedNewSize = usedSize + incoming.length;
			int newBufferSize = (isLast ? expectedNewSize : expectedNewSize + REQ_BUFFER_SIZE);

			// Guard: check size						
			checkPacketSize(expectedNewSize);

			// Allocate new buffer&save state
			ByteBuffer oldBuffer = bufferedRequest; 
			bufferedRequest = ByteBuffer.allocate(newBufferSize);

			// Copy old data to new buffer
			bufferedRequest.put(oldBuffer.array(), 0, usedSize);

			// Add last incoming seq
			bufferedRequest.put(incoming);
		}
		else
		{
			bufferedRequest.put(incoming);
		}
		
		return bufferedRequest;
	}
	
	@OnError
	public void onErrorEvent(Throwable error)
	{
		// Close the session on error
		if (wsSession != null && wsSession.isOpen())
		{
			closeWSSession(wsSession);
		}
	}

	
	private void processRequest(ByteBuffer bb, Session session)
	{
		// Decode header
		byte headerByte = bb.get();
		PacketHeader ph = ProtocolUtils.decodeFirstHeaderByte(headerByte);
		
		// Get data size
		int size = getPacketSize(bb, ph.isBigSized());
		int originalSize = size;
		
		// Guard: check size
		checkPacketSize(size);
		
		// Create fixed size array and fill it with the message
		byte[] binData = new byte[size];
		bb.get(binData);

		try
		{
			// Proceed to decompress if necessary
			if (ph.isCompressed())
			{
				binData = comp.uncompress(binData);
				size = binData.length;
				
				// Guard: check uncompressed size
				checkPacketSize(size);
			}
			
			// Stats
			statsCounters.incReadWsBytes(size);
			statsCounters.incReadWsPackets();
			sfsSession.addReadBytes(size);
			
			// Build the Packet object
			IPacket packet = new Packet();
			packet.setData(binData);
			packet.setSender(sfsSession);
			packet.setOriginalSize(size);	// This may be different if compressed
			packet.setTransportType(TransportType.TCP);
			packet.setEncrypted(session.isSecure());
			packet.setRaw(ph.isRaw());
			
			if (log.isDebugEnabled())
			{
				if (ph.isCompressed())
					log.debug(String.format(" (cmp: %sb / %sb)", originalSize, size));
				
				if (binData.length < 2048)
					log.debug(ByteUtils.hexDump(binData));
			}
			
			// Set the codec to rebuild from binary data
			codec.onPacketRead(packet);

		}
		catch (Exception ex)
		{
			statsCounters.incDroppedInWsPackets();
			ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
			emc.setDescription("Error during websocket data read");
			log.warn(emc.toString());
		}
	}
	
	private int getPacketSize(ByteBuffer bb, boolean isBigSize)
	{
		if (isBigSize)
		{
			return bb.getInt();
		}
		else
		{
			int msb = bb.get() & 0xff; // mask signedness
			int lsb = bb.get() & 0xff;
			
			// Two-byte big-endian length, for example 0x01, 0x2C gives 1 * 256 + 44 = 300.
			return msb * 256 + lsb;
		}
	}
	
	public SocketAddress getLocalAddress() 
	{
		return localAddr;
	}

	public SocketAddress getRemoteAddress() 
	{
		return remoteAddr;
	}

	public ISession getSFSSession() 
	{
		return sfsSession;
	}

	@Override
	public Object getWSSession() 
	{
		return wsSession;
	}

	/*  
	 * ====================================================================================================
	 * Non-blocking write operation. Writes are delegated to the asynchronous remote endpoint;
	 * while a write is pending, further packets are queued and sent when the previous one completes.
	 * ====================================================================================================
	 */
	@Override
	public void write(byte[] message)
	{
		syncLock.lock();
		
		try
		{
			// WebSocket session is active
			if (wsSession.isOpen())
			{
				// Only one asynchronous send is outstanding at a time. Later packets wait in the
				// queue and are sent one by one from onWriteResult.
				if (isWriting)
				{
					enqueuePacket(message);
				}
				else
				{
					isWriting = true;
					_write(message);
				}
			}
			
			// Session is frozen (either ws suspended or just re-created). Queue the packet.
			else if (sfsSession.isFrozen())
			{
				// Frozen sessions keep their packets so they can be handed to the reconnected
				// channel. In any other closed state the packet is dropped.
				enqueuePacket(message);
			}
				
			// else: other cases are ignored
		}
		finally
		{
			syncLock.unlock();
		}
	}
	
	
	private void enqueuePacket(byte[] packet)
	{
		// Because the comparison is less-or-equal, the queue can hold up to maxOutgoingQueueSize +
		// 1 packets before new ones are counted as dropped.
		if (outgoingPacketQueue.size() <= maxOutgoingQueueSize )
		{
			outgoingPacketQueue.addLast(packet);
		}
		else
		{
			statsCounters.incDroppedOutWsPackets();
		}
	}
	
	
	private void _write(byte[] message)
	{
		try
		{
			wsSession.getAsyncRemote().sendBinary(ByteBuffer.wrap(message), this::onWriteResult);
			// Counters are increased when the send is submitted, before its outcome is known.
			statsCounters.incWrittenWsBytes(message.length);
			statsCounters.incWrittenWsPackets();
			sfsSession.addWrittenBytes(message.length);
		}
		catch (Exception ex)
		{
			log.warn("Websocket write error: {}, Session: {}", ex.getMessage(), getSFSSession().toString());
			
			// No result will come for this send: go on as if it had completed
			onWriteResult(null);
		}		
	}
	
	@Override
	public void write(String message) 
	{
		throw new UnsupportedOperationException();
	}
	
	
	public void handleReconnection(ISession currSession, List<byte[]> queuedMessages)
	{
		sfsSession = currSession;
		
		if (queuedMessages.isEmpty())
			return;
		
		// Lock writes while the queue is replaced and the first packet is sent
		try
		{
			syncLock.lock();
			
			// The passed list itself becomes the queue, and it must be a LinkedList or the cast
			// fails. An empty list returns earlier and leaves the current queue in place.
			outgoingPacketQueue = (LinkedList<byte[]>) queuedMessages;
			isWriting = true;
			_write(outgoingPacketQueue.removeFirst());
		}
		finally
		{
			syncLock.unlock();
		}
	}
	
	
	public List<byte[]> getQueuedMessages()
	{
		syncLock.lock();
		
		// Callers get a copy taken under the lock, so later queue changes do not affect it.
		LinkedList<byte[]> messages = new LinkedList<>(outgoingPacketQueue);
		syncLock.unlock();
		
		return messages;
	}
	
	@Override
	public void close()
	{
		closeWSSession(wsSession);
	}

	private void onWriteResult(SendResult result)
	{
		// We need to synchronize the queue status with writes 
		syncLock.lock();

		try
		{
			// The send result is not inspected; the next packet is sent whether or not the
			// previous one succeeded. isWriting is cleared only when nothing is left or the socket
			// is closed, so a later write starts a fresh send.
			if (!outgoingPacketQueue.isEmpty() && wsSession.isOpen())
			{
				_write(outgoingPacketQueue.removeFirst());
			}
			else
			{
				isWriting = false;
			}
		}
		finally
		{
			syncLock.unlock();
		}
		
	}
	
	private void closeWSSession(Session session)
	{
		try
		{
			session.close();
		}
		catch (IOException ex)
		{
			log.warn("Error closing websocket session", ex);
		}
	}
	
	private void checkPacketSize(int size)
	{
		if (size > maxIncomingReqSize)
		{
			User user = sfs.getUserManager().getUserBySession(sfsSession);
			
			String message = String.format("Refused WebSocket request. Too large: %s, From: %s ",
												(size > 1024 ? (size / 1024) + "KB" :size), (user != null ? user : sfsSession));
			
			statsCounters.incDroppedInWsPackets();
			throw new IllegalStateException(message);
		}
	}
	
	private void checkUpgradeRequest()
	{
		// The first character of the address text is dropped to form the key. Removing the entry
		// means the upgrade data is consumed only once.
		String remoteIpAndPort = remoteAddr.toString().substring(1);
		ClientUpgradeParams upgradeParams = WSUpgradeRequestMap.getInstance().removeAddress(remoteIpAndPort);

		if (upgradeParams != null)
		{
			this.originHeaderParam = upgradeParams.getOrigin();
			this.customHeaders = upgradeParams.getHeaders();
			
			// A port of -1 means the socket's own port is kept alongside the forwarded IP.
			if (upgradeParams.getIp() != null)
				remoteAddr = new InetSocketAddress(upgradeParams.getIp(), upgradeParams.getPort() != -1 ? upgradeParams.getPort() : IPUtil.getPort(remoteAddr));
		}
		else
			log.warn("Upgrade request data not found for: " + remoteIpAndPort);
	}
}
