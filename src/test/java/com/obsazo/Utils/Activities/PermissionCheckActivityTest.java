/*
 * Covers the launcher's storage check. When read and write storage are not held, it requests both
 * and, whatever the answer, finishes and starts UnityPlayerActivity. When both are already held,
 * it asks nothing and starts that activity at once with the CLEAR_TOP and NEW_TASK flags.
 */
package com.obsazo.Utils.Activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest
{
    /** Launches, answers the storage request as the system dialog would and returns what opened. */
    private static Intent launchAnswering(int answer)
    {
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity, and peek returns the
        // most recent started intent without consuming it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getAction());

        // Both permissions get the same answer, and the launcher is expected to finish either way.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer, answer});
        assertTrue(activity.isFinishing());
        // After the reply, the most recent started intent is the one the launcher opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensUnityOnceStorageIsGrantedOrDenied()
    {
        // The denied answer must open the same activity as the granted one.
        assertEquals(UnityPlayerActivity.class.getName(), launchAnswering(PERMISSION_GRANTED).getComponent().getClassName());
        assertEquals(UnityPlayerActivity.class.getName(), launchAnswering(PERMISSION_DENIED).getComponent().getClassName());
    }

    @Test
    public void opensUnityAtOnceWhenStorageIsHeld()
    {
        // With both permissions already granted, the launcher must skip the request entirely,
        // which the null last request below confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PermissionCheckActivity activity = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must equal exactly these two, so any extra flag on the intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertTrue(activity.isFinishing());
    }
}
