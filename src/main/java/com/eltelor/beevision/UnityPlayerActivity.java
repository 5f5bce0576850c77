/*
 * Hosts the Unity player and connects it to push registration, video playback, code scanning and
 * permission callbacks. On creation it reads a project id from the manifest metadata and registers
 * for push, then hands the Unity player to the view helpers and starts the scanner. Pause, resume
 * and destroy are passed on to the video player and scanner after the base class has handled them.
 * Permission results go to the base class first and then to a shared utility.
 */
package com.eltelor.beevision;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.obsazo.Utils.MiscUtils;
import com.obsazo.Utils.VideoPlayer.VideoPlayerInterface;
import com.obsazo.Utils.ViewUtils;
import com.localytics.android.Localytics;
import com.velvaro.ZapcodeScan;

import net.gree.unitywebview.CUnityPlayerActivity;

public class UnityPlayerActivity extends CUnityPlayerActivity
{
    /**
     * Runs once when the class is first loaded, so the scanner's native code is present before any
     * instance method calls into it; a missing library fails class loading with an
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("ZapcodeScanUnity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try
        {
            // A null metaData bundle or a missing LOCALYTICS_PUSH_PROJECT_ID key ends in the same
            // log message as a missing package.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String projectID = bundle.getString("LOCALYTICS_PUSH_PROJECT_ID");
            // Surrounding whitespace in the metadata value is stripped before registering, so " id
            // " registers as "id".
            Localytics.registerPush(projectID.trim());
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e)
        {
            Log.d("Localytics", "No Localytics Project Id provided. App will not register for push notifications.");
        }

        //set up our view
        ViewUtils.SetViews(mUnityPlayer);
        // Runs after the views are set up, with this activity as its context.
        ZapcodeScan.onCreate(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle hook calls the superclass first, then the video player, then the scanner.
        VideoPlayerInterface.OnPause();
        ZapcodeScan.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoPlayerInterface.OnResume();
        ZapcodeScan.onResume();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        // The camera view is torn down before the scanner's own destroy call.
        ZapcodeScan.onDestroyCameraView();
        ZapcodeScan.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The shared utility gets the same three arguments after the base class has seen them.
        MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
    }
}
