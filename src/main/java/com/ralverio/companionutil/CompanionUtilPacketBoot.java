package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/*
 * @ingroup CompanionUtilPacket
 * Asks the console to start a title; answered by CompanionUtilPacketBootResult.
 */
public class CompanionUtilPacketBoot
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	CompanionUtilPacketBoot(String titleId) {
		// Size, id, then the title id in 16 ASCII bytes padded with zeros.
		this.byteBuffer = ByteBuffer.allocate(4 * 2 + 16);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(4 * 2 + 16);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(10);
		/* 2: TITLE_ID */
		byte[] titleIdByte = titleId.getBytes(Charset.forName("US-ASCII"));
		this.byteBuffer.put(titleIdByte, 0, Math.min(titleIdByte.length, 16));
	}

	/* Constructor for receive packet */
	// none
}
