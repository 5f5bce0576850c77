/*
 * Feeds accelerometer and gyroscope readings from Android's SensorManager to native code
 * identified by a handle given at construction. Each sensor is started and stopped on its own, and
 * its field doubles as a flag: non-null means the sensor was started and not stopped. pause drops
 * every registration but leaves those fields set, so a later resume registers again exactly the
 * sensors that were running. Each reading is negated on all three axes before it is handed to a
 * native method together with the handle.
 */
package com.velvaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

/*
 * Allows sensor data to be sent to the native C++ layer
 */

public class AccelerometerManager implements SensorEventListener {

    private Context mContext = null;
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mGyro = null;

    /**
     * Opaque handle from native code, passed back unchanged on every native call.
     */
    private long mCObject = 0;

    private float [] mRotationMatrix = new float[9];

    /**
     * Package-private, so instances are created only from this package.
     */
    AccelerometerManager(long cObject, Activity context) {
        mCObject = cObject;
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startAccelerometer() {

        // Repeated start calls do nothing while the sensor is already held.
        if(mAccelerometer == null) {

            Log.e("ASG", "STARTING ACCELEROMETER");

            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);

        }

    }

    public void stopAccelerometer() {

        if(mAccelerometer != null) {
            Log.e("ASG", "STOPPING ACCELEROMETER");
            mSensorManager.unregisterListener(this, mAccelerometer);
            mAccelerometer = null;
        }

    }

    public boolean startGyro() {

        boolean started = true;

        if(mGyro == null) {

            Log.e("ASG", "STARTING GYRO");

            // If the device has no gyroscope this stays null, the method returns false, and a
            // later call tries again.
            mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

            if(mGyro == null) {
                started = false;
            } else {
                mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
            }

        }

        // Also true when the gyroscope was already started.
        return started;

    }

    public void stopGyro() {

        if(mGyro != null) {
            Log.e("ASG", "STOPPING GYRO");
            mSensorManager.unregisterListener(this, mGyro);
            mGyro = null;
        }

    }

    @SuppressLint("NewApi")
	public void resume() {
        if(mAccelerometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if(mGyro != null) {
            mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Fields are kept, so resume restarts the same sensors.
     */
    public void pause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Matched by object identity against the sensors held in the fields.
        if(event.sensor == mAccelerometer) {
            // Each axis is flipped in sign; a reading of (1, -9.8, 0) reaches native code as (-1,
            // 9.8, 0).
            float x = event.values[0] * -1;
            float y = event.values[1] * -1;
            float z = event.values[2] * -1;

            supplyAcceleration(mCObject, x, y, z);

        } else if(event.sensor == mGyro) {

            float x = event.values[0] * -1;
            float y = event.values[1] * -1;
            float z = event.values[2] * -1;

						// The event timestamp, in nanoseconds, is passed on only for gyroscope
						// readings.
						supplyGyro(mCObject, x, y, z, event.timestamp);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public native void supplyAcceleration(long cObject, float x, float y, float z);
    public native void supplyGyro(long cObject, float x, float y, float z, long timestamp);

    /**
     * Checks the device's sensor list, whether or not the gyroscope has been started.
     */
    public boolean hasGyro() {
        List<Sensor> gyroscopes = mSensorManager.getSensorList(
                                                               Sensor.TYPE_GYROSCOPE);
        return (gyroscopes.size() > 0);
    }

}
