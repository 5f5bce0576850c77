package com.velvaro;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * Robolectric's camera device posts session callbacks to the given handler only; Android takes a
 * null handler as the calling thread's looper, as Camera2 expects. Registered in
 * robolectric.properties, so every test class shares it.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class CameraDeviceHandlerShadow extends ShadowCameraDeviceImpl
{
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException
    {
        // Looper.myLooper() is the test thread's looper, so session callbacks run only when the
        // test idles it. A handler the caller passes is used unchanged.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
