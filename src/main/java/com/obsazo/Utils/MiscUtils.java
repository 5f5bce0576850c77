/*
 * Saves an image file to the device's media store and runs runtime permission requests, reporting
 * each outcome through a GenericCallback. TransferToCameraRoll first obtains storage permissions
 * through RequestPermission and does the copy inside the callback. RequestPermission keeps each
 * pending callback in the static requests map under a key built from the permission list and a
 * counter, and DidReceivePermissionResult rebuilds that key from the request code to find and call
 * it.
 */
package com.obsazo.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;

import com.obsazo.Utils.Callbacks.GenericCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class MiscUtils {

	/**
	 * Keys have the form "<ArrayToString of permissions>:<index>", where index is the map size
	 * before insertion; entries are never removed.
	 */
	private static HashMap<String, GenericCallback> requests = new HashMap<String, GenericCallback>();
	
	public static void TransferToCameraRoll(final Activity currentActivity, final String pathToImage, final GenericCallback callback) {

		GenericCallback transferCallback = new GenericCallback() {

			@Override
			public void callBack(Boolean args) {

				// args is false when a permission was refused; every failure path reports false.
				if (args) {

					File image = new File(pathToImage);

					if (!image.exists()) {
						callback.callBack(false);
					} else {
						ContentValues values = new ContentValues();

						values.put(Images.Media.TITLE, image.getName());
						values.put(Images.Media.DESCRIPTION, ViewUtils.GetString(currentActivity, "app_name"));
						values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
						values.put(Images.Media.MIME_TYPE, "image/png");
						// Before Android 10 the media store registers the existing file path; from
						// Android 10 on it refuses paths, so the image data is copied into the entry.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							values.put(Images.ImageColumns.DATA, pathToImage);
						}

						final Uri uri = currentActivity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,
								values);
						// From Android 10 the new entry starts empty, so the file bytes are
						// written into it; a copy error reports false and skips the final
						// callback.
						if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							try (OutputStream out = currentActivity.getContentResolver().openOutputStream(uri)) {
								Files.copy(image.toPath(), out);
							} catch (IOException e) {
								e.printStackTrace();
								callback.callBack(false);
								return;
							}
						}
						callback.callBack(uri != null);
					}
				} else {
					callback.callBack(false);
				}
			}
		};

		// Below Android 6 permissions are granted at install, so the transfer runs at once on the
		// calling thread.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			transferCallback.callBack(true);
		} else {
			MiscUtils.RequestPermission(currentActivity, new String[] { 
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, transferCallback);
		}
	} 

	@SuppressLint("NewApi") 
	public static void RequestPermission(final Activity currentActivity, String[] permission, final GenericCallback
	callback) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			callback.callBack(true);
		} else {
			ArrayList<String> permissionsList = new ArrayList<String>();

			for (int i = 0; i < permission.length; ++i) {
				if (currentActivity.checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) {
					permissionsList.add(permission[i]);
				}
			}

			// When all permissions are already granted, the callback runs synchronously before
			// this method returns.
			if (permissionsList.size() == 0) {
				callback.callBack(true);
			} else {
				String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);

				// The request code is the map size after insertion, i.e. the key index + 1
				requests.put(ConversionUtils.ArrayToString(permissions) + ":" + requests.size(), callback);
				// Example: with an empty map the key ends in ":0" and the request code sent is 1.
				currentActivity.requestPermissions(permissions, requests.size());
			}
		}
	}

	public static void DidReceivePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reverses the code scheme, so code 1 maps back to index 0. permissions must match the
		// requested ones in order for the key to match, and unknown keys are ignored.
		if (requests.containsKey(ConversionUtils.ArrayToString(permissions) + ":" + (requestCode - 1))) {

			GenericCallback request = requests.get(ConversionUtils.ArrayToString(permissions) + ":" + (requestCode - 1));
			for (int i = 0; i < permissions.length; ++i) {
				// A single refused permission reports false once and stops; true is sent only when
				// every result is granted.
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					request.callBack(false);
					return;
				}
			}	
			request.callBack(true);
		}
	}
}
