package com.misalia.shakeaccessctrl;

//加解密类: encrypt, decrypt and crc are computed in the JNI library ShakeAccessCtrlJni,
//which must be loaded (System.loadLibrary) before they are called
public class EncryptCalculate {

	//encrypts in[0..inLen), zero-padded to outLen bytes, block by block (8 bytes) into out
	public native void encrypt(byte[] in, int inLen, byte[] out, int outLen);

	//decrypts in[0..inLen) into out; false when inLen is not whole blocks or out is too small
	public native boolean decrypt(byte[] in, int inLen, byte[] out, int outLen);

	//CRC-32 (as zlib) of data[0..len) into out[0..3], low byte first
	public native void crc(byte[] data, int len, byte[] out);

	public String toHex(byte[] bytes) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			str.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return str.toString();
	}

	public static byte[] toByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
