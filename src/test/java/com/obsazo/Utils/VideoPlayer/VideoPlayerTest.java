/*
 * Exercises the static VideoPlayer.AndroidBridge calls a game makes while UnityPlayerActivity
 * runs, inspecting the VideoPlayerInterface singleton, its private mediaPlayer read by reflection,
 * and the messages captured by AndroidBridgeTest.sent(). Each scenario starts by destroying any
 * existing player and registering callbacks on the "Game" object, so sent() entries read as
 * object, method and argument, for example "Game Stream 42". Preparation and callbacks arrive
 * through the main looper, so most steps idle it before asserting. Sources come from assets, from
 * a zip used as an OBB, and from an HTTP download. Teardown switches OBB lookup off and destroys
 * the player again.
 */
package com.obsazo.Utils.VideoPlayer;

import static com.obsazo.Utils.AndroidBridgeTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eltelor.beevision.UnityPlayerActivity;
import com.obsazo.Utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's calls into VideoPlayer.AndroidBridge while the Unity activity runs. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
    private ActivityController<UnityPlayerActivity> controller;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startUnity()
    {
        // Clears any singleton left behind, so getInstance() below refers to a player built in
        // this scenario.
        AndroidBridge.DestroyVideoPlayer();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The decoder: every source plays for one second once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Method names are given without arguments; an empty argument shows up as a trailing
        // space, as in "Game Prepared ".
        AndroidBridge.SetPrepareFinishedCallback("Game", "Prepared");
        AndroidBridge.SetVideoFinishedCallback("Game", "Finished");
        AndroidBridge.SetErrorCallback("Game", "Error");
        AndroidBridge.SetStreamUpdateCallback("Game", "Stream");
    }

    @After
    public void leaveTheOBB()
    {
        // Switches lookup back to assets so the OBB set in one scenario does not affect the next.
        com.obsazo.Utils.AndroidBridge.SetAndroidOBB(false, "");
        AndroidBridge.DestroyVideoPlayer();
    }

    private static MediaPlayer player()
    {
        // Read reflectively from the singleton; StopVideo sets it to null, which is why player()
        // may return null.
        return ReflectionHelpers.getField(VideoPlayerInterface.getInstance(), "mediaPlayer");
    }

    private static VideoPlayerInterface.State state()
    {
        return VideoPlayerInterface.getInstance().CurrentState();
    }

    private ViewGroup overlay()
    {
        // The player views are attached to the content frame's second child, and the checks below
        // compare getParent() against it.
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void anAssetVideoPreloadsPlaysPausesResumesStopsAndPlaysAgain()
    {
        // Preloading only prepares; the Prepared callback appears after the idle, and playback has
        // not started.
        AndroidBridge.PreloadVideo("intro", "mp4");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Game Prepared "), sent());
        assertFalse(player().isPlaying());

        // The preloaded player starts synchronously, so no idle is needed before checking
        // isPlaying.
        AndroidBridge.PlayVideo("intro", "mp4", false);
        assertTrue(player().isPlaying());
        AndroidBridge.PauseVideo();
        assertFalse(player().isPlaying());
        assertEquals(VideoPlayerInterface.State.PAUSE_STATE, state());
        AndroidBridge.ResumeVideo();
        assertTrue(player().isPlaying());

        // Stopping releases the MediaPlayer rather than pausing it: the field becomes null and the
        // state is STOP_STATE.
        AndroidBridge.StopVideo();
        assertNull(player());
        assertEquals(VideoPlayerInterface.State.STOP_STATE, state());

        // With a null player, PlayVideo must build and prepare a new one, hence the idle; the true
        // flag turns on looping.
        AndroidBridge.PlayVideo("intro", "mp4", true);
        ShadowLooper.idleMainLooper();
        assertTrue(player().isPlaying());
        assertTrue(player().isLooping());
        assertEquals(VideoPlayerInterface.State.PLAY_STATE, state());
    }

    @Test
    public void destroyReleasesThePlayerAndTheNextCallBuildsAFreshOne()
    {
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        VideoPlayerInterface first = VideoPlayerInterface.getInstance();
        MediaPlayer firstPlayer = player();

        AndroidBridge.DestroyVideoPlayer();
        // END is the shadow state after release, showing DestroyVideoPlayer frees the old
        // MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(firstPlayer).getState());
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        // A different singleton instance shows the next bridge call rebuilt the interface from
        // scratch.
        assertNotSame(first, VideoPlayerInterface.getInstance());
        assertTrue(player().isPlaying());
    }

    @Test
    public void anOBBVideoPlaysAndANameInNeitherPlaceLeavesThePlayerStopped() throws Exception
    {
        File obb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "main.1.obb");
        byte[] video = "obb video bytes".getBytes("UTF-8");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
        {
            // STORED keeps the bytes uncompressed at a fixed offset in the zip, which a file
            // descriptor with a start offset and length can read directly; ZipOutputStream
            // requires CRC and size before writing a STORED entry.
            ZipEntry entry = new ZipEntry("assets/outro.mp4");
            entry.setMethod(ZipEntry.STORED);
            CRC32 crc = new CRC32();
            crc.update(video);
            entry.setCrc(crc.getValue());
            entry.setSize(video.length);
            zip.putNextEntry(entry);
            zip.write(video);
        }
        com.obsazo.Utils.AndroidBridge.SetAndroidOBB(true, obb.getPath());

        // The bare name "outro.mp4" resolves to the zip's "assets/outro.mp4"; reading length bytes
        // from the start offset must give back exactly what was written.
        android.content.res.AssetFileDescriptor fd = FileUtils.GetAssetFileDescriptor(controller.get(), "outro.mp4");
        byte[] read = new byte[(int) fd.getLength()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(fd.getFileDescriptor()))
        {
            in.getChannel().position(fd.getStartOffset());
            assertEquals(read.length, in.read(read));
        }
        assertEquals("obb video bytes", new String(read, "UTF-8"));

        // With OBB mode on, the video is served from the zip.
        AndroidBridge.PlayVideo("outro", "mp4", false);
        ShadowLooper.idleMainLooper();
        assertTrue(player().isPlaying());
        AndroidBridge.StopVideo();

        // OBB mode is still on and the zip holds only outro, so this play fails: the player
        // remains, is stopped and not playing, the activity keeps running, and the only message is
        // Error.
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        assertEquals(VideoPlayerInterface.State.STOP_STATE, state());
        assertFalse(player().isPlaying());
        assertFalse(controller.get().isFinishing());
        assertEquals(List.of("Game Error "), sent());
    }

    @Test
    public void aNetworkVideoIsDownloadedBeforeItPlays() throws Exception
    {
        final byte[] video = new byte[1000];
        // Byte i holds i truncated to a byte, so a wrong offset or missing chunk would change the
        // printed array.
        for (int i = 0; i < video.length; i++)
            video[i] = (byte) i;
        // Port 0 lets the system pick a free loopback port; it is read back from getAddress() for
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(video);
            }
        });
        server.start();
        // What the player is handed: the downloaded file, read as setDataSource opens it.
        final List<File> downloads = new ArrayList<>();
        final List<String> contents = new ArrayList<>();
        // Runs when the player opens its source: it looks in the temp directory for the file
        // matching that source and snapshots its contents while it still exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles())
                if (source.equals(DataSource.toDataSource(file.getAbsolutePath())))
                {
                    downloads.add(file);
                    try { contents.add(java.util.Arrays.toString(java.nio.file.Files.readAllBytes(file.toPath()))); }
                    catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
                }
            return new MediaInfo(1000, 0);
        });
        try
        {
            // The URL ends in /clip, but the server only answers /clip.mp4, so a successful
            // download shows the bridge joins name and extension with a dot before fetching.
            AndroidBridge.PlayVideo("http://127.0.0.1:" + server.getAddress().getPort() + "/clip", "mp4", false);
            ShadowLooper.idleMainLooper();
            assertTrue(player().isPlaying());

            // Exactly one temp file matched, and it held all 1000 served bytes.
            assertEquals(List.of(java.util.Arrays.toString(video)), contents);
            // The downloaded file has been deleted by the time playback runs.
            assertFalse(downloads.get(0).exists());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void framedAndFullscreenViewsSitOnTheOverlayInTheGamesColours()
    {
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        SurfaceView view = VideoPlayerInterface.getInstance().videoView;

        // Arguments are x=10, y=20, width=100, height=50 and colour bytes; (byte) 200 and (byte)
        // 255 are negative in Java, yet the colour shows 200 and 255, so the bytes are read as
        // unsigned.
        AndroidBridge.ShowVideoPlayer(10, 20, 100, 50, (byte) 10, (byte) 200, (byte) 30, (byte) 255);
        assertEquals(overlay(), view.getParent());
        assertEquals(Color.argb(255, 10, 200, 30), ((ColorDrawable) view.getBackground()).getColor());
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The right and bottom margins come from a 320x470 overlay: right = 320 - 100 - 10 = 210
        // and bottom = 470 - 50 - 20 = 400.
        assertEquals(List.of(10, 20, 320 - 100 - 10, 470 - 50 - 20), List.of(frame.leftMargin, frame.topMargin, frame.rightMargin, frame.bottomMargin));

        AndroidBridge.HideVideoPlayer();
        assertNull(view.getParent());

        // Full screen uses MATCH_PARENT in both directions, and an alpha byte of 128 yields a
        // half-transparent black background.
        AndroidBridge.ShowFullscreenVideoPlayer((byte) 0, (byte) 0, (byte) 0, (byte) 128);
        assertEquals(overlay(), view.getParent());
        assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    @Test
    public void finishedErrorAndStreamCallbacksReachTheGame()
    {
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        MediaPlayer player = player();
        // The listener is taken from MediaPlayer's private field so the buffering percentage, 42,
        // can be fed directly; it becomes the Stream argument.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 42);
        // Advancing one second runs the whole one-second media, which produces the first Finished.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        org.robolectric.Shadows.shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // The injected error reports Error followed by a second Finished, after the earlier Stream
        // and Finished.
        assertEquals(List.of("Game Stream 42", "Game Finished ", "Game Error ", "Game Finished "), sent());
    }

    @Test
    public void aPlayingVideoPausesAndHidesWithTheActivityAndComesBack()
    {
        AndroidBridge.PlayVideo("intro", "mp4", false);
        ShadowLooper.idleMainLooper();
        AndroidBridge.ShowFullscreenVideoPlayer((byte) 0, (byte) 0, (byte) 0, (byte) 255);
        SurfaceView view = VideoPlayerInterface.getInstance().videoView;

        // Pausing the activity pauses playback and detaches the view; resuming restarts playback
        // and re-attaches the view to the overlay.
        controller.pause();
        assertFalse(player().isPlaying());
        assertNull(view.getParent());

        controller.resume();
        assertTrue(player().isPlaying());
        assertEquals(overlay(), view.getParent());
    }
}
