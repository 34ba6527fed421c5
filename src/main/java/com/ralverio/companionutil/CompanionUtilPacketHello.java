package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 * The session's first packet; the console answers with CompanionUtilPacketSHello.
 */
public class CompanionUtilPacketHello
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketHello(int version) {
		this.byteBuffer = ByteBuffer.allocate(4 * 3);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 3);
		/* 1: PACKET_ID, the same as SHello's */
		this.byteBuffer.putInt(1868784496);
		/* 2: VERSION */
		this.byteBuffer.putInt(version);
	}

	/* Constructor for receive packet */
	// none
}
