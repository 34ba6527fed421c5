package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 * Hands the console the session's key; every packet after it is encrypted with that key and the
 * SHello seed.
 */
public class CompanionUtilPacketHandshake
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketHandshake(byte[] key) {
		this.byteBuffer = ByteBuffer.allocate(4 * 2 + 16);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 2 + 16);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(32);
		/* 2: KEY */
		this.byteBuffer.put(key, 0, 16);
	}

	/* Constructor for receive packet */
	// none
}
