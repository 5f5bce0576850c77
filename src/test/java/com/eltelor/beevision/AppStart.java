/*
 * Drives one launch end to end under Robolectric. It builds the launcher activity and answers any
 * permission request it made with a grant. It then builds the activity named by the launcher's
 * started intent from that intent, through create, start and resume. The test fails unless that
 * activity is still running with a UnityPlayer as the first child of its content view. Otherwise
 * it prints the started activities, the view tree and log lines from a few tags for a reader.
 */
package com.eltelor.beevision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.obsazo.Utils.Activities.PermissionCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (README: the start command): the launcher asks for storage,
 * the system grants it, and the activity that the launcher opens is created, started and resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // A null request means the launcher asked for nothing, so no result is fed back.
        if (request != null)
        {
            System.out.println("System permission dialog: " + String.join(", ", request.requestedPermissions) + " -> granted");
            shadowOf(launcher.getApplication()).grantPermissions(request.requestedPermissions);
            // Every requested permission is reported granted, matching the grantPermissions call
            // above, so the callback and the system state agree.
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // getNextStartedActivity consumes the most recently started intent, which here is the one
        // the launcher opened after the reply.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("the launcher started no activity");
        System.out.println("Activities started: " + launcher.getClass().getName() + (launcher.isFinishing() ? " (finished)" : "")
                + ", " + intent.getComponent().getClassName());

        // The class is loaded from the name in the intent, so whichever activity the launcher
        // chose is the one that gets built.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> unityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity unity = Robolectric.buildActivity(unityClass, intent).create().start().resume().get();
        if (unity.isFinishing() || !(((ViewGroup) unity.findViewById(android.R.id.content)).getChildAt(0) instanceof com.unity3d.player.UnityPlayer))
            throw new AssertionError("the Unity activity did not come up");
        System.out.println("Content view tree:");
        print(unity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        System.out.println("Log of the stand-ins:");
        // Only log lines under these three tags are printed; the rest of the captured log is
        // ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (java.util.Arrays.asList("Localytics", "UnitySendMessage", "ZapcodeScanUnity").contains(item.tag))
                System.out.println("  " + item.tag + ": " + item.msg);
        System.out.println(unityClass.getSimpleName() + " is up");
    }

    /**
     * Prints the view tree depth first, with each level indented two spaces more than its parent.
     */
    private static void print(View view, String indent)
    {
        System.out.println(indent + view.getClass().getName());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
