/*
 * Wraps one legacy android.hardware.Camera. open picks the first camera whose facing matches the
 * requested orientation, opens it and starts a preview on the view's surface holder, and close
 * stops and releases it. The held camera is the only state, and open always calls close first, so
 * reopening never keeps the previous camera.
 */
package com.velvaro;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

/**
 * The Camera1 camera of the ZAPCODE_SCAN implementation: opens the camera facing the requested way
 * and previews it on the given view.
 */
public class FroyoCamera {

    private final SurfaceView mCameraView;
    private Camera mCamera = null;

    public FroyoCamera(SurfaceView cameraView) {
        mCameraView = cameraView;
    }

    /**
     * Returns false when no camera faces that way, or when opening or previewing throws; in that
     * case close undoes a half-opened camera.
     */
    public boolean open(ZapcodeScan.CameraOrientation cameraOrientation) {
        close();
        int cameraId = findCamera(cameraOrientation);
        if (cameraId < 0) {
            return false;
        }
        try {
            mCamera = Camera.open(cameraId);
            mCamera.setPreviewDisplay(mCameraView.getHolder());
            mCamera.startPreview();
            return true;
        } catch (Exception e) {
            Log.e("FroyoCamera", "Unable to open camera", e);
            close();
            return false;
        }
    }

    public void close() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public static boolean hasCamera(ZapcodeScan.CameraOrientation cameraOrientation) {
        return findCamera(cameraOrientation) >= 0;
    }

    /**
     * Any orientation other than REAR_FACING maps to the front camera; returns -1 when no camera
     * matches.
     */
    private static int findCamera(ZapcodeScan.CameraOrientation cameraOrientation) {
        int facing = (cameraOrientation == ZapcodeScan.CameraOrientation.REAR_FACING)
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
