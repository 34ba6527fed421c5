/*
 * Parses a received 12-byte little-endian packet with id 18 carrying one status word, which the
 * two flag methods decode bit by bit.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketServerStatus
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketServerStatus(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(18);
	}

	int getStatus() {
		return this.byteBuffer.getInt(4 * 2);
	}

	boolean isCommentViewerOnAir() {
		// The low two bits must equal exactly 2; status 6 gives true, status 3 gives false.
		if (((this.getStatus() & 3) ==
			 2))
		{
			return true;
		}else{
			return false;
		}
	}

	boolean isOskOpened() {
		// Tests bit 2 alone; status 6 gives true.
		if (((this.getStatus() & 4) >>>
			 2) ==
			1)
		{
			return true;
		}else{
			return false;
		}
	}
}
