/*
 * Detects shakes from accelerometer events and calls the listener once for every three strong
 * readings that fall within one second of the first.
 */
package com.avos.mixbit;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports a shake: a few strong jolts within a short time.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	/**
	 * The force, in g, that a reading needs to count as a jolt.
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	/**
	 * Measured from the first jolt of a run, not from the previous one.
	 */
	private static final int SHAKE_WINDOW_MS = 1000;
	private static final int SHAKE_COUNT = 3;

	private final OnShakeListener mListener;
	private long mFirstJoltTime;
	/**
	 * Number of jolts in the current run; zero means no run is open.
	 */
	private int mJoltCount;

	public ShakeDetector(OnShakeListener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// the force in g, 1 at rest
		if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) < SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		long now = System.currentTimeMillis();
		// Starts a new run on the first jolt or once the window has passed. Jolts at 0, 400 and
		// 900 ms fire a shake; at 0, 400 and 1500 ms, the third opens a new run with a count of 1.
		if (mJoltCount == 0 || now - mFirstJoltTime > SHAKE_WINDOW_MS) {
			mFirstJoltTime = now;
			mJoltCount = 0;
		}
		if (++mJoltCount >= SHAKE_COUNT) {
			// Reset before the callback, so the next shake needs three new jolts.
			mJoltCount = 0;
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
