/*
 * Static entry points for Unity script calls, each forwarding to ClipboardUtils, MiscUtils,
 * ViewUtils or FileUtils with UnityPlayer.currentActivity as the Android context. Results go back
 * asynchronously through a UnityCallback built from the caller's callbackObject and callbackMethod
 * names.
 */
package com.obsazo.Utils;

import com.obsazo.Utils.Activities.BkomUnityPlayerActivity;
import com.obsazo.Utils.Callbacks.UnityCallback;
import com.unity3d.player.UnityPlayer;

public class AndroidBridge {

	public static void GetClipboard(String callbackObject, String callbackMethod) {
		ClipboardUtils.ReadFromClipboard(
			UnityPlayer.currentActivity, 
			new UnityCallback(callbackObject, callbackMethod));
	}

	public static void SetCliboardText(String label, String message) {
		ClipboardUtils.CopyToClipboard(UnityPlayer.currentActivity, label, message); 
	}

	public static void TransferToCameraRoll(String relativePath, String callbackObject, String callbackMethod) {
		MiscUtils.TransferToCameraRoll(
			UnityPlayer.currentActivity, 
			relativePath, 
			new UnityCallback(callbackObject, callbackMethod));
	}

	/**
	 * Several permissions can be passed in one string separated by '/', e.g.
	 * "android.permission.CAMERA/android.permission.RECORD_AUDIO" becomes a two-element array.
	 */
	public static void RequestPermission(String permission, String callbackObject, String callbackMethod) {
		MiscUtils.RequestPermission(
			UnityPlayer.currentActivity,
			permission.split("/"),
			new UnityCallback(callbackObject, callbackMethod));
	} 

	public static void PauseUnity(boolean state) {
		ViewUtils.PauseUnity(state);
	}

	public static void HidePopup() {
		ViewUtils.HidePopup();
	}

	public static void ShowLoadingPopup(String message) {
		ViewUtils.ShowLoadingPopup(UnityPlayer.currentActivity, message);
	}

	public static void ShowPopup(String title, String message, 
								 String btnOkText, String btnCancelText, 
								 String callbackObject, String callbackMethod) {
		ViewUtils.ShowPopup(
			UnityPlayer.currentActivity, 
			title, 
			message, 
			btnOkText, 
			btnCancelText, 
			new UnityCallback(callbackObject, callbackMethod));
	}

	/**
	 * Only stores the flag and path in FileUtils' static fields; nothing is loaded here.
	 */
	public static void SetAndroidOBB(boolean isOBB, String dataPath) {
		FileUtils.isOBB = isOBB;
		FileUtils.dataPath = dataPath;
	}

	public static void RegisterGyroListener() {
		// The cast throws ClassCastException unless the running activity is a
		// BkomUnityPlayerActivity.
		BkomUnityPlayerActivity activity = (BkomUnityPlayerActivity)UnityPlayer.currentActivity;
		activity.RegisterGyroSensor();
	}

	public static void UnregisterGyroListener() {
		BkomUnityPlayerActivity activity = (BkomUnityPlayerActivity)UnityPlayer.currentActivity;
		activity.UnregisterGyroSensor();
	}

	/**
	 * Returns the activity class's static dir array itself; no copy is made here.
	 */
	public static float[] GetGyroValues() {
		return BkomUnityPlayerActivity.dir;
	}
}
