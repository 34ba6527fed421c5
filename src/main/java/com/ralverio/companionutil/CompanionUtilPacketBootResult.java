package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 * The console's answer to CompanionUtilPacketBoot; a result of 0 is success.
 */
public class CompanionUtilPacketBootResult
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketBootResult(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(11);
	}

	int getResult() {
		return this.byteBuffer.getInt(4 * 2);
	}
}
