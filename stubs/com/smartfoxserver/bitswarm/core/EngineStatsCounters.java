// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.bitswarm.core;

import java.util.concurrent.atomic.AtomicLong;

public class EngineStatsCounters
{
	private final AtomicLong readBbBytes = new AtomicLong();
	private final AtomicLong writtenBbBytes = new AtomicLong();
	private final AtomicLong writtenBbPackets = new AtomicLong();
	private final AtomicLong readWsBytes = new AtomicLong();
	private final AtomicLong readWsPackets = new AtomicLong();
	private final AtomicLong writtenWsBytes = new AtomicLong();
	private final AtomicLong writtenWsPackets = new AtomicLong();
	private final AtomicLong droppedInWsPackets = new AtomicLong();
	private final AtomicLong droppedOutWsPackets = new AtomicLong();
	
	public void incReadBbBytes(long value) { readBbBytes.addAndGet(value); }
	public void incWrittenBbBytes(long value) { writtenBbBytes.addAndGet(value); }
	public void incWrittenBbPackets() { writtenBbPackets.incrementAndGet(); }
	public void incWrittenBbPackets(int value) { writtenBbPackets.addAndGet(value); }
	public void incReadWsBytes(long value) { readWsBytes.addAndGet(value); }
	public void incReadWsPackets() { readWsPackets.incrementAndGet(); }
	public void incWrittenWsBytes(long value) { writtenWsBytes.addAndGet(value); }
	public void incWrittenWsPackets() { writtenWsPackets.incrementAndGet(); }
	public void incDroppedInWsPackets() { droppedInWsPackets.incrementAndGet(); }
	public void incDroppedOutWsPackets() { droppedOutWsPackets.incrementAndGet(); }
}
