package com.misalia.shakeaccessctrl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetworkThread implements Runnable {
	private volatile DatagramSocket mSocket;
	private DatagramPacket mPacket;
	private String desIP;
	private int desPort;
	private int srcPort;
	private byte[] rec = new byte[1024];
	private static NetworkThread mNetworkThread = new NetworkThread();
	private Handler mHandler;
	private final String LOG_TAG = "NetworkThread";
	private NetworkThreadListener mListener = null;

	private NetworkThread() {
		new SendTask().start();
	}

	public static NetworkThread getNetworkThread() {
		return mNetworkThread;
	}

	public static void threadStart() {
		new Thread(NetworkThread.getNetworkThread()).start();
	}

	public void dataSend(byte[] bytes, int len) {
		 try {      	     
	         InetAddress ia = InetAddress.getByName(desIP);  
	         DatagramPacket data = new DatagramPacket(bytes, len, ia, desPort);

	         Log.i(LOG_TAG, "start dataSend ip[" + desIP + "] port[" + desPort + "]  len: " + len);
	         
	         Message msg = new Message();
	         msg.arg1 = 1;
	         msg.obj = data;
	         
	         mHandler.sendMessage(msg);
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	}

	@Override
	public void run() {
		try {
			Log.i(LOG_TAG, "srcPort: " + srcPort);
			mSocket = new DatagramSocket(srcPort);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Exception: " + e);
			return;
		}

		mPacket = new DatagramPacket(rec, rec.length);
		while (!Thread.currentThread().isInterrupted()) {
			try {
				mSocket.receive(mPacket);
				DataReceive();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "Exception: " + e);
			}
		}
	}

	private void DataReceive() {
		Log.i(LOG_TAG, "receive len: " + mPacket.getLength());
		if (mListener != null) {
			mListener.onNetworkTheadReceive(rec, mPacket.getLength());
		}
	}

	public void setIpInfo(String dIp, String dPort, String sPort) {
		desIP = dIp;
		desPort = Integer.parseInt(dPort);
		srcPort = Integer.parseInt(sPort);
		Log.i(LOG_TAG, "desIP:" + desIP + ", desPort:" + desPort + ", srcPort:"
				+ srcPort);
	}

	public void setOnNetworkThreadListener(NetworkThreadListener listener) {
		this.mListener = listener;
	}

	class SendTask extends Thread {
		public void run() {
			super.run();
			Log.i(LOG_TAG, "SendTask run enter!");
			Looper.prepare();
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.arg1) {
					case 1: // 发送数据
						Log.i(LOG_TAG, "start socket send... ");
						try {
							DatagramPacket data = (DatagramPacket) msg.obj;
							mSocket.send(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			};
			Looper.loop();
		}
	}
}
