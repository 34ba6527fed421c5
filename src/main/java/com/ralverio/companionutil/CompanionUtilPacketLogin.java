package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;

/*
 * @ingroup CompanionUtilPacket
 * Logs the signed-in user in to the console; answered by CompanionUtilPacketLoginResult.
 */
public class CompanionUtilPacketLogin
	extends CompanionUtilPacket {
	/* Field sizes in bytes, each a UTF-8 string padded with zeros */
	private static final int CREDENTIAL_SIZE = 64;
	private static final int CODE_SIZE = 16;
	private static final int APP_NAME_SIZE = 64;
	private static final int MODEL_SIZE = 32;
	private static final int OS_VERSION_SIZE = 16;

	/* Constructor for send packet */
	CompanionUtilPacketLogin(String credential,
		String passCode,
		String pinCode,
		String appName,
		String modelName,
		String osVersion)
	{
		/* SIZE = 2*4 + the string fields */
		int size = 4 * 2 + CREDENTIAL_SIZE + CODE_SIZE * 2 + APP_NAME_SIZE + MODEL_SIZE + OS_VERSION_SIZE;
		this.byteBuffer = ByteBuffer.allocate(size);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		/* 0: PACKET_SIZE */
		this.byteBuffer.putInt(size);
		/* 1: PACKET_ID */
		this.byteBuffer.putInt(30);
		/* 2: the strings */
		putString(credential, CREDENTIAL_SIZE);
		putString(passCode, CODE_SIZE);
		putString(pinCode, CODE_SIZE);
		putString(appName, APP_NAME_SIZE);
		putString(modelName, MODEL_SIZE);
		putString(osVersion, OS_VERSION_SIZE);
	}

	/* A string cut to fit its field; the rest of the field stays zero */
	private void putString(String value, int fieldSize) {
		int start = this.byteBuffer.position();
		try {
			this.byteBuffer.put(CipherDataOutputStream.truncateToBytes(value, fieldSize, "UTF-8").getBytes("UTF-8"));
		} catch (CharacterCodingException | UnsupportedEncodingException e) {
			/* Never reached here... */
		}
		this.byteBuffer.position(start + fieldSize);
	}

	/* Constructor for receive packet */
	// none
}
