/*
 * Stand-in for the unity-webview plug-in's activity (net.gree.unitywebview.CUnityPlayerActivity):
 * it adds nothing, so the game runs in the gyro-capable BkomUnityPlayerActivity.
 */
package net.gree.unitywebview;

import com.obsazo.Utils.Activities.BkomUnityPlayerActivity;

public class CUnityPlayerActivity extends BkomUnityPlayerActivity
{
}
