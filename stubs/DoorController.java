// Stand-in for the door controller, a device outside this program. It takes the door frames that
// ShakeActivity sends, prints the door ID and the user code each carries and answers '%', as the
// door does when it opens. Usage: DoorController <port>

import com.misalia.shakeaccessctrl.EncryptCalculate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class DoorController {
	private static final String LOG_TAG = "DoorController";

	public static void main(String[] args) throws Exception {
		System.loadLibrary("ShakeAccessCtrlJni");
		EncryptCalculate encrypt = new EncryptCalculate();
		int nPort = Integer.parseInt(args[0]);
		DatagramSocket socket = new DatagramSocket(nPort);
		System.out.println(LOG_TAG + ": listening on port " + nPort);
		byte[] buf = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			//frame: G H I J, enc(door id, user code: 4 bytes each, low byte first), crc of the 12 bytes before
			byte[] crc = new byte[4];
			encrypt.crc(buf, 12, crc);
			byte[] data = new byte[8];
			if (packet.getLength() != 16 || buf[0] != 'G' || buf[1] != 'H' || buf[2] != 'I' || buf[3] != 'J') {
				System.out.println(LOG_TAG + ": dropped, not a door frame (length " + packet.getLength() + ")");
			} else if (!Arrays.equals(crc, Arrays.copyOfRange(buf, 12, 16))) {
				System.out.println(LOG_TAG + ": dropped, bad crc");
			} else {
				encrypt.decrypt(Arrays.copyOfRange(buf, 4, 12), 8, data, 8);
				int nID = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
				int nAreaCode = data[6] & 0xFF;
				int nCardID = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
				System.out.println(String.format("%s: open door %d for user %03d%05d", LOG_TAG, nID, nAreaCode, nCardID));
				socket.send(new DatagramPacket(new byte[] { '%' }, 1, packet.getSocketAddress()));
			}
		}
	}
}
