/*
 * Exercises the static AndroidBridge and ViewUtils entry points against a UnityPlayerActivity
 * built fresh before each test. Results meant for the game are read from the lines UnityPlayer
 * logs under its tag, which sent() filters down to the message lines. Dialogs, sensors, the
 * clipboard and the media store are inspected through Robolectric shadows. A small content
 * provider serves cache files, so clipboard URIs have readable content behind them.
 */
package com.obsazo.Utils;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltelor.beevision.R;
import com.eltelor.beevision.UnityPlayerActivity;
import com.eltelor.beevision.UnityPlayerActivityTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The game's calls into AndroidBridge and ViewUtils while the Unity activity runs. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest
{
    /**
     * Set by startUnity before every test. The bridge calls take no activity argument, so they are
     * expected to act on this one as the current activity.
     */
    private Activity activity;

    @Before
    public void startUnity()
    {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** What the game received through UnityPlayer.UnitySendMessage, as "object method message". */
    public static List<String> sent()
    {
        // Lines starting with "UnityPlayer " are the player's own pause and resume lines, so
        // dropping them leaves only the game-object messages, in order.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            if (!item.msg.startsWith("UnityPlayer "))
                messages.add(item.msg);
        return messages;
    }

    private static File writeFile(String name, String text) throws IOException
    {
        // Files are written to the cache directory, which FileProvider also opens from, so a URI's
        // last segment names a file written here.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** A provider whose .txt URIs have text content behind them and whose other URIs are images. */
    public static class FileProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the path suffix decides the type: note.txt reads as text/plain and photo.png as
         * image/png, whether or not the file exists.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".txt") ? "text/plain" : "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Opens the cache file named by the last path segment read-only, whatever mode is
            // asked; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private void clip(ClipData data)
    {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
    }

    @Test
    public void clipboardTextGoesToTheClipboardAndBackToTheGame()
    {
        // Text written through SetCliboardText must come back unchanged through GetClipboard; the
        // label is not part of the message.
        AndroidBridge.SetCliboardText("label", "hello bee");
        AndroidBridge.GetClipboard("Game", "OnClipboard");

        assertEquals(List.of("Game OnClipboard hello bee"), sent());
    }

    @Test
    public void clipboardReadsUriContentTheUriItselfAnIntentOrNothing() throws IOException
    {
        // Read before anything is clipped, the empty clipboard is expected to send an empty
        // message, which shows as "Game Empty " with a trailing space.
        ClipboardUtils.ReadFromClipboard(activity, new com.obsazo.Utils.Callbacks.UnityCallback("Game", "Empty"));

        // The authority registered here must match the one in the clipped URIs, or those URIs
        // would resolve to no provider.
        Robolectric.buildContentProvider(FileProvider.class).create("com.eltelor.beevision.files");
        writeFile("note.txt", "text behind the uri");
        // A text/plain URI is expected to be replaced by the content behind it, which is read
        // through the provider.
        clip(new ClipData("note", new String[] {"text/plain"}, new ClipData.Item(Uri.parse("content://com.eltelor.beevision.files/note.txt"))));
        AndroidBridge.GetClipboard("Game", "Text");

        // For a non-text URI, the game gets the URI string itself instead of its content.
        clip(new ClipData("image", new String[] {"image/png"}, new ClipData.Item(Uri.parse("content://com.eltelor.beevision.files/photo.png"))));
        AndroidBridge.GetClipboard("Game", "Uri");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/bee"));
        // An intent clip is sent in its intent-scheme URI form, which the assertion builds the
        // same way.
        clip(ClipData.newIntent("intent", intent));
        AndroidBridge.GetClipboard("Game", "Intent");

        // Before Honeycomb an empty clipboard reads as "" too.
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // SDK_INT is set by reflection only after the clip is cleared and just before the last
        // read, so no earlier call runs under the old version.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 10);
        AndroidBridge.GetClipboard("Game", "Old");

        assertEquals(List.of("Game Empty ", "Game Text text behind the uri",
                "Game Uri content://com.eltelor.beevision.files/photo.png",
                "Game Intent " + intent.toUri(Intent.URI_INTENT_SCHEME), "Game Old "), sent());
    }

    @Test
    public void requestedPermissionsAnswerTrueOnlyWhenAllAreGranted()
    {
        // Asking for a permission that is already held must answer true at once, with no system
        // request.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        AndroidBridge.RequestPermission(RECORD_AUDIO, "Game", "Held");
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Permissions are joined with "/". The held RECORD_AUDIO is expected to be dropped, so the
        // request lists only CAMERA and READ_EXTERNAL_STORAGE, in the order given.
        AndroidBridge.RequestPermission(CAMERA + "/" + RECORD_AUDIO + "/" + READ_EXTERNAL_STORAGE, "Game", "Granted");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});

        AndroidBridge.RequestPermission(CAMERA + "/" + READ_EXTERNAL_STORAGE, "Game", "Denied");
        request = shadowOf(activity).getLastRequestedPermission();
        // One denial among the results is enough to answer false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});

        assertEquals(List.of("Game Held true", "Game Granted true", "Game Denied false"), sent());
    }

    @Test
    public void anImageGoesToTheCameraRoll() throws IOException
    {
        // With storage already held, no request is shown, so the copy runs at once and answers
        // true.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The file holds only the three bytes of "png", not a real image; the test checks just
        // that those bytes are copied into the media store entry.
        File image = writeFile("shot.png", "png");

        AndroidBridge.TransferToCameraRoll(image.getPath(), "Game", "OnSaved");

        assertEquals(List.of("Game OnSaved true"), sent());
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertTrue(rows.moveToFirst());
            // The title is the file name, and the description matches the app_name string that
            // GetString returns below.
            assertEquals("shot.png", rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE)));
            assertEquals("BeeVision", rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION)));
            Uri entry = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(rows.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            assertEquals("png", new String(activity.getContentResolver().openInputStream(entry).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void aMissingImageOrARefusedPermissionAnswersFalse()
    {
        // Without storage held, the call first requests it, and denying both permissions answers
        // false.
        AndroidBridge.TransferToCameraRoll("/no/such/shot.png", "Game", "Refused");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});

        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Once storage is held, the missing file is what fails, and the empty media store below
        // shows that no row is left behind.
        AndroidBridge.TransferToCameraRoll("/no/such/shot.png", "Game", "Missing");

        assertEquals(List.of("Game Refused false", "Game Missing false"), sent());
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void popupButtonsAnswerTheGameAndANewPopupReplacesTheOld()
    {
        // The first button text lands on the negative button and the second on the positive one.
        // The game receives 0 for the negative click and 1 for the positive.
        AndroidBridge.ShowPopup("Title", "Message", "OK", "Cancel", "Game", "OnPopup");
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks go through a handler on the main looper, so it must be idled
        // before the messages appear.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Game OnPopup 0", "Game OnPopup 1"), sent());

        // An empty second button text hides the positive button, and showing a new popup dismisses
        // the one still open.
        AndroidBridge.ShowPopup("Title", "Message", "OK", "", "Game", "OnPopup");
        AlertDialog single = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(single.isShowing());
        assertEquals(View.VISIBLE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // The loading popup also replaces the open popup and cannot be cancelled by the user;
        // HidePopup dismisses it.
        AndroidBridge.ShowLoadingPopup("Loading");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(single.isShowing());
        assertFalse(shadowOf(loading).isCancelable());
        AndroidBridge.HidePopup();
        assertFalse(loading.isShowing());
    }

    @Test
    public void pauseUnityAndTheViewHelpersWorkInTheRunningActivity()
    {
        // A repeated pause is expected to reach the player only once. The log shows the resume
        // from setup, one pause, then one resume.
        AndroidBridge.PauseUnity(true);
        AndroidBridge.PauseUnity(true);
        AndroidBridge.PauseUnity(false);
        assertEquals(List.of("UnityPlayer resume", "UnityPlayer pause", "UnityPlayer resume"), UnityPlayerActivityTest.logOf(UnityPlayer.TAG));

        ViewGroup content = ViewUtils.GetCurrentMainLayout(activity);
        assertEquals(activity.findViewById(android.R.id.content), content);
        // The second child of the content view is the overlay that ShowView adds to and HideView
        // removes from.
        ViewGroup overlay = (ViewGroup) content.getChildAt(1);
        TextView label = new TextView(activity);
        ViewUtils.ShowView(activity, label);
        assertEquals(overlay, label.getParent());
        ViewUtils.HideView(activity, label);
        assertNull(label.getParent());

        // The player's SurfaceView is its first child. ShowUnity toggles it between INVISIBLE and
        // VISIBLE, never GONE.
        SurfaceView unityView = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ViewUtils.ShowUnity(false);
        assertEquals(View.INVISIBLE, unityView.getVisibility());
        ViewUtils.ShowUnity(true);
        assertEquals(View.VISIBLE, unityView.getVisibility());

        assertEquals(R.string.app_name, ViewUtils.GetResourceId(activity, "app_name", ViewUtils.ResourceType.string));
        assertEquals("BeeVision", ViewUtils.GetString(activity, "app_name"));

        // GetScreenOrientation follows the current configuration, so switching the qualifiers to
        // landscape changes its answer without rebuilding the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ViewUtils.GetScreenOrientation(activity));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ViewUtils.GetScreenOrientation(activity));
    }

    @Test
    public void runOnUIThreadAndJoinWaitsForTheUiThreadFromAnotherThread() throws InterruptedException
    {
        final AtomicBoolean ranOnUiThread = new AtomicBoolean();
        final AtomicBoolean ranBeforeReturn = new AtomicBoolean();
        // The call is made from a worker thread and must block that thread until the task has run
        // on the main looper.
        Thread caller = new Thread(new Runnable()
        {
            public void run()
            {
                ViewUtils.RunOnUIThreadAndJoin(activity, new Thread(new Runnable()
                {
                    public void run() { ranOnUiThread.set(Looper.myLooper() == Looper.getMainLooper()); }
                }));
                ranBeforeReturn.set(ranOnUiThread.get());
            }
        });
        caller.start();
        // Robolectric's main looper runs posted work only when idled, so the test keeps idling it
        // while the caller waits, checking every 10 ms until the caller ends.
        while (caller.isAlive())
        {
            ShadowLooper.idleMainLooper();
            caller.join(10);
        }
        // True only if the task ran on the main looper and finished before RunOnUIThreadAndJoin
        // returned.
        assertTrue(ranBeforeReturn.get());
    }

    @Test
    public void gyroListenerFollowsTheRotationVectorSensor()
    {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);

        // Registering twice must leave a single listener, the activity itself, on the rotation
        // vector sensor.
        AndroidBridge.RegisterGyroListener();
        AndroidBridge.RegisterGyroListener();
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener((android.hardware.SensorEventListener) activity, rotation));

        // A quarter turn about z: the rotation vector (0, 0, sin 45°, cos 45°).
        float s = (float) Math.sqrt(0.5);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0, 0, s, s}).setTimestamp(1).build());
        float[] values = AndroidBridge.GetGyroValues();
        // These are the first and third rows of the rotation matrix for a quarter turn about z,
        // [[0,-1,0],[1,0,0],[0,0,1]], compared within 1e-5.
        float[] expected = {0, -1, 0, 0, 0, 1};
        for (int i = 0; i < 6; i++)
            assertEquals(expected[i], values[i], 1e-5f);

        // Unregistering must leave no listener on any sensor.
        AndroidBridge.UnregisterGyroListener();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
