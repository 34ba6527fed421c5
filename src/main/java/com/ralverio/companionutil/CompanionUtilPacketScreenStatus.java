/*
 * Parses a received 12-byte little-endian packet with id 24 whose only payload is the status int
 * at offset 8, which toString also prints.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketScreenStatus
	extends CompanionUtilPacket {

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketScreenStatus(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		// The order is set on the caller's buffer itself, so the caller sees the change.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketSize(4 * 3);
		super.checkPacketId(24);
	}

	public int getStatus() {
		return this.byteBuffer.getInt(4 * 2);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("status[" + this.getStatus() + "]");

		return sb.toString();
	}
}
