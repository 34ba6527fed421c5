/*
 * Builds or parses packet id 16, a fixed 12-byte little-endian packet of size, id and one OPTION
 * int; the receive constructor checks exact size and id, and getOption reads the int at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketOSKControl
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketOSKControl(int option) {
		this.byteBuffer = ByteBuffer.allocate(4 * 3);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 3);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(16);
		/* 2: OPTION */
		this.byteBuffer.putInt(option);
	}

	/* Constructor for receive packet */
	CompanionUtilPacketOSKControl(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		// The order is set on the caller's buffer itself, so the caller sees the change too.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(16);
	}

	int getOption() {
		return this.byteBuffer.getInt(4 * 2);
	}
}
