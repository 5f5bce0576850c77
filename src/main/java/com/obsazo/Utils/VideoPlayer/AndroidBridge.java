/*
 * Exposes the video player to the Unity game as static methods, each forwarding to the shared
 * VideoPlayerInterface from getInstance(), which builds it on first use. The callback setters wrap
 * a Unity object name and method name in a Callback that relays each player event through
 * UnitySendMessage, so the game gets results as messages rather than return values.
 */
package com.obsazo.Utils.VideoPlayer;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge
{
    public static void PreloadVideo(String videoName, String extension)
    {
        VideoPlayerInterface.getInstance().PreloadVideo(videoName, extension);
    }

    /**
     * With loop true the player repeats the clip, and MediaPlayer then does not report completion,
     * so the finished callback stays silent.
     */
    public static void PlayVideo(String videoName, String extension, boolean loop)
    {
        VideoPlayerInterface.getInstance().PlayVideo(videoName, extension, loop);
    }

    public static void StopVideo()
    {
        VideoPlayerInterface.getInstance().StopVideo();
    }

    public static void PauseVideo()
    {
        VideoPlayerInterface.getInstance().PauseVideo();
    }

    public static void ResumeVideo()
    {
        VideoPlayerInterface.getInstance().ResumeVideo();
    }

    public static void ShowVideoPlayer( int originX, int originY, int width, int height, byte red, byte green, byte blue, byte alpha)
    {
        VideoPlayerInterface.getInstance().ShowVideoPlayer(originX, originY, width, height, red, green, blue, alpha);
    }

    public static void ShowFullscreenVideoPlayer( byte red, byte green, byte blue, byte alpha)
    {
        VideoPlayerInterface.getInstance().ShowFullscreenVideoPlayer(red, green, blue, alpha);
    }

    public static void HideVideoPlayer()
    {
        VideoPlayerInterface.getInstance().HideVideoPlayer();
    }

    /**
     * Goes through DestroyInstance rather than getInstance, so no player is built just to be
     * destroyed. Any later bridge call builds a new instance whose callbacks are all unset, so the
     * game must register them again.
     */
    public static void DestroyVideoPlayer()
    {
        VideoPlayerInterface.DestroyInstance();
    }

    /**
     * The result string goes straight to the named Unity method: it is empty for the prepare,
     * finish and error events, and holds the buffered percentage for stream updates. Setting a
     * callback again replaces the previous one.
     */
    public static void SetPrepareFinishedCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetPrepareFinishedCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String result)
            {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetVideoFinishedCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetVideoFinishedCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String result)
            {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetErrorCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetErrorCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String result)
            {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

    public static void SetStreamUpdateCallback(final String callbackObjectName, final String callbackMethodName)
    {
        VideoPlayerInterface.getInstance().SetStreamUpdateCallback(new VideoPlayerInterface.Callback()
        {
            @Override
            public void callBack(String result)
            {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        });
    }

}
