/*
 * Checks the camera1 wrapper under Robolectric by building it with enabled(), reading its private
 * mCamera field and comparing the engine's log lines from engine() with expected calls. addCameras
 * registers a back and a front camera before each test. offered() hands back camera 0's
 * Camera.Parameters, which a test edits before the wrapper opens the camera; the doc comment says
 * every open of camera 0 shares that object, so the edits change what the wrapper is offered and
 * the wrapper's own choices can be read from it afterwards.
 */
package com.velvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.eltelor.beevision.UnityPlayerActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZapboxFroyoCameraTest
{
    static
    {
        // A static initializer runs once, when the class loads, so the native library is in place
        // before any test; if loading fails, the class cannot be initialized and none of its tests
        // run.
        System.loadLibrary("ZapcodeScanUnity");
    }

    @Before
    public void addCameras()
    {
        // Both cameras report orientation 90, yet frames from the front one reach the engine with
        // 270 (see the first test), so the facing changes how the wrapper reports orientation.
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 90));
    }

    static Camera.CameraInfo info(int facing, int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The parameters that camera 0 of the device offers, shared by every open of that camera. */
    static Camera.Parameters offered()
    {
        // The device is released at once so the test keeps no camera open; only the shared
        // parameters object is kept.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        device.release();
        return parameters;
    }

    static List<String> engine()
    {
        // Engine calls come back as log lines under this tag, each a call name followed by its
        // space-separated arguments.
        return UnityPlayerActivityTest.logOf("ZapcodeScanUnity");
    }

    private static ZapboxFroyoCamera enabled()
    {
        ZapboxFroyoCamera camera = new ZapboxFroyoCamera(null);
        camera.openIfNecessary();
        camera.enable(true);
        // Runs whatever is queued on the main looper so the assertions see the camera after enable
        // has taken effect.
        ShadowLooper.idleMainLooper();
        return camera;
    }

    @Test
    public void previewsTheBestSizeAndSendsFramesToTheEngine()
    {
        Camera.Parameters parameters = offered();
        // The offered values list more than one option each, so the assertions below show which
        // option the wrapper picks: the largest size 1280x720, scene "action", flash "off" and
        // focus "continuous-video".
        parameters.set("preview-size-values", "320x240,640x480,1280x720");
        parameters.set("scene-mode-values", "auto,sports,action,night");
        parameters.set("flash-mode-values", "off,on,torch");
        parameters.set("focus-mode-values", "auto,continuous-video");

        ZapboxFroyoCamera froyo = enabled();
        Camera camera = ReflectionHelpers.getField(froyo, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(List.of("nativeOpen", "setCameraDimensions 1280 720"), engine());
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        // Each of the two callback buffers holds one 4:2:0 frame of 12 bits per pixel: 1280 * 720
        // * 3 / 2 = 1,382,400 bytes.
        assertEquals(1280 * 720 * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        assertEquals("action", parameters.getSceneMode());
        assertEquals("off", parameters.getFlashMode());
        assertEquals("continuous-video", parameters.getFocusMode());
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertArrayEquals(new int[] {10000, 30000}, fps);

        shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        // The logged arguments are the frame's byte length, the camera id 0 and the orientation
        // 90.
        assertEquals("processData 1382400 0 90", engine().get(2));

        froyo.setTorchActive(true);
        assertEquals("torch", parameters.getFlashMode());
        froyo.manualAutoFocus();
        ShadowLooper.idleMainLooper();
        assertEquals("auto", parameters.getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Switching to the front camera releases the back one; the front camera's 640x480 frame is
        // 460,800 bytes and is logged with id 1 and orientation 270.
        froyo.useFrontCamera(true);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(camera).isReleased());
        Camera front = ReflectionHelpers.getField(froyo, "mCamera");
        shadowOf(front).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals("processData 460800 1 270", engine().get(engine().size() - 1));

        // After disabling, a focus request still goes through the looper and the front camera ends
        // up released.
        froyo.enable(false);
        froyo.manualAutoFocus();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void aCameraHeldByAnotherAppStaysClosedUntilTheSessionIsUpdated()
    {
        // held is static and shared by every test, so finally resets it even if enabled() throws.
        HeldCameraShadow.held = true;
        ZapboxFroyoCamera froyo;
        try
        {
            froyo = enabled();
        }
        finally
        {
            HeldCameraShadow.held = false;
        }
        assertNull(ReflectionHelpers.getField(froyo, "mCamera"));
        // The camera is free again here, and updateSession opens it and starts the preview.
        froyo.updateSession();
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(froyo, "mCamera")).isPreviewing());
    }

    @Test
    public void fallsBackTo640Then320()
    {
        // Three runs on one shared parameters object, each closed before the next: offering
        // 320x240 and 640x480 gives 640x480, offering only 320x240 gives 320x240, and offering
        // only 800x600 still reports 640x480.
        Camera.Parameters parameters = offered();
        parameters.set("preview-size-values", "320x240,640x480");
        enabled().closeAll();
        parameters.set("preview-size-values", "320x240");
        enabled().closeAll();
        parameters.set("preview-size-values", "800x600");
        enabled().closeAll();

        List<String> dimensions = new ArrayList<>();
        // The log collects every run's calls, so only the setCameraDimensions lines are kept, in
        // the order the runs made them.
        for (String call : engine())
            if (call.startsWith("setCameraDimensions"))
                dimensions.add(call);
        assertEquals(List.of("setCameraDimensions 640 480", "setCameraDimensions 320 240", "setCameraDimensions 640 480"), dimensions);
    }
}
