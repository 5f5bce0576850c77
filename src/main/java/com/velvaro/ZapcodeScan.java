/*
 * Bridges an Android app to a native scanning library: static native methods register targets and
 * region classifiers, while the Java side chooses and drives a camera path and passes activity
 * lifecycle and display data to native code. startCamera records a request in mCameraStarted and
 * mStartedOrientation. The lifecycle hooks onCreate, onCreateCameraView and onResume call
 * tryOpenCamera to replay that request once an activity or surface exists. onPause and
 * onDestroyCameraView release camera objects without clearing the request, and only stopCamera
 * clears it. All state is static and shared by every caller.
 */
package com.velvaro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

public class ZapcodeScan
{
    /**
     * Runs once when the class is first used: native initialisation happens first, and the system
     * display metrics are then sent so native code has screen dimensions before any activity is
     * registered.
     */
    static
    {
        nativeInit();
        updateScreenMetrics(null);
    }

    private native static void nativeInit();
    private native static void nativeUpdateScreenMetrics(int widthPx, int heightPx, float borderSizeMeters, float metersPerPixel);
    private native static void nativeOnCameraStarted();
    private native static void nativeOnCameraStopped();
    private native static void nativeOnCreate(Activity activity, Context context);
    private native static void nativeOnDestroy();
    private native static void nativeSetFrameReceiver();

    public native static void setScreenRotationCW(int degrees);

    /**
     * Register a target with the scanner.
     *
     * @param targetPathOnDisk Path to the target file.
     *
     * @return Whether the target was accepted.
     */
    public native static boolean addTarget(String targetPathOnDisk, boolean isNonTrivial);

    public native static boolean addPointcodeTarget(String targetPathOnDisk, boolean isNonTrivial, boolean diagnosticVisualiser);

    public native static int addClassificationRegion(int classifierId, int fillWithTargetId, float[] coords, float threshold, boolean diagnosticVisualiser);

    public native static int addClassificationRegionWithRotation(int classifierId, int fillWithTargetId, float[] coords, float[] forwardXY, float threshold, boolean diagnosticVisualiser);

    public native static void setClassificationRegionEnabled(int classifierId, boolean enabledState);

    /**
     * Query the number of successfully registered targets.
     *
     * @return How many targets were successfully registered.
     */
    public native static int numTargetsLoaded();

    /**
     * Clear all registered targets from the scanner. Use this to reset to a clean state.
     */
    public native static void clearTargets();

    /** Load a region classifier model */
    public native static boolean loadRegionClassifier(String modelPath);

    /** Enable or disable delivery of raw camera data. */
    public native static void setRawDataEnabled(boolean enable);

    /** Enable or disable delivery of preview data. */
    public native static void setPreviewDataEnabled(boolean enable);

    public native static void toggleShortExposure();
    public native static void triggerAutoFocus();
    public native static void unlockAutoFocus();

    /**
     * Orientation code 0 selects the rear camera and any other value selects the front camera.
     */
    private static boolean hasCameraFromNative(int zs_camera_orientation)
    {
        return (zs_camera_orientation == 0) ? hasCamera(CameraOrientation.REAR_FACING) : hasCamera(CameraOrientation.FRONT_FACING);
    }

    private native static int nativeStartZapboxCamera(int zs_camera_orientation, boolean use_camera2);
    /**
     * Uses the same 0/other orientation coding and turns the status into an int: SUCCESS gives 1,
     * WAITING gives 2 and FAILURE gives 0. For example, code 1 starts FRONT_FACING, and a WAITING
     * result returns 2.
     */
    private static int startCameraFromNative(int zs_camera_orientation)
    {
        CameraStatus status = (zs_camera_orientation == 0) ? startCamera(CameraOrientation.REAR_FACING) : startCamera(CameraOrientation.FRONT_FACING);
        return (status == CameraStatus.SUCCESS) ? 1 : (status == CameraStatus.WAITING) ? 2 : 0;
    }

    private native static void nativeStopZapboxCamera();

    public enum CameraOrientation
    {
        REAR_FACING,
        FRONT_FACING
    }

    public enum CameraStatus
    {
        FAILURE,
        SUCCESS,
        WAITING
    }

    public enum CameraImplementation
    {
        ZAPCODE_SCAN,
        ZAPBOX
    }

    private static FroyoCamera mCamera = null;
    /**
     * Selects which of the two camera paths startCamera, tryOpenCamera and onDestroyCameraView
     * follow; each path checks it in its own separate if.
     */
    private static CameraImplementation mCameraImplementation = CameraImplementation.ZAPBOX;
    private static ZapboxFroyoCamera mZapboxFroyoCamera = null;

    private static SurfaceView mCameraView = null;

    /**
     * Caches the outcome of testZapboxCamera2 so the probe, which briefly opens a camera, runs at
     * most once per process.
     */
    static boolean doneCamera2Test = false;
    static boolean camera2TestResult = false;

    private static Activity mActivity = null;

    private static boolean mCameraStarted = false; // true between calls to startCamera and stopCamera (excluding intermediary activity switches)
    /**
     * Guards nativeSetFrameReceiver so it is called only once, however many times startCamera
     * runs.
     */
    private static boolean mInitializedFrameReceiver = false;
    private static CameraOrientation mStartedOrientation = CameraOrientation.REAR_FACING; // last requested start camera orientation

    /**
     * Returns true only on API 23 or later when the default Camera1 device does not report
     * vrmode-supported as "true" and no back-facing Camera2 device reports the LEGACY hardware
     * level.
     */
    private static boolean testZapboxCamera2()
    {
        boolean use_camera2 = false;
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i("ZapcodeScan", "Using camera 1 due to API level");
        }
        else
        {
            /* Check if device supports VR mode */
            boolean supportsVRMode = false;
            try
            {
                // Camera.open throws RuntimeException when the camera is busy or missing; the
                // catch then leaves supportsVRMode false, so the probe continues to the Camera2
                // check.
                Camera cam1 = Camera.open();
                if(cam1 != null)
                {
                    if("true".equalsIgnoreCase(cam1.getParameters().get("vrmode-supported")))
                        supportsVRMode = true;
                    // The camera must be released here, or later opens by this class or other apps
                    // would fail while it is held.
                    cam1.release();
                }
            }
            catch(RuntimeException e)
            {
                Log.i("ZapcodeScan", "Exception when checking for camera vrmode support");
            }
            
            if(supportsVRMode)
            {
                Log.i("ZapcodeScan", "Using camera 1 due to VRMode support");
            }
            else
            {
                /* Check if a back-facing camera uses the Camera2 API in LEGACY mode. */
                boolean camera2Legacy = false;
                // Without an activity no CameraManager can be obtained, so camera2Legacy stays
                // false and Camera2 is chosen.
                if(mActivity != null)
                {
                    try
                    {
                        CameraManager camManager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);
                        if(camManager != null)
                        {
                            String [] list = camManager.getCameraIdList();
                            // Every camera is scanned, so a single LEGACY back-facing camera is
                            // enough to force Camera1.
                            for(String id : list)
                            {
                                CameraCharacteristics characteristics = camManager.getCameraCharacteristics(id);
                                if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                                {
                                    if(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                                        camera2Legacy = true;
                                }
                            }
                        }
                    }
                    catch(CameraAccessException e)
                    {
                        Log.i("ZapcodeScan", "Exception when checking for Camera2 characteristics");
                    }
                }
                else
                    Log.i("ZapcodeScan", "Skipped check for Camera2 support level as mActivity is null");
                    
                if(camera2Legacy)
                {
                    Log.i("ZapcodeScan", "Using camera 1 as Camera2 support level is LEGACY");
                }
                else
                {
                    use_camera2 = true;
                    Log.i("ZapcodeScan", "Using Camera2 API");
                }
            }
        }
        
        return use_camera2;
    }
    
    private static boolean useZapboxCamera2()
    {
        // The first answer is permanent. If that first call happens while mActivity is null, the
        // result without the LEGACY check stays cached after an activity arrives.
        if(doneCamera2Test)
            return camera2TestResult;
        else
        {
            if(mActivity == null)
                Log.w("ZapcodeScan", "Calling useZapboxCamera2() without an activity - won't be able to probe camera2 support level");
            
            camera2TestResult = testZapboxCamera2();
            doneCamera2Test = true;
            return camera2TestResult;
        }
    }

    /**
     * Test whether this device has a camera available for the indicated orientation.
     */
    public static boolean hasCamera(CameraOrientation cameraOrientation)
    {
        return FroyoCamera.hasCamera(cameraOrientation);
    }

    /**
     * Attempt to start the camera for the indicated orientation.
     *
     * @param preferredOrientation Camera to start.
     *
     * @return The resulting camera status.
     */
    public static CameraStatus startCamera(CameraOrientation preferredOrientation)
    {
        // WAITING remains the result when neither path can act yet, such as ZAPBOX with no
        // activity or ZAPCODE_SCAN with no view. It still records the request below, so
        // tryOpenCamera can finish the start later.
        CameraStatus status = CameraStatus.WAITING;
        if(mCameraImplementation == CameraImplementation.ZAPCODE_SCAN)
        {
            if(!mInitializedFrameReceiver)
            {
                nativeSetFrameReceiver();
                mInitializedFrameReceiver = true;
            }

            // FroyoCamera needs a SurfaceView, so the object can only be built once
            // onCreateCameraView has supplied one.
            if(mCamera == null && mCameraView != null)
                mCamera = new FroyoCamera(mCameraView);
            if(mCamera != null)
            {
                if(mCamera.open(preferredOrientation))
                    status = CameraStatus.SUCCESS;
                else
                    status = CameraStatus.FAILURE;
            }
        }

        if(mCameraImplementation == CameraImplementation.ZAPBOX && mActivity != null)
        {
            // A Camera1 object is created only when Camera2 was not chosen, none exists yet, and
            // either no surface is needed or a view is available.
            if(!useZapboxCamera2() && mZapboxFroyoCamera == null && (!ZapboxFroyoCamera.needsSurface() || mCameraView != null))
            {
                mZapboxFroyoCamera = new ZapboxFroyoCamera(mCameraView);
                mZapboxFroyoCamera.openIfNecessary();
            }

            // The native call takes 0 for rear and 1 for front. A result of 0 means failure and 1
            // means success, and any other value leaves the status as WAITING.
            int res = nativeStartZapboxCamera((preferredOrientation == CameraOrientation.REAR_FACING) ? 0 : 1, useZapboxCamera2());
            if(res == 0)
                status = CameraStatus.FAILURE;
            if(res == 1)
                status = CameraStatus.SUCCESS;
        }

        // Both SUCCESS and WAITING record the request, so later lifecycle hooks retry the open
        // with the same orientation.
        if(status != CameraStatus.FAILURE)
        {
            mCameraStarted = true;
            mStartedOrientation = preferredOrientation;
        }

        // Only a confirmed start notifies native code; a WAITING start is reported by
        // tryOpenCamera if it later succeeds.
        if(status == CameraStatus.SUCCESS)
            nativeOnCameraStarted();

        return status;
    }

    /**
     * Attempt to stop any camera currently running.
     */
    public static void stopCamera()
    {
        // Does nothing unless a start was recorded. The FroyoCamera is closed but kept for reuse.
        // Clearing mCameraStarted stops onResume and the view callbacks from reopening the camera.
        if(mCameraStarted)
        {
            if(mCamera != null)
                mCamera.close();
            nativeStopZapboxCamera();
            mCameraStarted = false;
            nativeOnCameraStopped();
        }
    }
    
    /**
     * Pass the current display rotation to the native code.
     */
    public static void updateScreenRotation(Activity activity)
    {
        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Maps the Surface constants to clockwise degrees, so ROTATION_270 sends 270. Any other
        // value sends nothing and leaves the native rotation unchanged.
        switch(screenRotation)
        {
            case Surface.ROTATION_0:
                setScreenRotationCW(0);
                break;
            case Surface.ROTATION_90:
                setScreenRotationCW(90);
                break;
            case Surface.ROTATION_180:
                setScreenRotationCW(180);
                break;
            case Surface.ROTATION_270:
                setScreenRotationCW(270);
                break;
        }
    }

    /**
     * Update the screen dimensions passed to the native code.
     * Pass null to use the system display metrics.
     */
    public static void updateScreenMetrics(Context c)
    {
        DisplayMetrics dm = new DisplayMetrics();
        if(c != null)
        {
            WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
            // On API 17 and later, getRealMetrics reports the full panel including system bar
            // areas. Older devices only offer getMetrics, which excludes them.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                wm.getDefaultDisplay().getRealMetrics(dm);
            else
                wm.getDefaultDisplay().getMetrics(dm);
        }
        else
            dm = Resources.getSystem().getDisplayMetrics();

        int widthPx = 0, heightPx = 0;
        // Puts the longer side in widthPx whatever the orientation, so a portrait 1080x2340
        // display is sent as 2340 wide and 1080 high.
        if(dm.widthPixels > dm.heightPixels)
        {
            widthPx = dm.widthPixels;
            heightPx = dm.heightPixels;
        }
        else
        {
            widthPx = dm.heightPixels;
            heightPx = dm.widthPixels;
        }

        // Pixel size is derived from horizontal density: at an xdpi of 400, metersPerPixel is
        // about 0.0254/400 = 6.35e-5 m. The border is a fixed 3 mm.
        float metersPerInch = 0.025399987f;
        float borderSizeMeters = 3.0f / 1000.0f;
        float metersPerPixel = metersPerInch * (1.0f / dm.xdpi);

        nativeUpdateScreenMetrics(widthPx, heightPx, borderSizeMeters, metersPerPixel);
    }

    /**
     * Attempt to open the camera depending on whether a camera has been requested and has not since stopped.
     */
    private static void tryOpenCamera()
    {
        // Replays the last recorded start using mStartedOrientation. A definite failure clears
        // mCameraStarted so later hooks stop retrying, while missing prerequisites return early
        // and leave the request pending.
        if(mCameraStarted)
        {
            if(mCameraImplementation == CameraImplementation.ZAPCODE_SCAN)
            {
                if (mCamera == null && mCameraView != null)
                    mCamera = new FroyoCamera(mCameraView);
                // No view yet, so the request stays recorded until onCreateCameraView supplies
                // one.
                if(mCamera == null)
                    return;
                if (!mCamera.open(mStartedOrientation))
                    mCameraStarted = false;
            }

            if(mCameraImplementation == CameraImplementation.ZAPBOX)
            {
                // The Zapbox path needs an activity; the request waits for the next onCreate.
                if(mActivity == null)
                    return;

                if(!useZapboxCamera2() && mZapboxFroyoCamera == null && (!ZapboxFroyoCamera.needsSurface() || mCameraView != null))
                {
                    mZapboxFroyoCamera = new ZapboxFroyoCamera(mCameraView);
                    mZapboxFroyoCamera.openIfNecessary();
                }

                // Only a native result of 0 cancels the request. Any other value keeps
                // mCameraStarted true and triggers nativeOnCameraStarted below, unlike
                // startCamera, which notifies only on 1.
                int res = nativeStartZapboxCamera((mStartedOrientation == CameraOrientation.REAR_FACING) ? 0 : 1, useZapboxCamera2());
                if(res == 0)
                    mCameraStarted = false;
            }

            if(mCameraStarted)
                nativeOnCameraStarted();
        }
    }

    /**
     * To be called from an Activity's onCreate().
     */
    public static void onCreate(Activity activity)
    {
        // The activity must be stored before tryOpenCamera, because the Zapbox path and the
        // Camera2 probe both read mActivity.
        mActivity = activity;
        nativeOnCreate(activity, activity.getApplicationContext());
        updateScreenMetrics(activity);
        tryOpenCamera();
    }

    /**
     * To be called from an Activity when its content view is available for camera rendering.
     */
    public static void onCreateCameraView(SurfaceView cameraView)
    {
        // A new surface invalidates cameras bound to the old one. FroyoCamera is rebuilt on the
        // new view, and the Zapbox Camera1 object is dropped so tryOpenCamera recreates it with
        // this view.
        mCameraView = cameraView;
        if(mCamera != null)
        {
            mCamera.close();
            mCamera = new FroyoCamera(cameraView);
        }
        if(mZapboxFroyoCamera != null)
        {
            mZapboxFroyoCamera.closeAll();
            mZapboxFroyoCamera = null;
        }
        tryOpenCamera();
    }

    /**
     * To be called from an Activity when its content view is about to be destroyed.
     */
    public static void onDestroyCameraView()
    {
        // Releases every camera object tied to the departing view before clearing mCameraView.
        if(mCamera != null)
        {
            mCamera.close();
            mCamera = null;
        }
        if(mZapboxFroyoCamera != null)
        {
            mZapboxFroyoCamera.closeAll();
            mZapboxFroyoCamera = null;
        }
        mCameraView = null;

        // With Camera1, tryOpenCamera can recreate the camera with a null view when
        // ZapboxFroyoCamera.needsSurface() is false. If no object results, including when no start
        // was recorded, native code is told the camera stopped.
        if(mCameraImplementation == CameraImplementation.ZAPBOX && mActivity != null)
        {
            if(useZapboxCamera2()) // Camera2 is not reopened here
            {
            }
            else
            {
                tryOpenCamera(); // Camera1 may reopen without a surface
                if(mZapboxFroyoCamera == null) // no camera could be opened
                    nativeOnCameraStopped();
            }
        }

        if(mCameraImplementation == CameraImplementation.ZAPCODE_SCAN)
        {
            nativeOnCameraStopped();
        }
    }

    /**
     * To be called from an Activity when it is no longer in the foreground.
     */
    public static void onPause()
    {
        // Closes the cameras but keeps mCameraStarted, so onResume reopens the same orientation
        // through tryOpenCamera.
        if(mCamera != null)
            mCamera.close();
        nativeStopZapboxCamera();
        nativeOnCameraStopped();
    }

    /**
     * To be called when an Activity comes back to the foreground.
     */
    public static void onResume()
    {
        tryOpenCamera();
    }

    /**
     * To be called from an Activity's onDestroy().
     */
    public static void onDestroy()
    {
        // Clearing the activity makes later Zapbox opens wait for the next onCreate. The cached
        // Camera2 decision is kept.
        mActivity = null;
        nativeOnDestroy();
    }
}
