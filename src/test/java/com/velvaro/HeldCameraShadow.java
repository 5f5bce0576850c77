package com.velvaro;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's Camera.open always succeeds; on a device it throws while another app holds the
 * camera, as it does here while held is set. Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class HeldCameraShadow extends ShadowCamera
{
    /**
     * Static and shared by every test, so a test that sets it must clear it even when it fails.
     */
    static boolean held = false;

    @Implementation
    protected static Camera open(int cameraId)
    {
        if (held)
            throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open(cameraId);
    }
}
