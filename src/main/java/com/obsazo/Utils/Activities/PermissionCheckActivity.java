/*
 * Entry activity that checks external storage read and write access before handing off to the
 * app's UnityPlayerActivity. On API 23 and above it checks both permissions. If any is missing, it
 * asks MiscUtils to request them and launches Unity from the callback whatever the result.
 * Otherwise, or on older versions, it launches at once. The activity finishes itself after each
 * launch attempt.
 */
package com.obsazo.Utils.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.MiscUtils;

public class PermissionCheckActivity extends Activity
{
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean allGranted = true;
            
            String[] permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            
            for (int i = 0; i < permissions.length; i++)
            {
                if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = false;
                    // Both permissions are requested together, and the break ends the loop, so
                    // only one request is made even when both are missing.
                    MiscUtils.RequestPermission(this, permissions, new GenericCallback()
                    {
                        @Override
                        public void callBack(Boolean result) { LaunchUnity(); }
                    });
                    break;
                }
            }
            
            if (allGranted) LaunchUnity();
        }
        else LaunchUnity();
    }
    
    private void LaunchUnity()
    {
        try
        {
            // The target class name is the package name plus ".UnityPlayerActivity"; for example,
            // package a.b gives a.b.UnityPlayerActivity.
            Intent newIntent = new Intent(getApplicationContext(),
                                          Class.forName(getApplicationContext().getPackageName() +
                                                        ".UnityPlayerActivity"));
            // NEW_TASK is required because the start goes through the application context rather
            // than through this activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(newIntent);
        }
        catch (ClassNotFoundException e) { e.printStackTrace(); }
        
        // Runs even when the class lookup fails, so this activity does not stay on screen.
        finish();
    }
    
    // region FOR PERMISSIONS
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system's answer on to MiscUtils, the same helper that issued the request in
        // onCreate.
        MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
    }
    // endregion
}
