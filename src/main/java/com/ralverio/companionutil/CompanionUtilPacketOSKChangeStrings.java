/*
 * Builds or parses packet id 14: seven little-endian ints (size, id, PRE_EDITIDX, PRE_EDITLEN,
 * CARETIDX, EDITIDX, EDITLENCH) followed by the change string in UTF-16LE. The send constructor
 * writes every field into a new buffer. The receive constructor runs the superclass checks on a
 * given buffer and decodes only the string. The int getters read their fields by absolute offset,
 * so the buffer's position does not matter.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * @ingroup CompanionUtilPacket
 */
public class CompanionUtilPacketOSKChangeStrings
	extends CompanionUtilPacket {
	/**
	 * Set only by the receive constructor; on a packet built for sending it stays null.
	 */
	private String	changeStr	= null;

	/* Constructor for send packet */
	CompanionUtilPacketOSKChangeStrings(int preEditIndex,
		int preEditLength,
		int caretIdx,
		int editIndex,
		int editLengthChange,
		String changeStr)
	{
		try	{
			/* Change string type to byte array */
			byte[] changeStrByte = changeStr.getBytes("UTF-16LE");
			/* SIZE = 7*4 + length of changeStr */
			int size = 4 * 7 + changeStrByte.length;

			this.byteBuffer = ByteBuffer.allocate(size);
			this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			/* 0: PACKET_SIZE */
			this.byteBuffer.putInt(size);
			/* 1: PACKET_ID */
			this.byteBuffer.putInt(14);
			/* 2: PRE_EDITIDX */
			this.byteBuffer.putInt(preEditIndex);
			/* 3: PRE_EDITLEN */
			this.byteBuffer.putInt(preEditLength);
			/* 4: CARETIDX */
			this.byteBuffer.putInt(caretIdx);
			/* 5: EDITIDX */
			this.byteBuffer.putInt(editIndex);
			/* 6: EDITLENCH */
			this.byteBuffer.putInt(editLengthChange);

			/* 7: change string */
			this.byteBuffer.put(changeStrByte);
		}catch (UnsupportedEncodingException e) {
			/* Never reached here... */
		}
	}

	/* Constructor for receive packet */
	CompanionUtilPacketOSKChangeStrings(ByteBuffer byteBuffer)
		throws CompanionUtilPacketCreateException
	{
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		super.checkPacketBasic();
		super.checkPacketMinSize(4 * 7);	/* SIZE = 7 * 4 + change str */
		super.checkPacketId(14);

		/* Get the changeStr to byte array */
		byte[] changeStrByte = new byte[super.length() - 4 * 7];
		this.byteBuffer.position(4 * 7);
		this.byteBuffer.get(changeStrByte, 0, changeStrByte.length);
		// Resets position to 0 and limit to capacity after the relative get, leaving the bytes in
		// place for the absolute getters.
		this.byteBuffer.clear();

		try	{
			this.changeStr = new String(changeStrByte, "UTF-16LE");
		}catch (UnsupportedEncodingException e) {
			throw new CompanionUtilPacketCreateException(
				"UnsupportedEncodingException" + e.getMessage());
		}
	}

	int getPreEditIndex() {
		return this.byteBuffer.getInt(4 * 2);
	}

	int getPreEditLength() {
		return this.byteBuffer.getInt(4 * 3);
	}

	int getCaretIdx() {
		return this.byteBuffer.getInt(4 * 4);
	}

	int getEditIndex() {
		return this.byteBuffer.getInt(4 * 5);
	}

	int getEditLengthChange() {
		return this.byteBuffer.getInt(4 * 6);
	}

	String getChangeStr() {
		return this.changeStr;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("preEdIdx[" + this.getPreEditIndex() + "],");
		sb.append("preEdLen[" + this.getPreEditLength() + "],");
		sb.append("caretIdx[" + this.getCaretIdx() + "],");
		sb.append("edIdx[" + this.getEditIndex() + "],");
		sb.append("edLenChg[" + this.getEditLengthChange() + "],");
		sb.append("changeString[" + this.getChangeStr() + "]");
		return sb.toString();
	}
}
