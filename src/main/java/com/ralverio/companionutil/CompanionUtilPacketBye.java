package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 * The session's last packet.
 */
public class CompanionUtilPacketBye
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketBye() {
		this.byteBuffer = ByteBuffer.allocate(4 * 3);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 3);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(4);
		/* 2: REASON */
		this.byteBuffer.putInt(0);
	}

	/* Constructor for receive packet */
	// none
}
