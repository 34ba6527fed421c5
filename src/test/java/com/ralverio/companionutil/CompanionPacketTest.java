/*
 * Checks the companion packets, the cipher streams and the wakeup. standbyResult pads a
 * standby-result packet with zeros out to the given size. At 12 bytes the packet parses, while 16
 * bytes no longer match the packet's size field. The same 12 bytes are refused as SHello and as
 * screen status, which expect a different size and id. One output stream and one input stream are
 * set up with the same IV and key; two packets are written and then read back in order. An
 * eight-byte key, or a read past the end, throws.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompanionPacketTest
{
	private static ByteBuffer standbyResult(int size)
	{
		return ByteBuffer.wrap(Arrays.copyOf(new CompanionUtilPacketStandbyResult(5).getBytes(), size));
	}

	@Test
	public void aPacketOfTheWrongSizeOrIdIsRefused() throws Exception
	{
		assertEquals(5, new CompanionUtilPacketStandbyResult(standbyResult(12)).getResult());
		// the size field says 12, the packet holds 16
		assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketStandbyResult(standbyResult(16)));
		// a packet of 12 where SHello has 36
		assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketSHello(standbyResult(12)));
		// id 27 where the screen status has 24
		assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketScreenStatus(standbyResult(12)));
	}

	@Test
	public void encryptedWritesReadBackInOrder() throws Exception
	{
		// The IV is 16 zero bytes and the key is 16 bytes. Both streams must be given the same
		// pair.
		byte[] iv = new byte[16], key = "0123456789abcdef".getBytes("UTF-8");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		CipherDataOutputStream out = new CipherDataOutputStream(sent);
		out.initCipher(iv, key);
		out.setEncryptMode(true);
		byte[] change = new CompanionUtilPacketOSKChangeStrings(1, 2, 3, 4, 5, "ab").getBytes();
		// The writes return 32 and 16, and the first 32 bytes sent differ from the plain packet's
		// bytes.
		assertEquals(32, out.write(change));
		assertEquals(16, out.write(new CompanionUtilPacketStandbyResult(7).getBytes()));
		assertNotEquals(ByteBuffer.wrap(change), ByteBuffer.wrap(sent.toByteArray(), 0, 32));

		CipherDataInputStream in = new CipherDataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		in.initCipher(iv, key);
		in.setEncryptMode(true);
		byte[] buf = new byte[64];
		// Each read returns one packet in the order it was written, and a third read throws
		// IOException.
		int length = in.read(buf);
		assertEquals("ab", new CompanionUtilPacketOSKChangeStrings(ByteBuffer.wrap(Arrays.copyOf(buf, length))).getChangeStr());
		length = in.read(buf);
		assertEquals(7, new CompanionUtilPacketStandbyResult(ByteBuffer.wrap(Arrays.copyOf(buf, length))).getResult());
		assertThrows(IOException.class, () -> in.read(buf));
		assertThrows(CipherException.class, () -> in.initCipher(iv, new byte[8]));
	}

	@Test
	public void aWakeupNotStartedCanBeStopped()
	{
		// Stopping a wakeup that was never started completes without throwing.
		new CompanionUtilWakeup("127.0.0.1", 9, "1001").stopWakeup();
	}
}
