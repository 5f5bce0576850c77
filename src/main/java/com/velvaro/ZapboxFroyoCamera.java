/*
 * Drives a legacy Android Camera preview and passes every preview frame to native code through
 * processData. enable and useFrontCamera post work to the main looper, where updateSession closes
 * any open camera and reopens it only while enabled. Below Ice Cream Sandwich the preview goes to
 * the SurfaceView's holder, so opening waits for surfaceCreated and the preview starts in
 * surfaceChanged. On newer releases the camera draws into a SurfaceTexture owned by this class,
 * and open calls startPreview directly. startPreview chooses a size, queues the frame buffers and
 * applies scene, flash, fps and vendor settings, then records the focus modes that the focus
 * methods rely on.
 */
package com.velvaro;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * One instance receives three kinds of callback: holder callbacks (registered in the constructor),
 * preview frames (registered in startPreview) and autofocus results (passed to each autoFocus
 * call).
 */
public class ZapboxFroyoCamera implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {

    /**
     * Both buffers are queued with the camera, and each one is requeued in onPreviewFrame after
     * processData returns, so at most two frames are in use at once.
     */
    private static final int BUFFER_NUM =  2;
    /**
     * Allocated in startPreview at width*height*3/2 bytes each, the size of a 12-bit-per-pixel
     * frame; for example 640*480*3/2 = 460800.
     */
    byte[][] mBuffer;

    private Camera mCamera = null;
    /**
     * Read from the camera in startPreview and set to null by close, which makes setTorchActive do
     * nothing until the next preview starts.
     */
    private Camera.Parameters mParameters = null;

    /**
     * True only between surfaceCreated and surfaceDestroyed; open needs it on releases that
     * preview through the holder.
     */
    boolean mSurfaceCreated = false;

    /**
     * The same value serves as the Camera.open id and, when it equals 1, as the front-facing flag
     * passed to processData.
     */
    int mCurrentCamera = 0; //Back
    /**
     * Clockwise degrees worked out in open and sent with every frame; it stays 0 on releases
     * without camera ids.
     */
    int mCurrentCameraRotation = 0;


    SurfaceView mCameraPreview;
    int mMeteringAreas = 0;

    boolean mCanFocus = false;
    /**
     * True while an autoFocus call is pending; onAutoFocus clears it.
     */
    boolean mIsFocussing = false;

    boolean mCanPictureFocus = false;
    boolean mCanVideoFocus = false;
    /**
     * While true, each autofocus result schedules another autofocus; close, startPreview,
     * manualAutoFocus and doFocusIntensive all clear it.
     */
    boolean mFocusLoop = false;
    /**
     * Set by manualAutoFocus so that doFocusIntensive leaves the focus mode alone; startPreview
     * resets it.
     */
    boolean mManualFocus = false;

    boolean mFlashSupported = false;
    boolean mFlashOn = false;

    /**
     * The requested state written by enable; updateSession reopens the camera only while it is
     * true.
     */
    boolean mEnabled = false;

    /**
     * Given the chosen preview size in startPreview before the preview starts, so native code
     * knows the frame layout before the first processData call.
     */
    private native void setCameraDimensions(int width, int height);

    private native void processData(byte[] imageData,boolean isFrontFacing,int rotation);
    private native void nativeOpen();
    private native void nativeClose();

    /**
     * Created only when no holder is needed; open attaches it with setPreviewTexture so the
     * preview runs without a visible view.
     */
    SurfaceTexture mSurfaceTexture;

    public ZapboxFroyoCamera(SurfaceView cameraPreview) {

        mCameraPreview = cameraPreview;


        // The view stays invisible until open shows it; showing it creates the surface, and that
        // drives the surfaceCreated path.
        if(mCameraPreview != null) {
            SurfaceHolder holder = mCameraPreview.getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mCameraPreview.getHolder().addCallback(this);
            mCameraPreview.setVisibility(View.INVISIBLE);
        }

        if(!needsSurface()) {
            mSurfaceTexture = new SurfaceTexture(-1);
        }

    }

    /**
     * When true, the preview is attached to the SurfaceView's holder; otherwise it goes to
     * mSurfaceTexture.
     */
    public static boolean needsSurface() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @SuppressLint("NewApi")
    public boolean supportsFrontCamera() {

        // The SDK check short-circuits before Camera.getNumberOfCameras, which exists only from
        // Gingerbread on. Any second camera counts, whichever way it faces.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (Camera.getNumberOfCameras() > 1);
    }

    /**
     * Always closes first, so a new camera id or a disable takes effect by releasing the current
     * camera.
     */
    public void updateSession() {
        close();
        if(mEnabled) {
            open();
        }
    }
    /**
     * Posted to the main looper, the same thread as the surface callbacks. Nothing happens when
     * there is no second camera or the requested camera is already in use.
     */
    public void useFrontCamera(final boolean frontCamera)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (supportsFrontCamera()) {
                    int requiredCamera = frontCamera ? 1 : 0;
                    if (requiredCamera != mCurrentCamera) {
                        mCurrentCamera = requiredCamera;
                        updateSession();
                    }
                }
            }
        });

    }



    /**
     * mEnabled changes at once on the calling thread, but the reopen or close happens later on the
     * main looper; a call with an unchanged value posts nothing.
     */
    public void enable(boolean enable) {
        if(mEnabled != enable) {
            mEnabled = enable;
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    updateSession();
                }
            });
        }
    }

    public boolean isFrontCamera() {
        return mCurrentCamera == 1;
    }

    public void setCameraPointOfInterest(float x,float y) {

    }


    @SuppressLint("NewApi")
    void open() {
        // On holder-based releases nothing opens until the surface exists, and an already open
        // camera is reused as it is.
        if (mSurfaceCreated || !needsSurface()) {
            if (mCamera == null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    try {
                        mCamera = Camera.open(mCurrentCamera);
                    } catch (RuntimeException e) {
                        // Another app holds the camera; the session stays closed until it is
                        // updated again.
                        Log.e("ASG", "Unable to open camera " + mCurrentCamera, e);
                        return;
                    }
                    Camera.CameraInfo info =  new Camera.CameraInfo();
                    Camera.getCameraInfo(mCurrentCamera,info);
                    // For a front camera the angle is negated modulo 360: 270 becomes 90, and 0
                    // stays 0 rather than becoming 360.
                    int requiredCameraRotationCW = info.orientation;
                    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        requiredCameraRotationCW = (360 - requiredCameraRotationCW)%360;
                    }
                    mCurrentCameraRotation = requiredCameraRotationCW;
                    Log.i("ASG","Camera orientation: "+mCurrentCameraRotation);
                } else {
                    // Without camera ids the default camera opens and mCurrentCameraRotation keeps
                    // its value.
                    mCamera = Camera.open();
                }

                // An IOException while attaching the display is only printed, and the camera stays
                // open.
                try {
                    if (needsSurface()) {
                        if (mCameraPreview != null) {
                            mCamera.setPreviewDisplay(mCameraPreview.getHolder());
                        }
                    } else {
                        mCamera.setPreviewTexture(mSurfaceTexture);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On holder-based releases, showing the view makes its surface; surfaceCreated then calls
        // open again with mSurfaceCreated set, and surfaceChanged starts the preview.
        if (needsSurface()) {
            if (mCameraPreview != null) {
                mCameraPreview.setVisibility(View.VISIBLE);
            }
        } else {
            startPreview();
        }
    }

    /**
     * The native side opens before the camera session, so it is set up before startPreview sends
     * any frame.
     */
    void openIfNecessary() {
        nativeOpen();
        updateSession();
    }
    /**
     * mEnabled is left unchanged, so a later updateSession reopens the camera if it is still
     * enabled.
     */
    void closeAll() {
        nativeClose();
        close();
    }

    void close() {
        // The focus loop and mCanFocus are cleared before release, so a delayed refocus or a manual
        // focus that is already posted does nothing when it runs.
        mFocusLoop = false;
        // The queued buffers go with the released camera; startPreview allocates new ones.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        mIsFocussing = false;
        mCanFocus = false;
        mParameters = null;

        if(mCameraPreview != null) {
            mCameraPreview.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onPreviewFrame(byte[] data, Camera camera) {

        // The buffer is requeued right after processData, so native code has to finish with data
        // before returning, because the camera may refill it.
        processData(data, mCurrentCamera == 1, mCurrentCameraRotation);
        camera.addCallbackBuffer(data);
    }

    @SuppressLint("InlinedApi")
    public void doFocusIntensive(boolean intensive)
    {
        // Skipped without a camera, and skipped after a manual focus until startPreview runs
        // again.
        if(mCamera == null) return;
        if(mManualFocus) return;


        if(false) {
            if (mCanPictureFocus) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(mParameters);
            } else if (mCanFocus) {
                mFocusLoop = true;
                if (!mIsFocussing) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(mParameters);
                    mIsFocussing = true;
                    mCamera.autoFocus(this);
                }
            }
        }
        else {
            // Stops the refocus loop, then selects continuous video focus only when startPreview
            // found it; otherwise the camera's focus mode is left unchanged.
            mFocusLoop = false;
            if (mCanVideoFocus) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCamera.setParameters(mParameters);
            }
        }

    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // When the loop is on, the next autofocus runs 1500 ms later on the main looper.
        // mFocusLoop is checked again at that point, so a close in between cancels it.
        mIsFocussing = false;
        if(mFocusLoop) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFocusLoop) {
                        mIsFocussing = true;
                        mCamera.autoFocus(ZapboxFroyoCamera.this);
                    }
                }
            },1500);


        }
    }

    public void manualAutoFocus()
    {
        // Only cameras that report FOCUS_MODE_AUTO qualify. The loop is stopped so this single
        // autofocus is not repeated. The posted task checks mCanFocus again because close may run
        // first.
        if(mCanFocus) {
            mManualFocus = true;
            mFocusLoop = false;
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (mCanFocus) {
                        if(mParameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
                            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            mCamera.setParameters(mParameters);
                        }
                            mIsFocussing = true;
                            mCamera.autoFocus(ZapboxFroyoCamera.this);
                    }
                }
            });

        }

    }

    public void toggleCameraLock()
    {

    }


    /**
     * Describes only the current camera, and is false until startPreview has read its flash modes.
     */
    public boolean supportsTorch()
    {
        return mFlashSupported;
    }
    /**
     * Changes go through mParameters, so the settings from startPreview are sent again along with
     * the flash mode.
     */
    public void setTorchActive(boolean active)
    {
        if(mCamera !=null && mFlashSupported && mParameters != null) {
            if(active) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            else {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

            }
            mCamera.setParameters(mParameters);

        }

    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on each surface change, which reads the parameters again and reallocates the
        // buffers.
        startPreview();
    }

    @SuppressLint("NewApi")
    private void startPreview() {
        try {

            mParameters = mCamera.getParameters();

            // From Ice Cream Sandwich on, 1280x720 wins when listed, then 640x480; on any release,
            // 640x480 is used when 320x240 is not listed. Example: a device that lists 640x480 and
            // 320x240 but not 1280x720 gets 640x480.
            boolean use1280 = false;
            boolean use640 = false;
            List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (sizes.contains(mCamera.new Size(1280, 720))) {
                    use1280 = true;
                }
                if (sizes.contains(mCamera.new Size(640, 480))) {
                    use640 = true;
                }

                mMeteringAreas = mParameters.getMaxNumMeteringAreas();
            }
            if (sizes.contains(mCamera.new Size(320, 240)) == false) {
                use640 = true;
            }

            if (use1280) {
                mParameters.setPreviewSize(1280, 720);
                setCameraDimensions(1280, 720);
                mBuffer = new byte[BUFFER_NUM][1280 * 720 * 3 / 2];

            } else {
                if (use640) {
                    mParameters.setPreviewSize(640, 480);
                    setCameraDimensions(640, 480);
                    mBuffer = new byte[BUFFER_NUM][640 * 480 * 3 / 2];
                } else {
                    mParameters.setPreviewSize(320, 240);
                    setCameraDimensions(320, 240);
                    mBuffer = new byte[BUFFER_NUM][320 * 240 * 3 / 2];
                }

            }
            // Set when no action or sports scene mode is offered.
            boolean tryExposureCompensation = false;


            List<String> modes = mParameters.getSupportedSceneModes();
            if (modes != null) {
                // The last matching fast-motion scene mode in the list wins
                String sceneMode = "";
                for (int m = 0; m < modes.size(); m++) {
                    if (modes.get(m).equals(Camera.Parameters.SCENE_MODE_ACTION)) {
                        sceneMode = Camera.Parameters.SCENE_MODE_ACTION;
                    } else if (modes.get(m).equals(Camera.Parameters.SCENE_MODE_SPORTS)) {
                        sceneMode = Camera.Parameters.SCENE_MODE_SPORTS;
                    }
                }
                if (sceneMode.length() > 0) {
                    mParameters.setSceneMode(sceneMode);
                } else {
                    tryExposureCompensation = true;
                }
            } else {
                tryExposureCompensation = true;
            }

            if (tryExposureCompensation) {

                mParameters.getMaxExposureCompensation();
                mParameters.getMinExposureCompensation();
            }

            // Each camera reports its own flash, so a front camera without one offers no torch.
            mFlashSupported = false;
            List<String> flashModes = mParameters.getSupportedFlashModes();
            if (flashModes != null) {
                // The torch is reported as supported only when FLASH_MODE_TORCH is offered. The
                // flash starts off where that mode exists.
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    mFlashSupported = true;
                }
                if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // From Ice Cream Sandwich on, the recording hint is set.
                mParameters.setRecordingHint(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // From Ice Cream Sandwich MR1 on, video stabilization is turned off.
                mParameters.setVideoStabilization(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Range values are frames per second times 1000. The last listed range is used: a
                // list ending with {15000, 30000} gives 15 to 30 fps.
                List<int[]> fpsRanges = mParameters.getSupportedPreviewFpsRange();

                int lastEntry = fpsRanges.size() - 1;
                int min = fpsRanges.get(lastEntry)[0];
                int max = fpsRanges.get(lastEntry)[1];
                mParameters.setPreviewFpsRange(min, max);
            }


            // The standard settings are applied on their own first. If the vendor VR settings
            // below are rejected, the camera still keeps this configuration and mParameters is
            // reloaded from it.
            mCamera.setParameters(mParameters);

            // Vendor keys are applied only when the camera reports vrmode-supported as "true";
            // 60000 requests a fixed 60 fps.
            if ("true".equalsIgnoreCase(mParameters.get("vrmode-supported"))) {
                mParameters.set("vrmode", 1);
                mParameters.set("fast-fps-mode", 1);
                mParameters.setPreviewFpsRange(60000, 60000);
                if("true".equalsIgnoreCase(mParameters.get("ois-supported")))
                {
                    mParameters.set("ois","center");
                }
                try {
                    mCamera.setParameters(mParameters);
                } catch (Exception e) {
                    //vendor VR mode settings are optional; the accepted settings are read back so
                    //later torch and focus changes don't resend the rejected ones
                    mParameters = mCamera.getParameters();
                }
            }


            // The buffers are queued before the callback is registered and the preview starts, so
            // the first frames have somewhere to go.
            for (int i = 0; i < mBuffer.length; i++)

            {
                mCamera.addCallbackBuffer(mBuffer[i]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.startPreview();

            List<String> focusModes = mParameters.getSupportedFocusModes();


            // Cleared before each read so a camera does not inherit the focus abilities of the
            // previous one. The continuous modes are checked only from Ice Cream Sandwich on.
            mCanFocus = false;
            mCanPictureFocus = false;
            mCanVideoFocus = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mCanPictureFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCanVideoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            mCanFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            mIsFocussing = false;
            mFocusLoop = false;
            mManualFocus = false;


        // Applies the starting focus mode after the preview is running and the focus flags are
        // current.
        doFocusIntensive(true);
        }
        catch(Exception e) {
            //preview is skipped if the camera cannot be configured
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opening here attaches the new holder; on holder-based releases the preview then starts
        // in surfaceChanged.
        mSurfaceCreated = true;
        open();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before close, so a later open does not attach to a destroyed surface.
        mSurfaceCreated = false;
        close();
    }
}
