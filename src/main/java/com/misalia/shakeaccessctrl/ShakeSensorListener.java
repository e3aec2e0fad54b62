/*
 * Callback that ShakeSensor calls with 1 when it detects a shake.
 */
package com.misalia.shakeaccessctrl;

public interface ShakeSensorListener {
	public void onShakeSensorChanged(int nOpenGate);
}
