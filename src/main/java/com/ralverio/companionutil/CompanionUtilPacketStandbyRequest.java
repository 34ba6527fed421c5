package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketStandbyRequest
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketStandbyRequest() {
		// Header-only packet of two ints: size 8, then id 26, no payload.
		this.byteBuffer = ByteBuffer.allocate(4 * 2);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 2);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(26);
	}

	/* Constructor for receive packet */
	// none
}
