/*
 * Parses a received 36-byte little-endian packet whose id word must equal 1868784496, exposing the
 * result int at offset 12 and a 16-byte seed from offset 20.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketSHello
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketSHello(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 9);
		super.checkPacketId(1868784496);
	}

	int getResult() {
		return this.byteBuffer.getInt(4 * 3);
	}

	ByteBuffer getSeed() {
		ByteBuffer seed = ByteBuffer.allocate(16);

		this.byteBuffer.position(4 * 5);
		// Copies from offset 20 to the buffer's limit; for a 36-byte packet that is exactly the 16
		// bytes the seed holds, and clear then rewinds both buffers.
		seed.put(this.byteBuffer);
		seed.clear();

		this.byteBuffer.clear();
		return seed;
	}
}
