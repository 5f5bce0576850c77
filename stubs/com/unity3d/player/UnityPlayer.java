/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer); the Unity engine itself is not
 * rebuilt. It holds the render SurfaceView as its first child, records the running activity and
 * writes every message sent to the game to android.util.Log under the tag "UnitySendMessage".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
        addView(new SurfaceView(activity));
    }

    public void pause()
    {
        Log.i(TAG, "UnityPlayer pause");
    }

    public void resume()
    {
        Log.i(TAG, "UnityPlayer resume");
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Only logged here; Unity delivers it to the named game object.
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
