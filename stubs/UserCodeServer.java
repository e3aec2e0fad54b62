// Stand-in for the access-control system's user-code server, which is outside this program.
// It answers each user-code request of UpgradeActivity with the user code it was started with,
// and prints the acknowledgement that follows. Usage: UserCodeServer <port> <user code>, the
// code being 8 digits: a 3-digit area code (000-255) and a 5-digit card number (00000-65535).

import com.misalia.shakeaccessctrl.EncryptCalculate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UserCodeServer {
	private static final String LOG_TAG = "UserCodeServer";
	private static final EncryptCalculate mEncrypt = new EncryptCalculate();

	public static void main(String[] args) throws Exception {
		System.loadLibrary("ShakeAccessCtrlJni");
		int nPort = Integer.parseInt(args[0]);
		int nAreaCode = Integer.parseInt(args[1].substring(0, 3));
		int nCardID = Integer.parseInt(args[1].substring(3));
		if (args[1].length() != 8 || nAreaCode > 0xFF || nCardID > 0xFFFF) {
			throw new IllegalArgumentException("user code must be 3-digit area 000-255 + 5-digit card 00000-65535: " + args[1]);
		}

		DatagramSocket socket = new DatagramSocket(nPort);
		System.out.println(LOG_TAG + ": listening on port " + nPort + ", user code " + args[1]);
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			byte[] data = new byte[8];
			if (packet.getLength() != 8 || !mEncrypt.decrypt(buf, 8, data, 8)) {
				System.out.println(LOG_TAG + ": dropped, length " + packet.getLength() + " is not 8");
			} else if (!crcReversedOk(data, 4)) {
				System.out.println(LOG_TAG + ": dropped, bad crc");
			} else if (data[0] == 0x47 && data[1] == 0x74) {
				//answer: 4 bytes, then enc(t0 t1 0 0 0 area card(2, big-endian) 0 0 0 0, crc reversed)
				byte[] info = new byte[16];
				info[0] = data[2];
				info[1] = data[3];
				info[5] = (byte) nAreaCode;
				info[6] = (byte) (nCardID >> 8);
				info[7] = (byte) nCardID;
				byte[] crc = new byte[4];
				mEncrypt.crc(info, 12, crc);
				for (int i = 0; i < 4; i++) {
					info[15 - i] = crc[i];
				}
				byte[] answer = new byte[20];
				byte[] encrypted = new byte[16];
				mEncrypt.encrypt(info, 16, encrypted, 16);
				System.arraycopy(encrypted, 0, answer, 4, 16);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				System.out.println(LOG_TAG + ": sent user code " + args[1] + " to " + packet.getSocketAddress());
			} else if (data[0] == 0x25 && data[1] == 0x52) {
				System.out.println(LOG_TAG + ": acknowledged by " + packet.getSocketAddress());
			} else {
				System.out.println(LOG_TAG + ": dropped, unknown start " + data[0] + " " + data[1]);
			}
		}
	}

	//the last 4 of data[0..len+4) are the crc of data[0..len), high byte first
	private static boolean crcReversedOk(byte[] data, int len) {
		byte[] crc = new byte[4];
		mEncrypt.crc(data, len, crc);
		for (int i = 0; i < 4; i++) {
			if (data[len + 3 - i] != crc[i]) {
				return false;
			}
		}
		return true;
	}
}
