package com.misalia.shakeaccessctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//runs under Robolectric: the native library binds to the class loader that the app's classes use
@RunWith(RobolectricTestRunner.class)
public class EncryptCalculateTest {
	private final EncryptCalculate mEncrypt = new EncryptCalculate();

	@BeforeClass
	public static void loadLibrary() {
		System.loadLibrary("ShakeAccessCtrlJni");
	}

	@Test
	public void oddLengthEncryptsToPaddedBlocksAndDecryptsBack() {
		byte[] in = "0123456789".getBytes();
		byte[] out = new byte[16];
		mEncrypt.encrypt(in, in.length, out, out.length);
		String hex = mEncrypt.toHex(out);
		assertEquals(32, hex.length());
		assertFalse(hex.startsWith(mEncrypt.toHex("01234567".getBytes())));

		byte[] back = new byte[16];
		assertTrue(mEncrypt.decrypt(EncryptCalculate.toByte(hex), 16, back, 16));
		byte[] expected = new byte[16];
		System.arraycopy(in, 0, expected, 0, in.length);
		assertArrayEquals(expected, back);
	}

	@Test
	public void decryptRefusesPartBlocksAndShortOutput() {
		assertFalse(mEncrypt.decrypt(new byte[12], 12, new byte[16], 16));
		assertFalse(mEncrypt.decrypt(new byte[16], 16, new byte[8], 8));
	}

	@Test
	public void crcIsZlibCrc32LowByteFirst() {
		byte[] out = new byte[4];
		mEncrypt.crc("123456789xyz".getBytes(), 9, out);
		assertArrayEquals(new byte[] { 0x26, 0x39, (byte) 0xF4, (byte) 0xCB }, out);
	}
}
