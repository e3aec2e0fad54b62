/*
 * Turns accelerometer readings into one shake event, then pauses detection for about two seconds.
 * After start registers the sensor, onSensorChanged measures how fast the reading changes. Past a
 * threshold it stops listening, reports 1 to the listener and sets a tick count. A background
 * thread posts a message every 500 ms to a Handler, which counts those ticks down and calls start
 * again at zero. destroy stops the sensor and ends that thread.
 */
package com.misalia.shakeaccessctrl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

public class ShakeSensor implements SensorEventListener {

	private Context mContext;
	private SensorManager mSensorManager;
	private ShakeSensorListener mListener;
	private Vibrator vibrator;
	private boolean mbEnable;
	/**
	 * Set by start so that the first reading after each registration is dropped without updating
	 * the stored values.
	 */
	private boolean mbFirst;

	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	/**
	 * Number of 500 ms ticks left before start is called again; 0 means no restart is pending.
	 */
	private int m_nTimerCount;
	private int m_nTimerDelaySecond;
	private ShakeSensor mThis;
	private Thread mTimerThread;

	/**
	 * Minimum milliseconds between processed readings; it also keeps the speed divisor at 70 or
	 * more.
	 */
	private static final int UPTATE_INTERVAL_TIME = 70;
	private static final double SPEED_SHRESHOLD = 3000;

	public ShakeSensor(Context activity) {
		mSensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		vibrator = (Vibrator)activity.getSystemService(
				Context.VIBRATOR_SERVICE );

		m_nTimerCount = 0;
		m_nTimerDelaySecond = 2;
		mThis = this;

		// The timer thread runs from construction until destroy, whether or not the sensor has
		// been started.
		mTimerThread = new Thread(new ThreadDelay());
		mTimerThread.start();
	}

	public int start() {
		Sensor sensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_GAME);

		mbEnable = true;
		mbFirst = true;

		return 0;
	}

	public int stop() {
		mSensorManager.unregisterListener(this);
		mbEnable = false;

		return 0;
	}

	public int destroy() {
		stop();
		mTimerThread.interrupt();

		return 0;
	}

	public int vibrate(int nDelayM) {

		int nDelay = nDelayM;

		// Durations under 100 ms are raised to 100, so vibrate(30) vibrates for 100 ms.
		if (nDelay < 100) {
			nDelay = 100;
		}

		vibrator.vibrate(nDelay);

		return 0;
	}

	public void setOnChangeListener(ShakeSensorListener listener) {
		mListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();

		if (mbFirst) {

			// the first reading after start() is skipped
			mbFirst = false;

		} else {
			if ((sensorType == Sensor.TYPE_ACCELEROMETER) && mbEnable) {
				long currentUpdateTime = System.currentTimeMillis();
				long timeInterval = currentUpdateTime - lastUpdateTime;

				if (timeInterval < UPTATE_INTERVAL_TIME)
					return;

				lastUpdateTime = currentUpdateTime;

				// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;

				lastX = x;
				lastY = y;
				lastZ = z;

				// This is the change in the reading per millisecond, scaled by 10000: a change of
				// length 25 over 80 ms gives 25 / 80 * 10000 = 3125, which exceeds the 3000
				// threshold.
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
						+ deltaZ * deltaZ)
						/ timeInterval * 10000;

				if (speed > 1000) {
					Log.i("ShakeSensor", "enter onSensorChanged, speed: " + speed
							+ ", lastX: " + lastX + ", lastY: " + lastY
							+ ", lastZ: " + lastZ);
				}

				if (speed > SPEED_SHRESHOLD && mbEnable) {
					// Unregistering first means one shake is reported only once, and the handler
					// re-enables the sensor later. A listener must already be set by this point.
					stop();

					mListener.onShakeSensorChanged(1);
					// Two seconds at two 500 ms ticks per second gives 4 ticks.
					m_nTimerCount = m_nTimerDelaySecond * 2;
				}
			}
		}
	}

	/**
	 * Built on the thread that constructs this object, so the ticks are counted on that thread
	 * rather than on the timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// timer tick: re-enable the sensor once the delay after a shake has run out
			if (msg.what == 1) {
				if (m_nTimerCount > 0) {
					m_nTimerCount--;

					if (m_nTimerCount <= 0) {
						// start sets mbFirst again, so the first reading after the pause is
						// skipped.
						mThis.start();
					}
				}

			}

		}
	};

	class ThreadDelay implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						Thread.sleep(500);

						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					// destroy() ends the timer
					return;
				} catch (Exception e) {
					// 假设抛出异常(在这里假设),为了进程不结束，把这个异常捕捉
					e.printStackTrace();
				}
			}

		}
	}
}
