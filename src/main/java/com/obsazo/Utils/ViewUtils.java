/*
 * Manages Android views layered over the Unity player, Unity's pause state, one shared popup
 * dialog, resource lookups by name and screen orientation. SetViews must run first: it records the
 * player and its SurfaceView and adds a full-screen RelativeLayout, viewHandler, to the activity.
 * ShowView, HideView, PauseUnity and ShowUnity all use those static fields. The popup methods keep
 * at most one dialog in alertView, closing the previous one before showing a new one.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.FutureTask;

public class ViewUtils {

	/**
	 * Constant names double as the resource type names passed to getIdentifier, so they must stay
	 * lowercase.
	 */
	public static enum ResourceType { layout, drawable, string, anim, raw, id }

	private static Dialog alertView;
	private static UnityPlayer unityPlayer;
	private static SurfaceView unityView;
	private static RelativeLayout viewHandler;
	private static boolean unityPaused = false;

	public static void SetViews(UnityPlayer _unityPlayer) {
		unityPlayer = _unityPlayer;

		// Assumes the player's first child is its SurfaceView; the cast fails otherwise.
		unityView = (SurfaceView) unityPlayer.getChildAt(0);
		unityView.setZOrderMediaOverlay(false);

		viewHandler				= new RelativeLayout(unityPlayer.getContext());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																		  RelativeLayout.LayoutParams.MATCH_PARENT);
		// The layer is added on top of the existing content and fills it, so views shown later
		// draw over the Unity surface.
		UnityPlayer.currentActivity.addContentView(viewHandler, rlp);
	}
	
	public static FrameLayout GetCurrentMainLayout(Activity mainActivity) {
	    Window window = mainActivity.getWindow();
	    View view = window.getDecorView();
	    return view.findViewById(android.R.id.content); 
	}

	public static void ShowView(final Activity activity, final View view) {

		// As elsewhere here, the Thread only serves as a Runnable run on the UI thread; it is
		// never started.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				viewHandler.addView(view);
			}
		});

		activity.runOnUiThread(t);
	}
	
	public static void ShowView(final Activity activity, final View view, final ViewGroup.LayoutParams layout) {

		final Thread t = new Thread(new Runnable() {
			public void run() {
				// Skips a view that already has a parent, so repeated calls do not add it twice.
				if(view.getParent() == null) {
					viewHandler.addView(view, layout);
				}
			}
		});

		activity.runOnUiThread(t);
	}

	public static void HideView(final Activity activity, final View view) {

		final Thread t = new Thread(new Runnable() {
			public void run() {
				viewHandler.removeView(view);
			}
		});

		activity.runOnUiThread(t);
	}

    public static int GetResourceId(Activity activity, String name, ResourceType type) {
        // Returns 0 when no resource of that name and type exists in the app package.
        return activity.getResources().getIdentifier(name, type.toString(), activity.getPackageName());
    }

    public static String GetString(Activity activity, String name) {
        return activity.getApplicationContext().getString(GetResourceId(activity, name, ResourceType.string));
    }
    
    public static View ViewFromLayout(Activity activity, String layoutName) {
        return activity.getLayoutInflater().inflate(GetResourceId(activity, layoutName, ResourceType.layout), null);
    }
    
    
    public static int GetChildViewIdFromLayout(Activity activity, String layoutName, String childViewName) {
    	View layout = ViewFromLayout(activity, layoutName);    	
    	// The id is looked up by name among the package's id resources; the inflated layout only
    	// supplies the Resources object.
    	return layout.getResources().getIdentifier(childViewName, ResourceType.id.toString(), activity.getPackageName());
    }

	public static boolean IsUnityPaused() {
		return unityPaused;
	}

	public static void PauseUnity(boolean pause) {
		// Tracks the last requested state so repeated calls do not pause or resume the player
		// twice.
		if (unityPaused != pause) {
			if (pause) {
				unityPlayer.pause();
			} else {
				unityPlayer.resume();
			}

			unityPaused = pause;
		}
	}

	public static void ShowUnity(boolean show) {
		unityView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public static int GetScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Example: a phone with a 1080x1920 natural size at ROTATION_90 reports width 1920 >
		// height 1080, so it takes the first branch and gives LANDSCAPE. A tablet with a landscape
		// natural size at ROTATION_90 reports a screen taller than wide, so it falls to the else
		// branch and gives PORTRAIT.
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90
				|| rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}

		return orientation;
	}

	public static void HidePopup() {
		if (alertView != null) {
			// cancel dismisses the dialog, and clearing the field makes a second call do nothing.
			alertView.cancel();
			alertView = null;
		}
	}

	public static void ShowPopup(final Activity myActivity, String title, String msg, final String okText, final String cancelText, final GenericCallback callback) {

		HidePopup();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) 
				{
				case DialogInterface.BUTTON_POSITIVE:
					if (callback != null) { callback.callBack(1); }
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if (callback != null) { callback.callBack(0);	}
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle(title);
		// okText labels the negative button, which calls back 0; a non-empty cancelText adds the
		// positive button, which calls back 1. cancelText must not be null.
		builder.setMessage(msg).setNegativeButton(okText, dialogClickListener);
		if (!cancelText.equals("")) {
			builder.setPositiveButton(cancelText, dialogClickListener);
		}

		alertView = builder.create();
		alertView.show();
	}

	public static void ShowLoadingPopup(final Activity myActivity, String msg) 
	{
		HidePopup();

		alertView = new ProgressDialog(myActivity);

		alertView.setTitle(msg);
		// The user cannot dismiss the spinner, so only HidePopup or a new popup closes it.
		alertView.setCancelable(false);
		((ProgressDialog)alertView).setProgressStyle(ProgressDialog.STYLE_SPINNER);

		alertView.show();
	}
	
	/**
	 * Runs the thread's run() on the UI thread and waits until it has finished there.
	 */
	public static void RunOnUIThreadAndJoin(Activity activity, Thread thread) {
		FutureTask<Void> task = new FutureTask<Void>(thread, null);
		activity.runOnUiThread(task);
		try 
		{
			// Blocks the caller until run() has finished on the UI thread. When called from the UI
			// thread itself, runOnUiThread runs the task at once, so this does not wait forever.
			// An exception in run() arrives as ExecutionException and is only printed.
			task.get();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

}
