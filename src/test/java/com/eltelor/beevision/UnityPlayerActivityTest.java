/*
 * Checks that both Unity activity classes build the same screen and wiring. Each has a UnityPlayer
 * holding a SurfaceView as its first content child, with a RelativeLayout after it. Each also logs
 * the push registration and scanner creation lines, routes permission results back to a MiscUtils
 * callback, and logs the expected pause and destroy lines. Finally it checks that clearing the
 * app's manifest metadata does not keep either activity from coming up.
 */
package com.eltelor.beevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.MiscUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest
{
    /**
     * Collects the messages logged under one tag, in order. ShadowLog keeps lines until reset, so
     * callers see everything logged since the last reset.
     */
    public static List<String> logOf(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void bothUnityActivitiesComeUpAndForwardPermissionResults()
    {
        for (Class<? extends Activity> activityClass : List.of(UnityPlayerActivity.class, UnityPlayerNativeActivity.class))
        {
            // Resetting for each class keeps the assertions on one activity from seeing lines
            // written by the previous one.
            ShadowLog.reset();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
            Activity activity = controller.get();

            ViewGroup content = activity.findViewById(android.R.id.content);
            assertTrue(content.getChildAt(0) instanceof UnityPlayer);
            assertTrue(((UnityPlayer) content.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
            assertTrue(content.getChildAt(1) instanceof RelativeLayout);
            assertEquals(activity, UnityPlayer.currentActivity);
            // Exactly one registration line is expected, so a second registration during one
            // creation would fail here.
            assertEquals(List.of("registerPush 123456789012"), logOf("Localytics"));
            assertTrue(logOf("ZapcodeScanUnity").contains("nativeOnCreate " + activityClass.getName() + " android.app.Application"));

            final List<Boolean> answers = new ArrayList<>();
            MiscUtils.RequestPermission(activity, new String[] {android.Manifest.permission.CAMERA}, new GenericCallback()
            {
                @Override
                public void callBack(Boolean result) { answers.add(result); }
            });
            // The request code MiscUtils used is read back from the shadow, so the reply below
            // answers that same request.
            int requestCode = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(requestCode, new String[] {android.Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(List.of(true), answers);

            // Pausing alone is expected to stop the scanner camera and pause the player, before
            // stop and destroy run.
            controller.pause();
            assertTrue(logOf("ZapcodeScanUnity").containsAll(List.of("nativeStopZapboxCamera", "nativeOnCameraStopped")));
            assertTrue(logOf(UnityPlayer.TAG).contains("UnityPlayer pause"));
            controller.stop().destroy();
            assertTrue(logOf("ZapcodeScanUnity").contains("nativeOnDestroy"));
        }

        // Without the push project id the activities still come up, only unregistered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.eltelor.beevision").applicationInfo.metaData = null;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
    }
}
