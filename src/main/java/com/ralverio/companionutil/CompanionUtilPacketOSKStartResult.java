/*
 * Parses the received packet id 13: five little-endian ints (size, id, result, type, max), then an
 * initial string in UTF-16LE that fills the rest of the packet. The constructor decodes the string
 * once and stores it. The int getters read by absolute offset, and the helpers split the type word
 * into bit fields.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketOSKStartResult
	extends CompanionUtilPacket {
	private String	initialStr	= null;

	/* Constructor for send packet */
	// none

	/* Constructor for receive packet */
	CompanionUtilPacketOSKStartResult(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketMinSize(4 * 5);	/* SIZE = 5 * 4 + initial string */
		super.checkPacketId(13);

		/* Get the initial string to byte array */
		byte[] initialStrByte = new byte[super.length() - 4 * 5];

		this.byteBuffer.position(4 * 5);
		this.byteBuffer.get(initialStrByte, 0, initialStrByte.length);
		// Returns position to 0 and limit to capacity after the relative read, leaving the bytes
		// for the absolute getters.
		this.byteBuffer.clear();

		try	{
			this.initialStr = new String(initialStrByte, "UTF-16LE");
		}catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException(
				"UnsupportedEncodingException" + e.getMessage());
		}
	}

	int getResult() {
		return this.byteBuffer.getInt(4 * 2);
	}

	int getType() {
		return this.byteBuffer.getInt(4 * 3);
	}

	int getMax() {
		return this.byteBuffer.getInt(4 * 4);
	}

	String getInitialStr() {
		return this.initialStr;
	}

	/* Input type bits 0-1, extended input type bits 8-9 moved down to bits 2-3 */
	int getInputType() {
		int result = 0;
		int inputType;

		inputType = this.getType() & 3;
		result = result | inputType;

		inputType =
			this.getType() & 0x300;
		// Shifting right by 6 moves bits 8-9 to bits 2-3; for type 0x301, bits 0-1 give 1 and
		// 0x300 >>> 6 gives 0xC, so the result is 13. Type bits 2-3, the multi-line and password
		// flags, never reach this result.
		inputType = (inputType & 0xFFFFFFFF) >>> 6;
		result = result | inputType;

		return result;
	}

	boolean isMultipleLines() {
		if ((this.getType() & 4) != 0) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Tests bit 10 (0x400), just above the input-type bits 8-9.
	 */
	boolean IsAutoCapitalize() {
		if ((this.getType() & 0x400) != 0) {
			return true;
		}else{
			return false;
		}
	}

	boolean isPasswordMode() {
		if ((this.getType() & 8) != 0) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Bits 4-7 of type; for type 0x35 the result is 3.
	 */
	int getActionType() {
		return (this.getType() & 0xf0) >>>
			4;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("result[" + this.getResult() + "],");
		sb.append("type[" + this.getType() + "],");
		sb.append("max[" + this.getMax() + "],");
		sb.append("initialStr[" + this.getInitialStr() + "]");
		return sb.toString();
	}
}
