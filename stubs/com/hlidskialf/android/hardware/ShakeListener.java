/*
 * Stand-in for the ShakeListener library class (com.hlidskialf.android.hardware), written for this
 * project. It listens to the accelerometer and reports a shake: three hard swings, each against the
 * direction of the one before, within about a second.
 */
package com.hlidskialf.android.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener {
	/**
	 * Change of the acceleration vector, in m/s^2, between two readings at least SAMPLE_NS apart,
	 * that counts as a swing. A device at rest changes by a fraction of 1 m/s^2 (noise only);
	 * walking or turning the device stays well below this.
	 */
	private static final float FORCE_THRESHOLD = 13f;
	/** Readings are compared at least this far apart (ns), whatever rate the sensor delivers. */
	private static final long SAMPLE_NS = 50L * 1000 * 1000;
	/** All the swings of one shake must fall within this time (ns) of the first one. */
	private static final long SHAKE_WINDOW_NS = 1000L * 1000 * 1000;
	/** Number of swings, each against the direction of the one before, that make a shake. */
	private static final int SHAKE_SWINGS = 3;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private OnShakeListener mListener;
	private boolean mRegistered;

	// The reading that the next one is compared with.
	private boolean mHasLast;
	private long mLastTime;
	private float mLastX;
	private float mLastY;
	private float mLastZ;

	// The swings counted so far, and the change that made the last one.
	private int mSwings;
	private long mFirstSwingTime;
	private float mSwingX;
	private float mSwingY;
	private float mSwingZ;

	/**
	 * Starts listening right away. A device without an accelerometer simply never reports a shake.
	 */
	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager == null ? null
				: mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		resume();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	/** Stops listening to the accelerometer until resume(). */
	public void pause() {
		if (mRegistered) {
			mSensorManager.unregisterListener(this);
			mRegistered = false;
		}
	}

	/** Listens to the accelerometer again, starting from a clean count. */
	public void resume() {
		// A missing accelerometer or sensor service makes resume() quietly do nothing in this
		// stub, whereas the library's resume() throws UnsupportedOperationException when sensors
		// or the accelerometer are not supported.
		if (mRegistered || mAccelerometer == null) {
			return;
		}
		mHasLast = false;
		mSwings = 0;
		mRegistered = mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values == null || event.values.length < 3) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		long now = event.timestamp;

		if (!mHasLast || now < mLastTime) {
			mHasLast = true;
			mLastTime = now;
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mSwings = 0;
			return;
		}
		if (now - mLastTime < SAMPLE_NS) {
			return;
		}
		float dx = x - mLastX;
		float dy = y - mLastY;
		float dz = z - mLastZ;
		mLastTime = now;
		mLastX = x;
		mLastY = y;
		mLastZ = z;

		if (Math.sqrt(dx * dx + dy * dy + dz * dz) < FORCE_THRESHOLD) {
			return;
		}

		if (mSwings > 0) {
			if (now - mFirstSwingTime > SHAKE_WINDOW_NS) {
				// Too slow: this swing starts a new count.
				mSwings = 0;
			} else if (dx * mSwingX + dy * mSwingY + dz * mSwingZ >= 0) {
				// Same direction as the last swing: still the same swing.
				return;
			}
		}
		if (mSwings == 0) {
			mFirstSwingTime = now;
		}
		mSwings++;
		mSwingX = dx;
		mSwingY = dy;
		mSwingZ = dz;

		if (mSwings >= SHAKE_SWINGS) {
			mSwings = 0;
			if (mListener != null) {
				mListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
