/*
 * Encrypts or passes through outgoing bytes and writes them to an OutputStream, without adding a
 * length header. Callers choose the mode with setEncryptMode. Before an encrypted write they call
 * initCipher, which builds an AES/CBC cipher with no padding in encrypt mode. write pads each
 * message with zeros to a 16-byte multiple so the block cipher accepts it. truncateToBytes is a
 * separate static helper that shortens a string to fit a byte budget in a given charset.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * サーバーにデータを送信する際の送信データの処理内容を規定するクラス.
 * パケットサイズの付与はこのクラスでは行いません。
 * @hide
 */
public class CipherDataOutputStream {
    //暗号化・復号化に使用する鍵の構築対象
    private SecretKeySpec key;

    //暗号化・複合化に使用する配列の構築対象
    private IvParameterSpec iv;

    private Cipher cipher;

    private OutputStream out;

    /** 暗号化しているかのフラグ */
    private boolean encryptMode;

    /**
     * Private, so instances from outside the class always come with a stream through the
     * package-private constructor.
     */
    private CipherDataOutputStream() {}

    CipherDataOutputStream(OutputStream out) {
        this.encryptMode = false;
        this.out = out;
    }

    /**
     * 指定した文字セットで変換した時にmaxBytesを超えないよう、文字列を切り詰める。
     */
    protected static String truncateToBytes(final String s, final int maxBytes, final String charset) throws UnsupportedCharsetException, CharacterCodingException {
        // Returns s unchanged when even the charset's largest bytes-per-char times the length
        // fits. Otherwise it keeps a prefix of at most maxBytes chars and encodes it into a
        // maxBytes buffer; the encoder stops at the first char that would overflow, and after flip
        // the prefix holds only the chars consumed. Example in UTF-8 (at most 3 bytes per char):
        // three chars of 3 bytes each with maxBytes 7 fail both quick checks, two encode into 6
        // bytes, and the first two are returned.
        CharsetEncoder charsetEncoder = Charset.forName(charset).newEncoder();
        if (maxBytes >= charsetEncoder.maxBytesPerChar() * s.length()) {
            return s;    // 最悪ケースのバイト数でも収まる
        }
        CharBuffer input = CharBuffer.wrap(new char[Math.min(s.length(), maxBytes)]);
        s.getChars(0, Math.min(s.length(), input.length()), input.array(), 0);
        // The prefix is checked again because cutting it to maxBytes chars may already make the
        // worst case fit.
        if (maxBytes >= charsetEncoder.maxBytesPerChar() * input.limit()) {
            return input.toString();    // 最悪ケースのバイト数でも収まる
        }
        ByteBuffer output = ByteBuffer.allocate(maxBytes);
        charsetEncoder.reset();
        CoderResult result = input.hasRemaining() ?
                charsetEncoder.encode(input, output, true) : CoderResult.UNDERFLOW;
        if (result.isUnderflow()) { // done reading input?
            charsetEncoder.flush(output);
        }
        ((Buffer) input).flip();
        return input.toString();
    }

    /**
     * 暗号化などの処理を施した後のデータを送信する.
     * 送信する前のデータのバイトサイズが16の倍数でない場合、暗号化処理を行えないので
     * 16の倍数になるまで0でパディングする。
     * @param b 送信する前のデータ
     * @return 実際にネットワークに送信したByte数
     * @throws IOException ネットワーク送信処理中に発生
     */
    final int write(byte[] b) throws IOException, CipherException {
        byte[] sendByte;
        int sendLength = 0;
        if(encryptMode){
            // Rounds the length up to whole blocks: 20 bytes become 32 and 16 stay 16. An empty
            // array becomes one 16-byte block of zeros, since (-1)/16 is 0 in Java.
            int count = ((b.length - 1) / 16 + 1) * 16;
            byte[] stuffData = Arrays.copyOf(b, count);

            // update keeps CBC state across calls and doFinal is never called, so each write
            // continues the chain from the previous one; the receiver must decrypt the same blocks
            // in the same order.
            sendByte = cipher.update(stuffData);
            // The count returned is the padded length, not b.length, matching the bytes put on the
            // wire.
            sendLength = count;

        } else {
            sendByte = b;
            sendLength = sendByte.length;
        }
        out.write(sendByte);

        //実際に送信したByte数を返す
        return sendLength;
    }

    /**
     * 暗号化モードを設定する.
     * @param encrypt 暗号化に使用するかのフラグ
     */
    final void setEncryptMode(boolean encrypt) {
        CipherDataInputStream.logVerbose("CipherDataOutputStream : setEncryptMode[" + encrypt + "]");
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
        if (key.length == 16) {
            // Keys and IVs must be exactly 16 bytes; anything else throws CipherException before
            // the cipher is replaced.
            this.key = new SecretKeySpec(key, "AES");
        } else {
            throw new CipherException("illegal Key length");
        }

        //暗号化、復号化に使用する配列を構築する
        if (iv.length == 16) {
            this.iv = new IvParameterSpec(iv);
        } else {
            throw new CipherException("illegal iv length");
        }

        //暗号化、複合化の処理方式を指定して、暗号化、復号化情報を保持するクラスを作成する
        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new CipherException("NoSuchAlgorithmException");
        } catch (NoSuchPaddingException e) {
            throw new CipherException("NoSuchPaddingException");
        }

        //暗号化の初期化を行う
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
        } catch (InvalidKeyException e) {
            throw new CipherException("InvalidKeyException");
        } catch (InvalidAlgorithmParameterException e) {
            throw new CipherException("InvalidAlgorithmParameterException");
        }
    }
}
