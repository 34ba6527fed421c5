/*
 * Reads length-prefixed packets from an InputStream, either as plain bytes or as AES/CBC blocks
 * decrypted with no padding. Callers choose the mode with setEncryptMode. For encrypted input they
 * must call initCipher before read, because the cipher field stays null until then. read first
 * pulls a 4-byte little-endian length header through readFully and then the body. In encrypted
 * mode the header sits inside the first 16-byte block, so one whole block is read and decrypted
 * before the length is known. The static log helpers forward to the CompanionUtilLogger singleton
 * and are called from other classes too.
 */
package com.ralverio.companionutil;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** @hide */
public class CipherDataInputStream {
	private boolean encryptMode;
	private InputStream in;
	private Cipher cipher;

    /**
     * Leaves the stream unset and encryptMode false; only the package-private constructor supplies
     * a stream.
     */
    public CipherDataInputStream(){

    }

	CipherDataInputStream(InputStream in) {
		this.encryptMode = false;
		this.in = in;
	}

	public static void logVerbose(final String msg) {
		CompanionUtilLogger.getInstance().log(Log.VERBOSE, msg);
	}

	/**
	 * Loops until exactly len bytes are stored at dst[offset..offset+len), since one read may
	 * return fewer bytes; end of stream before that throws IOException and leaves dst partly
	 * filled.
	 */
	private void readFully(byte[] dst, final int len, final int offset) throws IOException{
		//指定サイズを読み切るまで受信を繰り返す
		int recvSize;
		int destOffset = offset;
		int leftSize = len;

		while(leftSize>0){
			logDebug("LeftSize=" + leftSize);
			byte[] recvData = new byte[leftSize];
			recvSize = in.read(recvData);
			if(recvSize<0){
				throw new IOException("read < 0");
			}
			System.arraycopy(recvData, 0, dst, destOffset, recvSize);
			destOffset += recvSize;
			leftSize -= recvSize;
		}
	}

	public static void logDebug(final String msg) {
		CompanionUtilLogger.getInstance().log(Log.DEBUG, msg);
	}

	public static void logInfo(final String msg) {
		CompanionUtilLogger.getInstance().log(Log.INFO, msg);
	}

	public static void logWarning(final String msg) {
		CompanionUtilLogger.getInstance().log(Log.WARN, msg);
	}

	public static void logError(final String msg) {
		CompanionUtilLogger.getInstance().log(Log.ERROR, msg);
	}

	/**
	 * 暗号化モードを設定する.
	 * @param encrypt 暗号化に対応しているかのフラグ
	 */
	final void setEncryptMode(boolean encrypt) {
		logVerbose("CipherDataInputStream : setEncryptMode[" + encrypt + "]");
		this.encryptMode = encrypt;
	}

	/**
	 * 暗号化に必要な鍵など情報を持つクラスの初期化処理を行う.
	 * 初期化中にError、Exceptionが発生した場合はCipherExceptionをthrowする!!
	 * @param iv 暗号化に使用する配列
	 * @param key 暗号化に使用する鍵の配列
	 * @throws CipherException
	 */
	final void initCipher(byte[] iv, byte[] key) throws CipherException {
		//鍵を構築する
		SecretKeySpec aesKey = null;
		// Only 16-byte keys (AES-128) and 16-byte IVs are accepted; any other length throws
		// CipherException before a cipher is made.
		if (key.length == 16) {
			aesKey = new SecretKeySpec(key, "AES");
		} else {
			throw new CipherException("illegal Key length");
		}

		//暗号化、復号化に使用する配列を構築する
		IvParameterSpec aesIv = null;
		if (iv.length == 16) {
			aesIv = new IvParameterSpec(iv);
		} else {
			throw new CipherException("illegal iv length");
		}

		//暗号化、復号化の処理方式を指定して、暗号化、復号化情報を保持するクラスを作成する
		try {
			this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException("NoSuchAlgorithmException");
		} catch (NoSuchPaddingException e) {
			throw new CipherException("NoSuchPaddingException");
		}

		//暗号解除の初期化を行う
		try {
			// The cipher keeps its CBC chaining state across update calls and is never finalized,
			// so every block of every packet must be decrypted in arrival order, matching the
			// sender's encryption order.
			this.cipher.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
		} catch (InvalidKeyException e) {
			throw new CipherException("InvalidKeyException");
		} catch (InvalidAlgorithmParameterException e) {
			throw new CipherException("InvalidAlgorithmParameterException");
		}
	}

	/**
	 * Fills buf with one packet and returns the header's length, which counts the 4 header bytes.
	 * In encrypted mode buf needs at least 16 bytes and receives whole decrypted blocks, so bytes
	 * past packetLen up to the next 16 boundary hold block filler.
	 */
	final int read(byte[] buf) throws CipherException, IOException {
		logVerbose("CipherDataInputStream : read");
		//パケットサイズの読み取りを行う
		readFully(buf, 4, 0);

		int packetLen = 0;
		if(encryptMode){
		    // 1ブロック読み込む
			byte[] data = new byte[16];
			// The 4 bytes already read begin the first cipher block; 12 more complete it.
			System.arraycopy(buf, 0, data, 0, 4);
			readFully(data, 12, 4);

			//暗号化されている場合、先頭の1ブロックを復号化する
			byte[] decrypted = cipher.update(Arrays.copyOf(data, 16));
			final String name = "decodedByte";
			logDebug("");
			// The hex dump runs only when verbose logging is enabled.
			if( CompanionUtilLogger.getInstance().isLoggable( Log.VERBOSE ) ) {
				logVerbose("--------------START--------------");
				for (int i = 0; i < decrypted.length; i++) {
					System.out.print(String.format("%02x ", decrypted[i]));
					if (i % 8 == 7) {
						logVerbose("");
					}
				}
				logVerbose("");
				logVerbose("--------------" + name + "--------------");
			}
			//復号化した値を受信データにセットする
			System.arraycopy(decrypted, 0, buf, 0, 16);

			// The first 4 decrypted bytes give the length in little-endian order: bytes 28 00 00
			// 00 mean 40.
			ByteBuffer wrapped  = ByteBuffer.wrap(buf, 0, 4);
			wrapped.order(ByteOrder.LITTLE_ENDIAN);
			packetLen = wrapped.getInt(0);
			logDebug("packetLength=" + packetLen);
			// Example: packetLen 40 needs (40-1)/16 = 2 more blocks, 48 bytes in all; buf.length
			// 48 gives 2 >= 3, false, so it passes, while 32 gives 2 >= 2 and is rejected. Values
			// under 4 can't even cover the header.
			if (packetLen < 4 || (packetLen - 1) / 16 >= buf.length / 16) {
				throw new IOException("illegal packet length");
			}

			// The first block is already decrypted, so this reads only the rest; packetLen 16 or
			// less reads none.
			for(int i = 0;i < (packetLen-1)/16;i++){
				// 1ブロック読み込む
				readFully(data, 16, 0);
				decrypted = cipher.update(Arrays.copyOf(data, 16));
				System.arraycopy(decrypted, 0, buf, (i+1)*16, 16);
			}
		}
		else {
			ByteBuffer wrapped  = ByteBuffer.wrap(buf, 0, 4);
			wrapped.order(ByteOrder.LITTLE_ENDIAN);
			packetLen = wrapped.getInt(0);
			logDebug("packetLength=" + packetLen);
			// The length is checked against buf before the body is read, so the body never goes
			// past buf; packetLen 4 means an empty body, and readFully then reads nothing.
			if (packetLen < 4 || packetLen > buf.length) {
				throw new IOException("illegal packet length");
			}

			//パケットサイズよりパケットの実データの読み取りを行う
			// パケットサイズと4バイト(4バイトずれることはないと想定)
			readFully(buf, packetLen - 4, 4);
		}
    	return packetLen;
    }

}
