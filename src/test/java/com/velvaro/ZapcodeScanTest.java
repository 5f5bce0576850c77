/*
 * Drives the static ZapcodeScan entry points inside a started UnityPlayerActivity and checks each
 * one through the engine log lines that engine() returns. Each test sets up a fresh activity and
 * clears ZapcodeScan.doneCamera2Test. Afterwards the camera is stopped and the activity is torn
 * down. addBackCamera registers one back camera with both the camera1 and camera2 shadows at a
 * chosen support level, and that level decides whether the camera1 wrapper or the camera2 path
 * starts. froyo() reads the static mZapboxFroyoCamera field, which is null when camera2 was
 * chosen.
 */
package com.velvaro;

import static com.velvaro.ZapboxFroyoCameraTest.engine;
import static com.velvaro.ZapboxFroyoCameraTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceView;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZapcodeScanTest
{
    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void startUnity()
    {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The flag is static, so without this reset a value left by an earlier test would carry
        // into the next one.
        ZapcodeScan.doneCamera2Test = false;
    }

    @After
    public void stopUnity()
    {
        // The camera is stopped before the activity goes away; the first test shows a second stop
        // adds nothing.
        ZapcodeScan.stopCamera();
        controller.pause().stop().destroy();
    }

    /** A back camera as both camera APIs see it, at the given camera2 support level. */
    private void addBackCamera(int level)
    {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        CameraManager manager = (CameraManager) controller.get().getSystemService(Context.CAMERA_SERVICE);
        // Camera2 sees the same back camera: orientation 90, auto focus as its only AF mode and a
        // fixed 30 to 30 fps range.
        shadowOf(manager).addCamera("0", Camera2Test.characteristics(CameraMetadata.LENS_FACING_BACK, level, 90,
                new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO}, Camera2Test.ranges(new Range<>(30, 30))));
    }

    private static ZapboxFroyoCamera froyo()
    {
        return ReflectionHelpers.getStaticField(ZapcodeScan.class, "mZapboxFroyoCamera");
    }

    @Test
    public void aLegacyBackCameraStartsCamera1WhichPreviewsOnceEnabledAndStopsOnce()
    {
        addBackCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        ShadowLog.reset();

        // A legacy-level back camera makes the start log nativeOpen and a second argument of 0,
        // where the camera2 path logs 1 and no nativeOpen.
        assertEquals(ZapcodeScan.CameraStatus.SUCCESS, ZapcodeScan.startCamera(ZapcodeScan.CameraOrientation.REAR_FACING));
        assertEquals(List.of("nativeOpen", "nativeStartZapboxCamera 0 0", "nativeOnCameraStarted"), engine());

        froyo().enable(true);
        ShadowLooper.idleMainLooper();
        Camera camera = ReflectionHelpers.getField(froyo(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Default shadow parameters end with the wrapper reporting 640x480 to the engine.
        assertTrue(engine().contains("setCameraDimensions 640 480"));

        ShadowLog.reset();
        // Clearing the log first shows that two stops produce only one stop and one stopped call.
        ZapcodeScan.stopCamera();
        ZapcodeScan.stopCamera();
        assertEquals(List.of("nativeStopZapboxCamera", "nativeOnCameraStopped"), engine());
    }

    @Test
    public void withoutALegacyBackCameraCamera2IsChosen()
    {
        addBackCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ShadowLog.reset();

        // The native entry takes the facing as an int, 0 for rear as hasCameraFromNative also
        // shows, and returns a plain int status.
        int status = ReflectionHelpers.callStaticMethod(ZapcodeScan.class, "startCameraFromNative", ClassParameter.from(int.class, 0));

        assertEquals(1, status);
        // At full level no camera1 wrapper is built: the field stays null and the log has no
        // nativeOpen.
        assertNull(froyo());
        assertEquals(List.of("nativeStartZapboxCamera 0 1", "nativeOnCameraStarted"), engine());
    }

    @Test
    public void hasCameraFollowsTheCamerasPresent()
    {
        // No camera is registered yet, so the rear check fails until camera info is added; the
        // front check stays false because only a back camera exists.
        assertFalse(ZapcodeScan.hasCamera(ZapcodeScan.CameraOrientation.REAR_FACING));
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        assertTrue(ZapcodeScan.hasCamera(ZapcodeScan.CameraOrientation.REAR_FACING));
        assertFalse(ZapcodeScan.hasCamera(ZapcodeScan.CameraOrientation.FRONT_FACING));
        assertTrue((boolean) ReflectionHelpers.callStaticMethod(ZapcodeScan.class, "hasCameraFromNative", ClassParameter.from(int.class, 0)));
        assertFalse((boolean) ReflectionHelpers.callStaticMethod(ZapcodeScan.class, "hasCameraFromNative", ClassParameter.from(int.class, 1)));
    }

    @Test
    public void screenRotationAndMetricsReachTheEngine()
    {
        Activity activity = controller.get();
        ShadowLog.reset();
        // Display rotations 0 to 3 reach the engine as clockwise degrees 0, 90, 180 and 270, one
        // log line each.
        for (int rotation : new int[] {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270})
        {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            ZapcodeScan.updateScreenRotation(activity);
        }
        ZapcodeScan.updateScreenMetrics(activity);
        // After the landscape qualifier the metrics call logs the same four values as before, so
        // in this setup the qualifier does not change what the engine receives.
        RuntimeEnvironment.setQualifiers("+land");
        ZapcodeScan.updateScreenMetrics(activity);

        assertEquals(List.of("setScreenRotationCW 0", "setScreenRotationCW 90", "setScreenRotationCW 180", "setScreenRotationCW 270",
                "nativeUpdateScreenMetrics 470 320 0.003 0.00015875", "nativeUpdateScreenMetrics 470 320 0.003 0.00015875"), engine());
    }

    @Test
    public void aNewCameraViewRebuildsTheCameraAndDroppingItReopensWithoutSurface()
    {
        addBackCamera(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        ZapcodeScan.startCamera(ZapcodeScan.CameraOrientation.REAR_FACING);
        ZapboxFroyoCamera first = froyo();
        ShadowLog.reset();

        SurfaceView view = new SurfaceView(controller.get());
        // A new view replaces the wrapper with a fresh instance holding that view; the engine is
        // closed and reopened, then the camera is started again.
        ZapcodeScan.onCreateCameraView(view);
        ZapboxFroyoCamera second = froyo();
        assertNotSame(first, second);
        assertEquals(view, ReflectionHelpers.getField(second, "mCameraPreview"));

        // Dropping the view builds yet another wrapper with no preview, and the same four engine
        // calls repeat, so the log holds eight lines in all.
        ZapcodeScan.onDestroyCameraView();
        assertNotNull(froyo());
        assertNull(ReflectionHelpers.getField(froyo(), "mCameraPreview"));
        assertEquals(List.of("nativeClose", "nativeOpen", "nativeStartZapboxCamera 0 0", "nativeOnCameraStarted",
                "nativeClose", "nativeOpen", "nativeStartZapboxCamera 0 0", "nativeOnCameraStarted"), engine());
    }

    @Test
    public void targetsAndRegionsGoThroughTheEngine() throws IOException
    {
        // An empty temporary file is accepted as a target, while a path that does not exist is
        // refused.
        File target = File.createTempFile("target", ".zpt");
        ZapcodeScan.clearTargets();

        assertTrue(ZapcodeScan.addTarget(target.getPath(), true));
        assertFalse(ZapcodeScan.addTarget(target.getPath() + ".missing", true));
        assertTrue(ZapcodeScan.addPointcodeTarget(target.getPath(), false, false));
        // Both successful adds count, including the pointcode target made from the same file, so
        // clearing brings the count back to zero.
        assertEquals(2, ZapcodeScan.numTargetsLoaded());
        ZapcodeScan.clearTargets();
        assertEquals(0, ZapcodeScan.numTargetsLoaded());

        assertTrue(ZapcodeScan.loadRegionClassifier(target.getPath()));
        int region = ZapcodeScan.addClassificationRegion(0, 1, new float[] {0, 0, 1, 1}, 0.5f, false);
        // Region ids come out consecutive: the rotated region's id is one more than the id
        // returned just before it.
        assertEquals(region + 1, ZapcodeScan.addClassificationRegionWithRotation(0, 1, new float[] {0, 0, 1, 1}, new float[] {0, 1}, 0.5f, false));
    }
}
