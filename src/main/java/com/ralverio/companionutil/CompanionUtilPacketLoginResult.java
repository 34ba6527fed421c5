package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 * The console's answer to CompanionUtilPacketLogin; a result of 0 is success.
 */
public class CompanionUtilPacketLoginResult
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketLoginResult(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(7);
	}

	int getResult() {
		return this.byteBuffer.getInt(4 * 2);
	}
}
