/*
 * Checks that AccelerometerManager, created with engine id 7, forwards shadow sensor events to the
 * engine, read back through ZapboxFroyoCameraTest.engine() as "method id values" strings, and that
 * its sensor listeners follow start, stop, pause and resume. Each scenario builds
 * UnityPlayerActivity and uses its shadow SensorManager to add sensors and inspect the registered
 * listeners.
 */
package com.velvaro;

import static com.velvaro.ZapboxFroyoCameraTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerManagerTest
{
    private Activity activity;
    private ShadowSensorManager sensors;

    @Before
    public void startUnity()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void sensorValuesReachTheEngineNegatedAndFollowPauseAndResume()
    {
        // Both sensors are added before the manager is built; without a gyroscope, hasGyro reports
        // false.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        AccelerometerManager manager = new AccelerometerManager(7, activity);
        ShadowLog.reset();

        manager.startAccelerometer();
        // Gyro support is queried and started separately from the accelerometer, and startGyro
        // reports success as a boolean.
        assertTrue(manager.hasGyro());
        assertTrue(manager.startGyro());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, -2, 9.5f}).setTimestamp(1).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0.5f, 0, -0.25f}).setTimestamp(123456789).build());
        // Every axis is negated: 1, -2, 9.5 becomes -1 2 -9.5, and negating the gyro's 0 yields
        // float -0; only the gyro line includes the event timestamp.
        assertEquals(List.of("supplyAcceleration 7 -1 2 -9.5", "supplyGyro 7 -0.5 -0 0.25 123456789"), engine());

        // Pausing unregisters both sensors, and resuming re-registers the manager itself as the
        // listener for each.
        manager.pause();
        assertTrue(sensors.getListeners().isEmpty());
        manager.resume();
        assertTrue(sensors.hasListener(manager, accelerometer));
        assertTrue(sensors.hasListener(manager, gyroscope));

        // Stopping each sensor removes its listener, so none remain.
        manager.stopGyro();
        manager.stopAccelerometer();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void withoutAGyroscopeStartGyroFails()
    {
        AccelerometerManager manager = new AccelerometerManager(7, activity);
        assertFalse(manager.hasGyro());
        // With no gyroscope, startGyro returns false and registers nothing.
        assertFalse(manager.startGyro());
        assertTrue(sensors.getListeners().isEmpty());
    }
}
