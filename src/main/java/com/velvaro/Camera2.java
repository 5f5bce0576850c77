/*
 * Streams 1280x720 YUV frames from the front or back camera into a native method, and adds
 * autofocus control, a torch and a manual short-exposure lock. Most public calls post work to
 * CameraThread, a Looper thread whose handler runs camera opening, request updates and teardown
 * one after another. Opening runs from tryCameraOpen, which reads the chosen camera's
 * characteristics into fields, to DeviceStateCallback.onOpened, which builds the request builders
 * and the ImageReader, to SessionStateCallback.onConfigured, which starts the repeating request
 * through updateSession. Frames then arrive in ImageCallback and go to processData with the
 * current mirroring, rotation and focal ratio. The camera opens only after both open() and
 * setActivity() have been called, in either order.
 */
package com.velvaro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Holds at most one open camera, tracked in instance fields; tryCameraOpen treats a null mSession
 * together with a null mCameraDevice as closed.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2
{
    // State of the manual short-exposure lock
    private enum ManualState
    {
        MANUAL_OFF,         // Regular automatic exposure
        MANUAL_WAITING_AWB, // Waiting for the auto-white-balance lock before fixing the exposure
        MANUAL_ON           // Sensitivity and exposure time are fixed
    }

    /**
     * Pairs a camera id with its characteristics as found by getCameraFacing; the id goes to
     * openCamera and the characteristics drive the setup in tryCameraOpen.
     */
    private class CameraInfo
    {
        String id;                  // Android camera id
        CameraCharacteristics info;
    }

    private Context mContext = null;
    private Activity mActivity = null;
    /**
     * Fetched lazily from the context by whichever of tryCameraOpen, hasTorch or getCameraFacing
     * runs first.
     */
    private CameraManager mCameraManager = null;

    /**
     * Looper thread on which camera opening, session updates and closing run in posting order.
     */
    private CameraThread mCameraThread = null;

    /**
     * tryCameraOpen opens a camera only while this and mSession are both null.
     */
    private CameraDevice mCameraDevice = null;
    private CameraCaptureSession mSession = null;
    /**
     * Builder for the repeating stream request; updateSession rewrites its flash and AF mode
     * before each rebuild, and the exposure lock changes its AE and sensor keys.
     */
    private CaptureRequest.Builder mRequestBuilder = null;
    /**
     * Builder for the one-shot request that starts an autofocus scan; it targets the same reader
     * surface as the stream.
     */
    private CaptureRequest.Builder mAFTriggerRequestBuilder = null;
    private ImageReader mImageReader = null;

    /**
     * Both best modes are filled in by the scoring in tryCameraOpen and stay OFF when the camera
     * lists none of the three scored modes.
     */
    private int mBestContinuousFocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    private int mBestTriggeredFocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    /**
     * AF mode put on the repeating request; it starts as the continuous choice, and
     * manualAutoFocus switches it to the triggered choice.
     */
    private int mChosenAutoFocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;

    /**
     * Highest target FPS range the camera lists, applied to both builders; it stays null when the
     * list is empty.
     */
    private Range<Integer> mChosenRange = null;

    /**
     * Focal length divided by physical sensor width for the current camera, passed to processData
     * with every frame; tryCameraOpen replaces it.
     */
    private float mFocalLengthOverSensorWidth = 0.744f;

    /**
     * One centred AF region, or null when the camera supports no AF regions.
     */
    private MeteringRectangle[] mFocusRegions = null;

    /**
     * Set by open and cleared by close; tryCameraOpen does nothing while it is false.
     */
    private boolean mCameraShouldBeOpen = false;
    private boolean mUseFrontCamera = false;
    /**
     * True only for the front camera, so the native side can flip its frames.
     */
    private boolean mMirrorFrames = false;
    /**
     * When false, updateSession, triggerAFRequest and toggleCameraLock do nothing.
     */
    private boolean mEnabled = true;
    private boolean mTorchActive = false;
    /**
     * True when the camera lists the MANUAL_SENSOR capability; it gates the capture callback and
     * the exposure lock.
     */
    private boolean mManualCapability = false;

    private ManualState mManualState = ManualState.MANUAL_OFF;
    /**
     * Shortest frame duration, in nanoseconds, for 1280x720 YUV output; it becomes the frame
     * duration once the exposure is locked.
     */
    private long mMinFrameDuration = 0L;
    /**
     * Sensitivity bounds that calculateShortExposureSettings clamps its result to.
     */
    private int mMinISO = 0;
    private int mMaxISO = 0;

    private boolean mTriedPermissionThisActivity = false;

    /**
     * Clockwise rotation in degrees, kept in 0 to 359, that the native side applies to each frame.
     */
    private int mCameraRotation = 0;

    /**
     * Implemented in native code; it receives the three YUV planes with their strides, the mirror
     * flag, the rotation, the image size and the focal ratio.
     */
    private native void processData( ByteBuffer y, int width, ByteBuffer u, int uwidth, int ustride, ByteBuffer v, int vwidth, boolean mirrorFrames, int cameraRotation, int imageWidth, int imageHeight, float flpx);

    /**
     * Runs for each new frame on the looper of the thread that registered it, which is the camera
     * thread.
     */
    class ImageCallback implements ImageReader.OnImageAvailableListener
    {
        public void onImageAvailable(ImageReader reader)
        {
            // acquireLatestImage drops older queued frames, so the native code gets the newest
            // frame and the two-image reader does not back up while processing lags.
            Image img = reader.acquireLatestImage();
            if( img != null )
            {
                Image.Plane[] planes = img.getPlanes();
                // Only three-plane images are passed on.
                if( planes != null && planes.length == 3 )
                {
                    ByteBuffer y = planes[0].getBuffer();
                    int ystride = planes[0].getRowStride();
                    ByteBuffer u = planes[1].getBuffer();
                    int ustride = planes[1].getRowStride();
                    int upstride = planes[1].getPixelStride();
                    ByteBuffer v = planes[2].getBuffer();
                    int vstride = planes[2].getRowStride();

                    // Y and V pass their row strides, and U passes both its row stride and its
                    // pixel stride, so the native side can read planar or interleaved chroma;
                    // mirroring, rotation and focal ratio are read at the moment of delivery.
                    Camera2.this.processData(y, ystride, u, ustride, upstride, v, vstride, Camera2.this.mMirrorFrames, Camera2.this.mCameraRotation, img.getWidth(), img.getHeight(), Camera2.this.mFocalLengthOverSensorWidth);
                    // Closing hands the buffer back to the reader, which holds at most two images.
                    img.close();
                }
            }
        }
    }

    /**
     * Attached only when the camera supports manual sensor control; it checks each completed frame
     * for the point where white balance reports locked after toggleCameraLock asked for it.
     */
    class CaptureMetadataCallback extends CameraCaptureSession.CaptureCallback
    {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            // The lock is finished here and not in toggleCameraLock, so the exposure and ISO read
            // below come from a frame taken under auto exposure with white balance already held.
            if( mManualState == ManualState.MANUAL_WAITING_AWB && result.get(CaptureResult.CONTROL_AWB_LOCK) )
            {
                long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                int iso = result.get(CaptureResult.SENSOR_SENSITIVITY);

                // The current auto-exposure values are the input, and the result keeps the same
                // ISO times exposure product unless a clamp changes it.
                SensorSettings sensorSettings = calculateShortExposureSettings(iso, exposure);

                // The state changes before updateSession, so later completed frames skip this
                // block and toggleCameraLock sees the lock as on.
                mManualState = ManualState.MANUAL_ON;

                mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensorSettings.getIso());
                mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, sensorSettings.getExposure());
                // With AE off the frame duration is no longer chosen automatically, so it is set
                // to the shortest one the 1280x720 YUV stream allows.
                mRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, mMinFrameDuration);
                // AE must be off for the manual sensitivity and exposure time to take effect.
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

                updateSession();

                // A Toast has to be shown on the UI thread, and this callback runs on the camera
                // thread.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(mActivity, "Locked camera in short exposure mode :)", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
    }

    class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            // The session is stored before updateSession, since updateSession does nothing while
            // mSession is null.
            mSession = session;
            updateSession();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            // With no session, updateSession, triggerAFRequest and toggleCameraLock do nothing;
            // mCameraDevice stays set, so tryCameraOpen will not reopen until close clears it.
            mSession = null;
        }
    }

    /**
     * Called on the camera thread's looper because openCamera is given a null handler from that
     * thread.
     */
    class DeviceStateCallback extends CameraDevice.StateCallback
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            try
            {
                mCameraDevice = camera;

                // Reader for 1280x720 YUV frames with room for two images, the same size used to
                // look up mMinFrameDuration.
                mImageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2);
                // A null handler delivers frame callbacks on this thread's looper, which is the
                // camera thread's.
                mImageReader.setOnImageAvailableListener(new ImageCallback(), null);

                List<Surface> list = new ArrayList<>();

                list.add(mImageReader.getSurface());

                // The preview template supplies the 3A defaults, and the FPS range and focus
                // regions worked out in tryCameraOpen are set on top.
                mRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                if( mChosenRange != null )
                {
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mChosenRange);
                }

                if( mFocusRegions != null )
                {
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusRegions);
                }

                mRequestBuilder.addTarget(list.get(0));

                // A separate builder carries the AF START trigger, so the trigger is not part of
                // the repeating request and is not sent again with every frame.
                mAFTriggerRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if( mChosenRange != null )
                {
                    mAFTriggerRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mChosenRange);
                }
                if( mFocusRegions != null )
                {
                    mAFTriggerRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusRegions);
                }
                // Scans run in the triggered mode even while the repeating request uses the
                // continuous mode.
                mAFTriggerRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mBestTriggeredFocusMode);
                mAFTriggerRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                mAFTriggerRequestBuilder.addTarget(list.get(0));

                // The stream starts only when SessionStateCallback.onConfigured runs.
                camera.createCaptureSession(list, new SessionStateCallback(), null);
            }
            catch(Exception e)
            {
                // On failure the device is closed and cleared, so a later tryCameraOpen can try
                // again.
                Log.e("ASG", "Unable to create camera session");
                camera.close();
                mCameraDevice = null;
            }
        }

        // The device is closed and forgotten, so tryCameraOpen can open it again.
        @Override
        public void onDisconnected(CameraDevice camera)
        {
            camera.close();
            mSession = null;
            mCameraDevice = null;
        }

        /**
         * Errors are handled like a disconnection: the device is closed and both device and
         * session are cleared.
         */
        @Override
        public void onError(CameraDevice camera, int error)
        {
            onDisconnected(camera);
        }

    }


    /**
     * Starts the camera thread and blocks until its handler exists, so later posts always find a
     * handler.
     */
    public Camera2(Context context)
    {
        mContext = context;
        // The start callback does nothing; only the latch in CameraThread matters here.
        mCameraThread = new CameraThread(new Runnable()
        {
            public void run()
            {
            }
        });
        mCameraThread.start();
        mCameraThread.awaitStart();
    }

    /**
     * quitSafely lets messages that are already due run, then ends the loop and the thread;
     * anything posted afterwards is not run.
     */
    public void terminateCameraThread()
    {
        Log.i("ASG", "Requesting camera thread termination");
        mCameraThread.mHandler.getLooper().quitSafely();
    }

    /**
     * Records that the camera is wanted, so a later setActivity can finish the open if no activity
     * is set yet.
     */
    public void open()
    {
        mCameraShouldBeOpen = true;
        tryCameraOpen();
    }

    /**
     * Each new activity triggers another open attempt, so a camera requested earlier opens once an
     * activity is available.
     */
    public void setActivity(Activity activity)
    {
        mActivity = activity;
        mTriedPermissionThisActivity = false;

        tryCameraOpen();
    }

    /**
     * All the work is posted to the camera thread; openCamera is asynchronous and finishes in
     * DeviceStateCallback.
     */
    public void tryCameraOpen()
    {
        if( mCameraShouldBeOpen && mActivity != null )
        {
            mCameraThread.mHandler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Does nothing while a device or a session is still held.
                        if (mSession == null && mCameraDevice == null)
                        {
                            if (mCameraManager == null)
                            {
                                mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                            }

                            int facingId = (mUseFrontCamera ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK);
                            CameraInfo camera = getCameraFacing(facingId);

                            if(camera != null)
                            {
                                // Reset before scoring, so modes from a previous camera do not
                                // carry over.
                                mBestContinuousFocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                                mBestTriggeredFocusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                                // Scores rank the modes: for continuous focus CONTINUOUS_VIDEO 3,
                                // CONTINUOUS_PICTURE 2, AUTO 1; for triggered focus AUTO 3,
                                // CONTINUOUS_PICTURE 2, CONTINUOUS_VIDEO 1. A mode replaces the
                                // current best only with a higher score, so list order does not
                                // matter. Example: a camera listing AUTO and CONTINUOUS_PICTURE
                                // ends with CONTINUOUS_PICTURE for continuous and AUTO for
                                // triggered.
                                int continuousFocusModeScore = 0;
                                int triggeredFocusModeScore = 0;

                                int [] availableAFModes = camera.info.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

                                for(int mode : availableAFModes)
                                {
                                    switch(mode)
                                    {
                                        // Preferred for continuous autofocus
                                        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                                            if( continuousFocusModeScore < 3 )
                                            {
                                                mBestContinuousFocusMode = mode;
                                                continuousFocusModeScore = 3;
                                            }

                                            if( triggeredFocusModeScore < 1 )
                                            {
                                                mBestTriggeredFocusMode = mode;
                                                triggeredFocusModeScore = 1;
                                            }

                                            break;

                                        // Second choice for both continuous and triggered autofocus
                                        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                                            if( continuousFocusModeScore < 2 )
                                            {
                                                mBestContinuousFocusMode = mode;
                                                continuousFocusModeScore = 2;
                                            }

                                            if( triggeredFocusModeScore < 2 )
                                            {
                                                mBestTriggeredFocusMode = mode;
                                                triggeredFocusModeScore = 2;
                                            }
                                            break;

                                        // Preferred for triggered autofocus, last choice for continuous
                                        case CaptureRequest.CONTROL_AF_MODE_AUTO:
                                            if( continuousFocusModeScore < 1 )
                                            {
                                                mBestContinuousFocusMode = mode;
                                                continuousFocusModeScore = 1;
                                            }

                                            if( triggeredFocusModeScore < 3 )
                                            {
                                                mBestTriggeredFocusMode = mode;
                                                triggeredFocusModeScore = 3;
                                            }
                                            break;
                                    }
                                }

                                // The repeating request starts in continuous focus;
                                // manualAutoFocus later moves it to the triggered mode.
                                mChosenAutoFocusMode = mBestContinuousFocusMode;

                                float [] focalLengths = camera.info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                                SizeF size = camera.info.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                                float w = size.getWidth();

                                // Uses the first listed focal length; both values are in
                                // millimetres, so the ratio has no unit. Example: 4.0 mm over a
                                // 5.0 mm wide sensor gives 0.8.
                                mFocalLengthOverSensorWidth = focalLengths[0] / w;

                                mChosenRange = null;
                                Range<Integer> [] fpsOptions = camera.info.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                                for(Range<Integer> fpsOption : fpsOptions)
                                {
                                    Log.e("ASG", "Considering range: " + fpsOption.toString());

                                    if( mChosenRange == null )
                                    {
                                        mChosenRange = fpsOption;
                                    }

                                    // Prefers the higher lower bound and, for an equal lower
                                    // bound, the higher upper bound. Example: from [15,30],
                                    // [30,30] and [7,30] it ends on [30,30]; from [24,24] and
                                    // [24,30] it ends on [24,30].
                                    if( fpsOption.getLower() > mChosenRange.getLower() || (fpsOption.getLower() >= mChosenRange.getLower() && fpsOption.getUpper() > mChosenRange.getUpper()) )
                                    {
                                        mChosenRange = fpsOption;
                                    }
                                }

                                if( mChosenRange != null )
                                {
                                    Log.e("ASG", "Chosen camera FPS range: " + mChosenRange.toString());
                                }

                                // Centred focus region, a fifth of the shorter side of the active array

                                mFocusRegions = null;
                                if( camera.info.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0 )
                                {
                                    Rect sensorSize = camera.info.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                                    // Worked example: a 4000x3000 active array gives a 600-pixel
                                    // square at offset (1700, 1200).
                                    int width = Math.min(sensorSize.width(), sensorSize.height()) / 5;
                                    int offsetX = (sensorSize.width() - width) / 2;
                                    int offsetY = (sensorSize.height() - width) / 2;

                                    Log.i("ASG", String.format("Focus rect: %d x %d, offset [%d, %d] from %d x %d active rect", width, width, offsetX, offsetY, sensorSize.width(), sensorSize.height()));

                                    mFocusRegions = new MeteringRectangle[1];
                                    // Weight 1000 is the top of the camera2 metering weight range,
                                    // and the coordinates are active-array pixels.
                                    mFocusRegions[0] = new MeteringRectangle(offsetX, offsetY, width, width, 1000);
                                }

                                // Reset for each camera, so switching cameras also drops an active
                                // exposure lock.
                                mManualCapability = false;
                                mManualState = ManualState.MANUAL_OFF;

                                int [] capabilities = camera.info.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                                for(int c : capabilities)
                                {
                                    if( c == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR )
                                    {
                                        mManualCapability = true;
                                    }
                                }

                                if( mManualCapability )
                                {
                                    StreamConfigurationMap scalerMap = camera.info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                    // Looked up for the same 1280x720 YUV output that the reader
                                    // uses, in nanoseconds.
                                    mMinFrameDuration = scalerMap.getOutputMinFrameDuration(ImageFormat.YUV_420_888, new Size(1280, 720));

                                    Range<Integer> sensitivityRange = camera.info.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                                    mMinISO = sensitivityRange.getLower();
                                    mMaxISO = sensitivityRange.getUpper();
                                }

                                int requiredCameraRotationCW = camera.info.get(CameraCharacteristics.SENSOR_ORIENTATION);

                                if(mUseFrontCamera)
                                {
                                    // Example: a front sensor orientation of 270 gives 90, and 0
                                    // stays 0 because of the modulo.
                                    requiredCameraRotationCW = (360 - requiredCameraRotationCW) % 360;
                                }

                                mMirrorFrames = mUseFrontCamera;

                                // Adding 360 before the modulo keeps the value in 0 to 359.
                                mCameraRotation = (requiredCameraRotationCW + 360) % 360;

                                Log.i("ASG", String.format("Camera2 cameraRotationCW: %d", mCameraRotation));

                                // A null handler sends the device callbacks to this thread's
                                // looper, so DeviceStateCallback runs on the camera thread.
                                mCameraManager.openCamera(camera.id, new DeviceStateCallback(), null);
                            }
                            else
                            {
                                Log.e("ASG", "Unable to find suitable camera");
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // If opening throws, the device and session stay null, so a later
                        // tryCameraOpen tries again.
                        Log.e("ASG", "Unable to open camera");
                    }
                }
            });
        }
    }

    /**
     * mCameraShouldBeOpen is cleared at once so a later setActivity will not reopen; the release
     * runs on the camera thread after any work already queued.
     */
    public void close()
    {
        mCameraShouldBeOpen = false;
        mCameraThread.mHandler.post(new Runnable()
        {
            public void run()
            {
                // The session is closed before the device, then the reader whose surface both
                // used.
                if( mSession != null )
                {
                    mSession.close();
                    mSession = null;
                }

                if( mCameraDevice != null )
                {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }

                if( mImageReader != null )
                {
                    mImageReader.close();
                    mImageReader = null;
                }
            }
        });
    }

    /**
     * Reopening goes through close and then open; both post to the camera thread in order, so the
     * old camera is released before the new one is looked up.
     */
    private void useFrontCamera(boolean front)
    {
        if( mUseFrontCamera != front )
        {
            mUseFrontCamera = front;

            if( mCameraShouldBeOpen )
            {
                close();
                open();
            }
        }
    }

    /**
     * Reports the flash unit of the first back-facing camera in the id list; it returns false when
     * there is none or the list cannot be read.
     */
    private boolean hasTorch()
    {
        if( mCameraManager == null )
        {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }

        try
        {
            for(String id : mCameraManager.getCameraIdList())
            {
                CameraCharacteristics info = mCameraManager.getCameraCharacteristics(id);

                if( info.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK )
                {
                    return info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        }
        catch(CameraAccessException ex)
        {
        }
        return false;
    }

    /**
     * updateSession and triggerAFRequest read the flag, so the change reaches the camera with the
     * next request they build.
     */
    private void useTorch(boolean useTorch)
    {
        mTorchActive = useTorch;
        mCameraThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateSession();
            }
        });
    }


    /**
     * Immutable pair of an ISO value and an exposure time in nanoseconds.
     */
    private final class SensorSettings
    {
        private final int iso;
        private final long exposure;

        public SensorSettings(int isoIn, long exposureIn)
        {
            iso = isoIn;
            exposure = exposureIn;
        }

        public int getIso()
        {
            return iso;
        }

        public long getExposure()
        {
            return exposure;
        }
    }

    /**
     * Turns the current auto-exposure values into a short exposure with the same ISO times
     * exposure product, letting the exposure grow only as the scene gets darker.
     */
    private SensorSettings calculateShortExposureSettings(int currIso, long exposure)
    {
        final float luminanceCutoff = 0.002f;
        final float minExposureTime = 0.001f;

        // r measures the light the current settings gather: exposure seconds over 2 ms times ISO
        // over 100, then divided by scale. Example: 10 ms at ISO 400 is 5 times 4 = 20, and with
        // mMaxISO 3200, scale is 4 and r is 5.
        float r = (exposure / 1000000000.0f) / luminanceCutoff * (currIso / 100.0f);

        // Relative to ISO 800, with the sensor maximum capped at 4000
        float scale = Math.min(mMaxISO, 4000) / 800.0f;

        r /= scale;

        float desiredIso;
        float desiredExposure;

        // The branches are chosen so that ISO times exposure stays continuous across every
        // boundary below the clamp at r = 64. At r = 0.5 this branch gives 100*scale at 1 ms and
        // the next gives 50*scale at 2 ms, the same product.
        if(r < 0.5f)
        {
            // The exposure stays at the 1 ms floor and only ISO scales with r.
            desiredExposure = minExposureTime;
            desiredIso = 200.0f * scale * r;
        }
        else if(r < 1)
        {
            desiredExposure = 0.002f;
            desiredIso = 100.0f * scale * r;
        }
        else if(r < 8)
        {
            // Example continued: r = 5 gives p of about 1.71, ISO about 1170 and about 3.4 ms, a
            // product of about 4 ISO-seconds, the same as ISO 400 at 10 ms.
            float p = (float)Math.pow(r, 1.0f / 3.0f);

            desiredIso = 100.0f * scale * (p * p);
            desiredExposure = 0.002f * p;
        }
        else if (r < 64)
        {
            // p is the cube root of r/8, and as above ISO grows as p squared and exposure as p, so
            // ISO times exposure is again proportional to r. At r = 64, p = 2, giving 1600*scale at
            // 8 ms, above the sensor maximum that the final branch holds. Example: r = 8 gives
            // p = 1, so ISO 400*scale and 4 ms.
            float p = (float)Math.pow(r / 8.0f, 1.0f / 3.0f);

            desiredIso = 400.0f * scale * (p * p);
            desiredExposure = 0.004f * p;
        }
        else
        {
            // Above r = 64 the settings stop growing, so ISO times exposure falls below the input
            // product for very dark scenes.
            desiredExposure = 0.008f;
            desiredIso = 800.0f * scale;
        }

        if( desiredIso > mMaxISO )
        {
            // Keep the overall brightness by moving the excess into the exposure time
            float fixFactor = (desiredIso / mMaxISO);
            desiredIso = mMaxISO;
            desiredExposure *= fixFactor;
        }

        // Example: a desired ISO of 50 with mMinISO 100 halves the exposure, which keeps the
        // product.
        if( desiredIso < mMinISO )
        {
            float fixFactor = desiredIso / mMinISO;
            desiredIso = mMinISO;
            desiredExposure *= fixFactor;
        }

        // ISO is truncated toward zero, and the exposure is converted from seconds to nanoseconds.
        return new SensorSettings((int)desiredIso, (long)(desiredExposure * 1000000000.0f));
    }

    /**
     * Reapplies the torch and AF mode and replaces the repeating request; a new capture callback
     * is attached on each call when manual control is available.
     */
    public void updateSession()
    {
        if(mSession != null && mEnabled)
        {
            try
            {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, (mTorchActive ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mChosenAutoFocusMode);

                // A null handler delivers callbacks on the calling thread's looper, which is the
                // camera thread for every call made from code running on it.
                mSession.setRepeatingRequest(mRequestBuilder.build(), (mManualCapability ? new CaptureMetadataCallback() : null), null);
            }
            catch(Exception e)
            {
                Log.e("ASG", "Unable to start camera stream");
                // Clearing the session stops further updates, while mCameraDevice stays set.
                mSession = null;
            }
        }
    }

    boolean hasFrontCamera()
    {
        CameraInfo frontCamera = getCameraFacing(CameraMetadata.LENS_FACING_FRONT);
        return frontCamera != null;
    }

    /**
     * Returns the first camera, in id order, that has the given facing and lists YUV_420_888
     * output sizes; it returns null if none matches or the camera service cannot be reached.
     */
    private CameraInfo getCameraFacing(int facing)
    {
        if( mCameraManager == null )
        {
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }

        try
        {
            for(String id : mCameraManager.getCameraIdList())
            {
                CameraCharacteristics info = mCameraManager.getCameraCharacteristics(id);

                if( info.get(CameraCharacteristics.LENS_FACING) == facing )
                {
                    StreamConfigurationMap scalerMap = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    Size [] outputSizes = scalerMap.getOutputSizes(ImageFormat.YUV_420_888);

                    if( outputSizes != null )
                    {
                        CameraInfo result = new CameraInfo();
                        result.id = id;
                        result.info = info;
                        return result;
                    }
                }
            }
        }
        catch(CameraAccessException ex)
        {
        }
        return null;
    }

    /**
     * Sends one capture with the AF START trigger next to the repeating stream; the torch state is
     * copied in so the flash setting of that single frame matches the stream.
     */
    public void triggerAFRequest()
    {
        // Don't trigger AF if we're in manual mode
        if( mSession != null && mManualState == ManualState.MANUAL_OFF && mEnabled )
        {
            try
            {
                mAFTriggerRequestBuilder.set(CaptureRequest.FLASH_MODE, (mTorchActive ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
                mSession.capture(mAFTriggerRequestBuilder.build(), null, null);
            }
            catch(Exception e)
            {
                Log.e("ASG", "Unable to trigger camera autofocus");
            }
        }
    }

    /**
     * Switches the repeating request to the triggered AF mode if it is not already set, then
     * starts a scan; the posted work rebuilds the request before triggering, so the scan runs in
     * that mode.
     */
    public void manualAutoFocus()
    {
        boolean modeUpdate = (mChosenAutoFocusMode != mBestTriggeredFocusMode);
        if( modeUpdate )
        {
            mChosenAutoFocusMode = mBestTriggeredFocusMode;
        }

        mCameraThread.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if( modeUpdate )
                {
                    updateSession();
                }
                triggerAFRequest();
            }
        });
    }

    /**
     * Turning the lock on takes two steps: this requests the AWB lock, and CaptureMetadataCallback
     * finishes once a frame reports it. Turning it off restores AE and releases AWB in one step.
     */
    public void toggleCameraLock()
    {
        if( mSession != null && mEnabled )
        {
            if( mManualCapability )
            {
                mCameraThread.mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The conditions are checked again on the camera thread, because a close
                        // or a failure may have run between the post and now.
                        if( mSession != null && mEnabled && mManualCapability )
                        {
                            // Both MANUAL_WAITING_AWB and MANUAL_ON count as on, so toggling while
                            // still waiting cancels the pending lock.
                            if( mManualState != ManualState.MANUAL_OFF )
                            {
                                mManualState = ManualState.MANUAL_OFF;
                                // The manual ISO and exposure keys stay in the builder but have no
                                // effect once AE is back on.
                                mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(mActivity, "Default auto-exposure activated", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else
                            {
                                mManualState = ManualState.MANUAL_WAITING_AWB;
                                mRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                            }
                            updateSession();
                        }
                    }
                });
            }
            else
            {
                Toast.makeText(mActivity, "Unfortunately your device doesn't support manual camera settings :(", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looper thread whose handler exists only after run has started; awaitStart blocks until then.
     */
    class CameraThread extends Thread
    {
        public Handler mHandler = null;
        private Runnable mOnStarted = null;
        private CountDownLatch mStartedLatch = null;

        public CameraThread(Runnable onStarted)
        {
            super();

            mOnStarted = onStarted;
            mStartedLatch = new CountDownLatch(1);
        }

        public void awaitStart()
        {
            while( true )
            {
                try
                {
                    // Waits again after each interrupt until the latch opens, so the constructor
                    // never returns without a handler.
                    mStartedLatch.await();
                    break;
                }
                catch(InterruptedException e)
                {
                    Log.w("ASG", "InterruptedException in awaitStart, waiting again");
                }
            }
        }

        public void run()
        {
            Looper.prepare();

            // The handler binds to the looper prepared just above on this thread.
            mHandler = new Handler();

            if( mOnStarted != null )
            {
                mOnStarted.run();
            }

            // Counting down only after the handler is set is what lets awaitStart guarantee it
            // exists.
            mStartedLatch.countDown();

            // Processes posted work until terminateCameraThread quits the looper.
            Looper.loop();

            Log.i("ASG", "Terminating camera thread");
        }
    }
}
