/*
 * Copies text to and reads text from the system clipboard for a given activity, choosing the
 * pre-Honeycomb text clipboard or the ClipData clipboard by SDK level. Both public methods post
 * their work to the activity's UI thread and return at once, and a read hands its text to the
 * UnityCallback when done. For ClipData, CoerceToText turns the first item into text by trying
 * plain text, then the content behind a URI, then the URI or Intent string.
 */
package com.obsazo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;

import com.obsazo.Utils.Callbacks.UnityCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClipboardUtils 
{	
	@SuppressLint("NewApi") 
 	public static void CopyToClipboard(final Activity activity, final String label, final String msg)
 	{
 		// The Thread is only used as a Runnable: runOnUiThread executes its run() on the UI thread
 		// and no separate thread is ever started.
 		Thread clipboardT = new Thread(new Runnable()
 		    {
 			@Override
     		public void run() 
     		{
 		    	Context context = activity.getApplicationContext();
			    // Any failure while writing, such as a missing clipboard service, is printed and
			    // swallowed, so the caller gets no signal.
			    try
			    {
 		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
 		        { 
 		            ClipboardManager clipboard = (ClipboardManager) 
 		                context.getSystemService(Context.CLIPBOARD_SERVICE); 
 		            clipboard.setText(msg);
 		        }
 		        else 
 		        { 
 		            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
 		                context.getSystemService(Context.CLIPBOARD_SERVICE); 
 		            // label is the user-visible description of the clip; it is ignored on the old
 		            // API branch above.
 		            ClipData clip = ClipData.newPlainText(label, msg); 
 		            clipboard.setPrimaryClip(clip);
 		        }
 			    }
 			    catch(Exception e)
 			    {
 			    	e.printStackTrace();
 			    }
 			}
	    	
 		});
 		
 	    activity.runOnUiThread(clipboardT);
 	}
 	
 	
	@SuppressLint("NewApi") 
	public static void ReadFromClipboard(final Activity activity, final UnityCallback callback)
	{
	    Thread clipboardT = new Thread(new Runnable()
	    {
		@Override
		public void run() 
		{
			// Starts empty so an empty clipboard still calls back with "" rather than null.
			String resultTxt	= "";
			Context context 	= activity.getApplicationContext();
			
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
	        { 
	            ClipboardManager clipboard = (ClipboardManager) 
	                context.getSystemService(Context.CLIPBOARD_SERVICE);
	            // On old platforms getText() returns null when the clipboard is empty, which leaves "".
	            CharSequence text = clipboard.getText();
	            if (text != null)
	                resultTxt = text.toString(); 
	        } 
	        else 
	        {
	            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
	                context.getSystemService(Context.CLIPBOARD_SERVICE); 
	            ClipData clipboardContent = clipboard.getPrimaryClip();
	            if(clipboardContent != null) 
	            {
	                // Only the first item is read, and any further items of a multi-item clip are
	                // ignored. Unlike CopyToClipboard, exceptions here are not caught, so the
	                // callback is not reached if one occurs.
	                ClipData.Item item = clipboardContent.getItemAt(0);
	                resultTxt = CoerceToText(context, item).toString(); 
	            }
	        }
	        
	        // Runs on the UI thread, after the clipboard has been read.
	        callback.callBack(resultTxt);
		}
	    });
	    
	    activity.runOnUiThread(clipboardT);
	}

	@SuppressLint("NewApi")
	private static CharSequence CoerceToText(Context context, ClipData.Item item) 
	 {
	     // If this Item has an explicit textual value, simply return that.
	     CharSequence text = item.getText();
	     if (text != null) 
	     {
			Log.d("Unity","CoerceToText : Got text - " + text);
	         return text;
	     }
	     
	     // If this Item has a URI value, try using that.
	     Uri uri = item.getUri();
	     if (uri != null) 
	     {
	         FileInputStream stream = null;
	         try
	         {
	                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
	                stream = descr.createInputStream();
	                InputStreamReader reader = new InputStreamReader(
	                        stream, "UTF-8");

	                // Got it...  copy the stream into a local string and return it.
	                StringBuilder builder = new StringBuilder(128);
	                char[] buffer = new char[8192];
	                int len;
	                // Reads in 8192-char chunks until read returns -1 at the end of the stream.
	                while ((len = reader.read(buffer)) > 0) {
	                    builder.append(buffer, 0, len);
	                }
				    Log.d("Unity","CoerceToText : Got text - builder.toString() - " + builder.toString());
			        return builder.toString();
	         } 
	         catch (FileNotFoundException e)
	         {
				    Log.d("Unity","CoerceToText : FileNotFoundException");
	                 // Unable to open content URI as text...  not really an
	                 // error, just something to ignore.
					 e.printStackTrace();
	         }
	         catch (IOException e)
	         {
				    Log.d("Unity","CoerceToText : IOException");
					e.printStackTrace();
	         }
	         finally 
	         {
	                // Closes the stream on every exit from the try, including the early return of
	                // the read text.
	                if (stream != null)
	                {
	                    try
	                    {
	                        stream.close();
	                    } 
	                    catch (IOException e) 
	                    {
	    				    Log.d("Unity","IOException : IOException");
	    					e.printStackTrace();
	                    }
	                }
	         }
			    Log.d("Unity","CoerceToText : Got text - uri.toString() - " + uri.toString());
	         // Reached only when opening or reading the URI failed, so the URI string itself is
	         // returned as the text.
	         return uri.toString();
	     }

	     // Finally, if all we have is an Intent, then we can just turn that
	     // into text.  Not the most user-friendly thing, but it's something.
	     Intent intent = item.getIntent();
	     if (intent != null)
	     {
			Log.d("Unity","CoerceToText : Got text - intent.toUri - " + intent.toUri(Intent.URI_INTENT_SCHEME));
	         // URI_INTENT_SCHEME yields an "intent:" string that can be parsed back into an
	         // Intent.
	         return intent.toUri(Intent.URI_INTENT_SCHEME);
	     }

	        //no result
	        return "";
	 }
}
