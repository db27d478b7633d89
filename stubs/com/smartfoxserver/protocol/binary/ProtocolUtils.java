// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.protocol.binary;

/**
 * The first header byte of a packet: bit 5 (0x20) compressed, bit 3 (0x08) big-sized (a 4-byte
 * size instead of 2 bytes), bit 4 (0x10) raw.
 */
public class ProtocolUtils
{
	public static final byte COMPRESSED_FLAG = 0x20;
	public static final byte BIG_SIZED_FLAG = 0x08;
	public static final byte RAW_FLAG = 0x10;
	
	public static PacketHeader decodeFirstHeaderByte(byte headerByte)
	{
		return new PacketHeader((headerByte & COMPRESSED_FLAG) != 0, (headerByte & BIG_SIZED_FLAG) != 0, (headerByte & RAW_FLAG) != 0);
	}
}
