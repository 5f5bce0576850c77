/*
 * Exposes the device's rotation-vector sensor to the Unity activity. RegisterGyroSensor subscribes
 * this activity to the sensor, each onSensorChanged turns a reading into a rotation matrix and
 * copies negated entries of two of its rows into the static dir array, and UnregisterGyroSensor
 * (also run from onDestroy) stops updates. The sensor manager is fetched in onCreate, so
 * registration must come after it.
 */
package com.obsazo.Utils.Activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

@SuppressWarnings ("WeakerAccess")
public class BkomUnityPlayerActivity extends UnityPlayerActivity implements SensorEventListener
{
    private SensorManager sensorManager;
    private float[]       rotationMatrix   = new float[16];
    private boolean       gyroRegistered;
    
    // Element M<row><col> of the 16-float matrix sits at index col*4+row; for example M12 is 2*4+1
    // = 9.
    public static final int M00 = 0, M01 = 4, M02 = 8, M03 = 12;
    public static final int M10 = 1, M11 = 5, M12 = 9, M13 = 13;
    public static final int M20 = 2, M21 = 6, M22 = 10, M23 = 14;
    public static final int M30 = 3, M31 = 7, M32 = 11, M33 = 15;
    // Slots 0 to 2 hold the negated row-1 entries and slots 3 to 5 the negated row-2 entries of
    // the latest matrix. Being static, the array can be read without an instance, and it keeps its
    // last values once updates stop.
    public static       float[] dir = new float[6];
    
    // region LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        UnregisterGyroSensor();
    }
    
    public void onSensorChanged( SensorEvent event)
    {
        // Only rotation-vector events update the matrix; any other sensor type is ignored.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
        {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values.clone());
            // Remaps the matrix in place, passing AXIS_Y and AXIS_X instead of the default X, Y
            // order.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X, rotationMatrix);
            
            dir[0] = -rotationMatrix[M10];
            dir[1] = -rotationMatrix[M11];
            dir[2] = -rotationMatrix[M12];
            dir[3] = -rotationMatrix[M20];
            dir[4] = -rotationMatrix[M21];
            dir[5] = -rotationMatrix[M22];
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy){}
    
    public void RegisterGyroSensor()
    {
        // The flag makes repeated calls do nothing, so the listener is registered at most once
        // until it is unregistered.
        if (!gyroRegistered)
        {
            gyroRegistered = true;
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    
    public void UnregisterGyroSensor()
    {
        if (gyroRegistered)
        {
            gyroRegistered = false;
            sensorManager.unregisterListener(this);
        }
    }
    // endregion
}
