package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/*
 * @defgroup CompanionUtilPacket
 * A packet of the console session: a little-endian int with the packet's size (itself included),
 * an int with the packet's id, then the packet's fields.
 */
public abstract class CompanionUtilPacket {
	protected ByteBuffer byteBuffer = null;

	/* The size field */
	int length() {
		return this.byteBuffer.getInt(0);
	}

	int getId() {
		return this.byteBuffer.getInt(4);
	}

	/* The bytes to send */
	byte[] getBytes() {
		return this.byteBuffer.array();
	}

	/* The buffer holds at least size and id, and the size field matches the buffer */
	void checkPacketBasic() throws CompanionUtilPacketCreateException {
		if (this.byteBuffer == null || this.byteBuffer.capacity() < 4 * 2) {
			throw new CompanionUtilPacketCreateException("packet too short");
		}
		if (length() != this.byteBuffer.capacity()) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + length() + "]");
		}
	}

	void checkPacketSize(int size) throws CompanionUtilPacketCreateException {
		if (length() != size) {
			throw new CompanionUtilPacketCreateException("packet size[" + length() + "] != " + size);
		}
	}

	void checkPacketMinSize(int size) throws CompanionUtilPacketCreateException {
		if (length() < size) {
			throw new CompanionUtilPacketCreateException("packet size[" + length() + "] < " + size);
		}
	}

	void checkPacketId(int id) throws CompanionUtilPacketCreateException {
		if (getId() != id) {
			throw new CompanionUtilPacketCreateException("packet id[" + getId() + "] != " + id);
		}
	}
}
