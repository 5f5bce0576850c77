/*
 * Stand-in for the Localytics SDK's push registration (com.localytics.android.Localytics): it logs
 * and keeps the project id it is given.
 */
package com.localytics.android;

import android.util.Log;

public class Localytics
{
    private static String pushProjectId;

    public static void registerPush(String projectId)
    {
        // Only stored and logged here; the SDK registers for push.
        pushProjectId = projectId;
        Log.i("Localytics", "registerPush " + projectId);
    }
}
