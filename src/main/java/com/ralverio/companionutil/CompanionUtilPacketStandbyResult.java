/*
 * Builds or parses packet id 27, a fixed 12-byte little-endian packet of size, id and a RESULT int
 * at offset 8. The send constructor writes all three words, and the receive constructor checks
 * exact size and id on a given buffer.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketStandbyResult
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketStandbyResult(int result) {
		this.byteBuffer = ByteBuffer.allocate(4 * 3);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 3);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(27);
		/* 2: RESULT */
		this.byteBuffer.putInt(result);
	}

	/* Constructor for receive packet */
	CompanionUtilPacketStandbyResult(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(27);
	}

	/**
	 * Absolute read, so it works after construction in either direction without rewinding the
	 * buffer.
	 */
	int getResult() {
		return this.byteBuffer.getInt(4 * 2);
	}
}
