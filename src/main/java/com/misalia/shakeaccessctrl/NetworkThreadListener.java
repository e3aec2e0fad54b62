package com.misalia.shakeaccessctrl;

public interface NetworkThreadListener {
	public void onNetworkTheadReceive(byte[] data, int len);
}
