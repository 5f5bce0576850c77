/*
 * Runs Camera2 against cameras faked through Robolectric's shadow CameraManager and inspects its
 * private fields and methods by reflection. characteristics() describes one device, open() builds,
 * configures and opens a Camera2, and settle() alternately drains the camera thread's looper and
 * the main looper so callbacks posted between the two can run. The scenarios cover choosing a
 * camera by facing, the focus mode, frame-rate range, focus region, flash and torch settings, the
 * short-exposure lock with and without manual-sensor support, and the ISO and exposure arithmetic.
 * Teardown terminates any camera thread that was started.
 */
package com.velvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test
{
    /**
     * A device that offers all three modes, so the code is free to pick its preferred one.
     */
    private static final int[] ALL_AF_MODES = {CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO};

    private Activity activity;
    private CameraManager manager;
    private Camera2 camera;

    /** What a device reports for one camera with YUV output at 1280x720. */
    @SuppressWarnings("unchecked")
    static CameraCharacteristics characteristics(int facing, int level, int orientation, int[] afModes, Range<Integer>[] fpsRanges, int... capabilities)
    {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = shadowOf(characteristics);
        device.set(CameraCharacteristics.LENS_FACING, facing);
        device.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        device.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        device.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
        device.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.0f, 3.75f));
        device.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        device.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        device.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        device.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        device.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        return characteristics;
    }

    @SuppressWarnings("unchecked")
    static Range<Integer>[] ranges(Range<?>... ranges)
    {
        // Java cannot create generic arrays, so the varargs array is cast to the type the
        // characteristics key expects.
        return (Range<Integer>[]) ranges;
    }

    @Before
    public void startUnity()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    @After
    public void endTheCameraThread()
    {
        // Scenarios that only construct a Camera2 still start a camera thread, so it is ended
        // here.
        if (camera != null)
            camera.terminateCameraThread();
    }

    /** Opens a Camera2 as the engine does and lets its camera thread and the main thread settle. */
    private Camera2 open(boolean front)
    {
        camera = new Camera2(activity);
        if (front)
            ReflectionHelpers.callInstanceMethod(camera, "useFrontCamera", ClassParameter.from(boolean.class, true));
        camera.setActivity(activity);
        camera.open();
        settle();
        return camera;
    }

    private void settle()
    {
        Looper looper = ((Camera2.CameraThread) ReflectionHelpers.getField(camera, "mCameraThread")).mHandler.getLooper();
        // Four alternating passes let work bounce between the camera thread and the main thread,
        // such as open, then session creation, then the repeating request.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    private CaptureRequest.Builder request()
    {
        return ReflectionHelpers.getField(camera, "mRequestBuilder");
    }

    @Test
    public void opensTheBackCameraFocusesLightsAndCloses() throws InterruptedException
    {
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 270, ALL_AF_MODES, ranges(new Range<>(30, 30))));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90, ALL_AF_MODES,
                ranges(new Range<>(15, 30), new Range<>(30, 30), new Range<>(24, 30))));
        open(false);

        // Camera "1" is the back-facing one, so selection is by facing rather than by list
        // position.
        assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(camera, "mCameraDevice")).getId());
        assertNotNull(ReflectionHelpers.getField(camera, "mSession"));
        // With continuous video on offer, that mode is put in the preview request.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        // From (15,30), (30,30) and (24,30), the request gets (30,30); compare the (10,30) chosen
        // in the third scenario.
        assertEquals(new Range<>(30, 30), request().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // The region is a 600x600 square centred on the 4000x3000 array: 2000 - 300 = 1700 and
        // 1500 - 300 = 1200, with weight 1000.
        assertArrayEquals(new MeteringRectangle[] {new MeteringRectangle(1700, 1200, 600, 600, 1000)}, request().get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request().get(CaptureRequest.FLASH_MODE));

        // Manual focus switches the repeating request to AUTO and prepares a separate trigger
        // request carrying AF_TRIGGER_START, which triggerAFRequest then sends.
        camera.manualAutoFocus();
        settle();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        CaptureRequest.Builder trigger = ReflectionHelpers.getField(camera, "mAFTriggerRequestBuilder");
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        camera.triggerAFRequest();

        // Torch control is private; after settling, the request's flash mode is TORCH.
        ReflectionHelpers.callInstanceMethod(camera, "useTorch", ClassParameter.from(boolean.class, true));
        settle();
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request().get(CaptureRequest.FLASH_MODE));

        camera.close();
        settle();
        // Closing clears both the session and the device.
        assertNull(ReflectionHelpers.getField(camera, "mSession"));
        assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
        Thread thread = ReflectionHelpers.getField(camera, "mCameraThread");
        camera.terminateCameraThread();
        // Joins for up to five seconds, so a thread that ignores termination fails the check.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aFrontCameraIsMirroredWithItsRotationFlipped()
    {
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90, ALL_AF_MODES, ranges(new Range<>(30, 30))));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90, ALL_AF_MODES, ranges(new Range<>(30, 30))));
        open(true);

        assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(camera, "mCameraDevice")).getId());
        // Both cameras report 90 degrees; the chosen front camera's rotation becomes 360 - 90 =
        // 270 and its frames are mirrored.
        assertEquals(270, (int) ReflectionHelpers.getField(camera, "mCameraRotation"));
        assertEquals(true, ReflectionHelpers.getField(camera, "mMirrorFrames"));
    }

    @Test
    public void focusModesAndFpsRangeFollowWhatTheCameraOffers()
    {
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90,
                new int[] {CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE},
                ranges(new Range<>(10, 20), new Range<>(10, 30), new Range<>(5, 60))));
        open(false);
        // Without continuous video, continuous picture is used for preview and AUTO is kept for
        // triggered focus.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request().get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) ReflectionHelpers.getField(camera, "mBestTriggeredFocusMode"));
        assertEquals(new Range<>(10, 30), request().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void theShortExposureLockTogglesWithManualSensorsAndToastsWithout()
    {
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90, ALL_AF_MODES,
                ranges(new Range<>(30, 30)), CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR));
        open(false);

        // The first toggle, on a device with manual sensors, only locks white balance; the
        // exposure change waits for a capture result confirming the lock.
        camera.toggleCameraLock();
        settle();
        assertEquals(true, request().get(CaptureRequest.CONTROL_AWB_LOCK));
        // The device reports the white balance locked at 16 ms and ISO 400.
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        shadowOf(result).set(CaptureResult.CONTROL_AWB_LOCK, true);
        shadowOf(result).set(CaptureResult.SENSOR_EXPOSURE_TIME, 16000000L);
        shadowOf(result).set(CaptureResult.SENSOR_SENSITIVITY, 400);
        // The callback is invoked directly with null session and request, so only the result is
        // read here.
        camera.new CaptureMetadataCallback().onCaptureCompleted(null, null, result);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
        // ISO 400 at 16 ms becomes ISO 1600 at 4 ms: four times the ISO and a quarter of the
        // exposure, so 400 x 16 = 1600 x 4 keeps the product.
        assertEquals(1600, (int) request().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(4000000L, (long) request().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("Locked camera in short exposure mode :)", ShadowToast.getTextOfLatestToast());

        // The second toggle returns to auto exposure and releases the white-balance lock.
        camera.toggleCameraLock();
        settle();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(false, request().get(CaptureRequest.CONTROL_AWB_LOCK));
        assertEquals("Default auto-exposure activated", ShadowToast.getTextOfLatestToast());
        camera.close();
        settle();

        // Camera "0" is replaced by one without the manual-sensor capability.
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90, ALL_AF_MODES, ranges(new Range<>(30, 30))));
        open(false);
        camera.toggleCameraLock();
        assertEquals("Unfortunately your device doesn't support manual camera settings :(", ShadowToast.getTextOfLatestToast());
        // Without that capability, the toggle only shows the toast and leaves the AWB lock unset.
        assertNull(request().get(CaptureRequest.CONTROL_AWB_LOCK));
    }

    /**
     * Sets the sensor's ISO limits and calls the private calculation, returning {ISO, exposure in
     * ns}.
     */
    private long[] shortExposure(int minIso, int maxIso, int iso, long exposure)
    {
        ReflectionHelpers.setField(camera, "mMinISO", minIso);
        ReflectionHelpers.setField(camera, "mMaxISO", maxIso);
        Object settings = ReflectionHelpers.callInstanceMethod(camera, "calculateShortExposureSettings",
                ClassParameter.from(int.class, iso), ClassParameter.from(long.class, exposure));
        return new long[] {(int) ReflectionHelpers.callInstanceMethod(settings, "getIso"), (long) ReflectionHelpers.callInstanceMethod(settings, "getExposure")};
    }

    @Test
    public void shortExposureSettingsFollowTheSceneBrightnessWithinTheSensorsIsoRange()
    {
        camera = new Camera2(activity);
        // Scale 4 (ISO 3200): r = exposure / 2 ms * ISO / 100 / 4.
        assertArrayEquals(new long[] {100, 1000000}, shortExposure(100, 3200, 100, 1000000));
        assertArrayEquals(new long[] {300, 2000000}, shortExposure(100, 3200, 300, 2000000));
        // ISO 200 at 4 ms becomes ISO 400 at 2 ms (product 800 kept); ISO 500 at 25 ms likewise
        // becomes ISO 2500 at 5 ms.
        assertArrayEquals(new long[] {400, 2000000}, shortExposure(100, 3200, 200, 4000000));
        assertArrayEquals(new long[] {1600, 4000000}, shortExposure(100, 3200, 400, 16000000));
        assertArrayEquals(new long[] {2500, 5000000}, shortExposure(100, 3200, 500, 25000000));
        // ISO 800 at 100 ms reaches the 3200 cap at 8 ms, so 3200 x 8 = 25600 is below the
        // original 80000.
        assertArrayEquals(new long[] {3200, 8000000}, shortExposure(100, 3200, 800, 100000000));
        // Below the sensor's minimum ISO the exposure shrinks to keep the brightness.
        long[] clamped = shortExposure(200, 3200, 100, 1000000);
        // ISO 100 is lifted to the minimum 200, and exposure halves so that 100 x 1 ms = 200 x 0.5
        // ms.
        assertEquals(200, clamped[0]);
        // A tolerance of 1 ns absorbs rounding in the derived exposure.
        assertEquals(500000, clamped[1], 1);
    }
}
