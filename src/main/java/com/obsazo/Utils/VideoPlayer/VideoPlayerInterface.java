/*
 * Plays a video from the app's assets or a network URL in a SurfaceView laid over the Unity
 * activity, through one shared instance that holds one MediaPlayer at a time. PreloadVideo builds
 * the player and starts asynchronous preparation, and PlayVideo either starts it at once or leaves
 * that to onPrepared. Pause, Resume and Stop move between the values of State, while PrepareState
 * tracks preparation on its own. The Show methods attach the view on the UI thread, and
 * surfaceCreated then hands the new surface to the player. MediaPlayer events reach the game
 * through the four Callback fields.
 */
package com.obsazo.Utils.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.obsazo.Utils.FileUtils;
import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoPlayerInterface implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback
    , MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
{
    public interface Callback
    {
        void callBack(String result) ;
    }

    /**
     * STOP_STATE leads to PRELOAD_STATE through PreloadVideo, then to PLAY_STATE through
     * PlayVideo, which swaps with PAUSE_STATE. StopVideo returns from either of the last two to
     * STOP_STATE.
     */
    public static enum State
    {
        PAUSE_STATE,
        PLAY_STATE,
        STOP_STATE,
        PRELOAD_STATE
    }

    /**
     * Kept apart from State because PlayVideo can arrive before or after preparation finishes, and
     * only PREPARED lets it start the player directly.
     */
    public static enum PrepareState
    {
        NOT_PREPARED,
        PREPARING,
        PREPARED
    }

    /**
     * Set later, on the UI thread, by Init, so it can still be null just after getInstance returns
     * on another thread.
     */
    public SurfaceView videoView;
    private static VideoPlayerInterface instance = null;

    /**
     * Static so the lifecycle hooks can test it without creating an instance. It turns true when
     * playback starts, and StopVideo sets it back.
     */
    private static boolean active = false;

    private MediaPlayer mediaPlayer;

    private State currentState = State.STOP_STATE;
    private PrepareState currentPrepareState = PrepareState.NOT_PREPARED;

    /**
     * Lets onPrepared start playback when PlayVideo came in while preparation was still running.
     */
    private boolean playAfterPrepared = false;

    private Callback prepareFinishedCallback;
    private Callback videoFinishedCallback;
    private Callback errorCallback;
    private Callback streamUpdateCallback;

    /**
     * Holds the last frame chosen by a Show method; ShowAfterPause reuses it to put the view back
     * where it was.
     */
    private FrameLayout.LayoutParams layoutParams;

    private Activity myActivity;

    public static VideoPlayerInterface getInstance()
    {
        if (instance == null)
        {
            synchronized (VideoPlayerInterface.class)
            {
                if (instance == null)
                {
                    instance = new VideoPlayerInterface();
                    // Init runs after instance is assigned because the Runnable it posts registers
                    // instance as the surface callback.
                    instance.Init(UnityPlayer.currentActivity);
                }
            }
        }

        return instance;
    }

    public static boolean IsActive()
    {
        return active;
    }

    public State CurrentState()
    {
        return currentState;
    }

    /**
     * Releases the player, detaches the view and drops the singleton. The next getInstance builds
     * a fresh object in STOP_STATE with no callbacks.
     */
    public static void DestroyInstance()
    {
        if (instance != null)
        {
            instance.DestroyMediaPlayer();
            instance.videoView = null;
            instance = null;
        }
    }

    public void Init(Activity activity)
    {
        myActivity = activity;

        if (videoView == null)
        {
            // The Thread is only used as a Runnable and is never started; runOnUiThread runs it at
            // once on the UI thread, or queues it when called from another thread.
            myActivity.runOnUiThread(new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    videoView = new SurfaceView(myActivity.getApplicationContext());
                    videoView.invalidate();
                    videoView.getHolder().addCallback(instance);
                    videoView.setZOrderMediaOverlay(true);
                }
            }));
        }
    }

    /**
     * Does nothing outside STOP_STATE, so a second preload or a call during playback is ignored.
     * The path is videoName and extension joined by a dot, so "intro" and "mp4" give "intro.mp4".
     * Any earlier player is released first.
     */
    public void PreloadVideo(String videoName, final String extension)
    {
        if (currentState != State.STOP_STATE)
            return;

        try
        {
            DestroyMediaPlayer();

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(instance);
            this.mediaPlayer.setOnCompletionListener(instance);
            this.mediaPlayer.setOnErrorListener(instance);
            this.mediaPlayer.setOnBufferingUpdateListener(instance);


            this.mediaPlayer.reset();

            setDataSource(videoName + "." + extension);

            this.mediaPlayer.prepareAsync();

            // These are set only after prepareAsync has been issued without an exception, so a
            // failed preload leaves the object in STOP_STATE.
            currentPrepareState = PrepareState.PREPARING;
            currentState = State.PRELOAD_STATE;
        }
        catch (Exception e)
        {
            // On failure the state stays STOP_STATE, but mediaPlayer may already be set; the game
            // hears of it through the error callback.
            e.printStackTrace();
            Log.d("UnityVideoWrapper:", String.valueOf(e.getMessage()));
            if (errorCallback != null)
                errorCallback.callBack("");
        }
    }

    /**
     * From STOP_STATE it preloads first; from PRELOAD_STATE it reuses the player that is preparing
     * or prepared. If preparation has finished, the player starts here; otherwise onPrepared
     * starts it because playAfterPrepared is set.
     */
    public void PlayVideo(String videoName, final String extension, boolean loop)
    {
        if (currentState != State.STOP_STATE && currentState != State.PRELOAD_STATE)
            return;

        if (currentState != State.PRELOAD_STATE)
            PreloadVideo(videoName, extension);

        if (this.mediaPlayer != null)
            this.mediaPlayer.setLooping(loop);

        playAfterPrepared = true;

        // After a failed preload the state is still STOP_STATE, so it is not moved to PLAY_STATE.
        if (currentState == State.PRELOAD_STATE)
            currentState = State.PLAY_STATE;

        if (currentPrepareState == PrepareState.PREPARED)
        {
            active = true;
            mediaPlayer.start();
        }
    }

    public void PauseVideo()
    {
        if (currentState == State.PLAY_STATE)
        {
            mediaPlayer.pause();

            currentState = State.PAUSE_STATE;
        }
    }

    public void ResumeVideo()
    {
        if (currentState == State.PAUSE_STATE)
        {
            mediaPlayer.start();

            currentState = State.PLAY_STATE;
        }
    }

    /**
     * A video that is only preloaded is left alone here and stays in PRELOAD_STATE until it is
     * played or DestroyInstance releases it.
     */
    public void StopVideo()
    {
        if (currentState == State.PLAY_STATE || currentState == State.PAUSE_STATE)
        {
            DestroyMediaPlayer();

            ViewUtils.HideView(myActivity, videoView);

            currentState = State.STOP_STATE;
            currentPrepareState = PrepareState.NOT_PREPARED;
            playAfterPrepared = false;
            active = false;
        }
    }

    /**
     * Ignored while stopped. Color bytes come from the game as 0 to 255; Java's signed bytes above
     * 127 arrive negative and are masked back to 0 to 255 for Color.argb.
     */
    public void ShowVideoPlayer( final int originX, final int originY, final int width, final int height, final byte red, final byte green, final byte blue, final byte alpha )
    {
        if (currentState == State.STOP_STATE)
            return;

        myActivity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                videoView.setBackgroundColor(Color.argb(alpha & 0xFF, red & 0xFF, green & 0xFF, blue & 0xFF));

                // Runs before ShowView because it replaces layoutParams with the new frame.
                SetPlayerFrame(originX, originY, width, height);

                ViewUtils.ShowView(myActivity, videoView, layoutParams);
            }
        }));
    }

    public void ShowFullscreenVideoPlayer( final byte red, final byte green, final byte blue, final byte alpha )
    {
        if (currentState == State.STOP_STATE)
            return;

        myActivity.runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                videoView.setBackgroundColor(Color.argb(alpha & 0xFF, red & 0xFF, green & 0xFF, blue & 0xFF));

                // Stored in layoutParams so that ShowAfterPause brings back the full-screen layout
                // too.
                layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                ViewUtils.ShowView(myActivity, videoView, layoutParams);
            }
        }));
    }

    /**
     * Activity lifecycle hooks; they act once playback has started, in PlayVideo or in onPrepared,
     * which is what sets active.
     */
    public static void OnPause()
    {
        if (active)
            getInstance().HideBeforePause();
    }

    public static void OnResume()
    {
        if (active)
            getInstance().ShowAfterPause();
    }

    /**
     * Pauses the player but leaves the state at PLAY_STATE, which is what lets ShowAfterPause
     * restart it. A video the game paused itself stays paused across the activity pause.
     */
    private void HideBeforePause()
    {
        if (currentState == State.PLAY_STATE)
        {
            mediaPlayer.pause();
            HideVideoPlayer();
        }
    }

    private void ShowAfterPause()
    {
        if (currentState == State.PLAY_STATE)
        {
            // The view is reattached later on the UI thread, while start runs at once on the
            // calling thread; the surface is then rebound to the player in surfaceCreated.
            myActivity.runOnUiThread(new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewUtils.ShowView(myActivity, videoView, layoutParams);
                }
            }));

            mediaPlayer.start();
        }
    }

    public void HideVideoPlayer()
    {
        if (videoView != null && videoView.getParent() != null)
        {
            ViewUtils.HideView(myActivity, videoView);
        }
    }


    /**
     * Also hides the view. stop is called only while playing; reset and release then free the
     * player, and clearing the field makes repeated calls do nothing.
     */
    public void DestroyMediaPlayer()
    {
        HideVideoPlayer();

        if (mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Paths that are network URLs are downloaded in full to a temporary file on the calling thread
     * before preparation starts. Any other path is opened as an asset through FileUtils, and the
     * descriptor's offset and length are passed so the player reads only that range.
     */
    private void setDataSource(String path) throws IOException
    {
        if(URLUtil.isNetworkUrl(path))
        {
            // Network sources are downloaded to a temp file before being handed to the player
            URL url = new URL(path);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if(stream == null)
                throw new RuntimeException("stream is null");
            File temp = File.createTempFile("mediaplayertmp", "dat");
            try
            {
                try (FileOutputStream out = new FileOutputStream(temp))
                {
                    byte buf[] = new byte[128];
                    do
                    {
                        int numread = stream.read(buf);
                        // read returns -1 at the end of the stream, which ends the copy; the
                        // buffer is never empty, so a read of zero bytes does not occur here.
                        if(numread <= 0)
                            break;
                        out.write(buf, 0, numread);
                    } while(true);
                }
                mediaPlayer.setDataSource(temp.getAbsolutePath());
            }
            finally
            {
                // Any player that got the file has opened it by now, so the download's name can go.
                temp.delete();
                try
                {
                    stream.close();
                }
                catch(IOException ex)
                {
                    Log.e("UnityVideoWrapper", "error: " + ex.getMessage(), ex);
                }
            }
            return;
        }
        else
        {
            final AssetFileDescriptor afd = FileUtils.GetAssetFileDescriptor(myActivity, path);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return;
        }
    }

    /**
     * Turns an origin and a size into margins against the display size. For a 1920 by 1080
     * display, origin (100, 50) and size 640 by 360 give margins of left 100, top 50, right
     * 1920-640-100 = 1180 and bottom 1080-360-50 = 670.
     */
    private void SetPlayerFrame(int originX, int originY, int width, int height)
    {
        Point size = new Point();
        myActivity.getWindowManager().getDefaultDisplay().getSize(size);

        layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        layoutParams.setMargins(originX, originY, size.x - width - originX, size.y - height - originY);
    }

    public void SetPrepareFinishedCallback(Callback callback)
    {
        prepareFinishedCallback = callback;
    }

    public void SetVideoFinishedCallback(Callback callback)
    {
        videoFinishedCallback = callback;
    }

    public void SetErrorCallback(Callback callback)
    {
        errorCallback = callback;
    }

    public void SetStreamUpdateCallback(Callback callback)
    {
        streamUpdateCallback = callback;
    }

    /**
     * The prepare callback fires only when nothing has asked to play; when PlayVideo came first,
     * the player starts instead and the game gets no prepare message.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        currentPrepareState = PrepareState.PREPARED;

        if (playAfterPrepared)
        {
            active = true;
            mediaPlayer.start();
        }
        else if (prepareFinishedCallback != null)
        {
            prepareFinishedCallback.callBack("");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (videoFinishedCallback != null)
            videoFinishedCallback.callBack("");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    /**
     * Called when the shown view gets its surface, so the player must exist here; the Show methods
     * rely on this by refusing to show anything in STOP_STATE.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        videoView.bringToFront();
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it also calls onCompletion,
     * and the finished callback fires after the error callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (errorCallback != null)
            errorCallback.callBack("");

        return false;
    }

    /**
     * percent is the share of the stream buffered so far, 0 to 100, sent as text such as "45".
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        if (streamUpdateCallback != null)
            streamUpdateCallback.callBack(String.valueOf(percent));
    }
}
