/*
 * Stores and reads typed values in the app's private SharedPreferences file, named after the
 * package, for the given activity. Each setter opens an editor, writes one key and commits
 * synchronously, and each getter returns a fixed default when the key is missing. Bytes are kept
 * as decimal strings, while byte arrays and object arrays are turned into strings by
 * ConversionUtils and parsed back by its matching methods.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PlayerPrefUtils {
		
	public static void SetPref(Activity mainActivity, String key, String val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		prefs.putString(key, val);
		// commit writes to disk before returning, so the value is persisted when this method ends.
		prefs.commit();
	}
	
	/**
	 * A primitive int argument resolves to this overload by widening, since Java tries widening
	 * before boxing. It is therefore stored as a long and must be read with GetLongPref.
	 */
	public static void SetPref(Activity mainActivity, String key, long val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		prefs.putLong(key, val);
		prefs.commit();
	}
	
	public static void SetPref(Activity mainActivity, String key, byte val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		// Stored as a string, e.g. -5 becomes "-5", which GetBytePref parses back.
		prefs.putString(key, String.valueOf(val));
		prefs.commit();
	}
	
	/**
	 * Only an Integer-typed or boxed argument reaches here; a null value throws
	 * NullPointerException when unboxed for putInt.
	 */
	public static void SetPref(Activity mainActivity, String key, Integer val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		prefs.putInt(key, val);
		prefs.commit();
	}
	
	public static void SetPref(Activity mainActivity, String key, Float val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();		
		prefs.putFloat(key, val);
		prefs.commit();
	}
	
	public static void SetPref(Activity mainActivity, String key, Boolean val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		prefs.putBoolean(key, val);
		prefs.commit();
	}
	
	public static void SetPref(Activity mainActivity, String key, byte[] val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
		// Kept as the string form from ConversionUtils.BytesToString; GetByteArrayPref reverses it
		// with StringToBytes.
		prefs.putString(key, ConversionUtils.BytesToString(val));
		prefs.commit();
	}
	
	public static void SetPref(Activity mainActivity, String key, Object[] val) {
		SharedPreferences.Editor prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE).edit();	
		// Written as one string; the matching array getters below parse it by element type.
		prefs.putString(key, ConversionUtils.ArrayToString(val));
		prefs.commit();
	}
	
	public static String GetStringPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		// A missing key gives ""; a key written with a non-string setter throws ClassCastException
		// from SharedPreferences.
		return prefs.getString(key, "");
	}
		
	/**
	 * A missing key gives 0; Byte.valueOf rejects stored values outside -128..127 with
	 * NumberFormatException.
	 */
	public static byte GetBytePref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return Byte.valueOf(prefs.getString(key, "0"));
	}

	public static Long GetLongPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		// Keys written with the Integer overload are int entries, and reading them here throws
		// ClassCastException.
		return prefs.getLong(key, 0);
	}
	
	public static Integer GetIntPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}
	
	public static Float GetFloatPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		// Float keys must have been written through the Float overload; a primitive float argument
		// boxes into it.
		return prefs.getFloat(key, 0f);
	}
	
	public static Boolean GetBoolPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
	
	public static Long[] GetLongArrayPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		// A missing key hands "" to the parser.
		return ConversionUtils.StringToLongArray(prefs.getString(key, ""));
	}
	
	public static Integer[] GetIntArrayPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return ConversionUtils.StringToIntegerArray(prefs.getString(key, ""));
	}
	
	public static Float[] GetFloatArrayPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return ConversionUtils.StringToFloatArray(prefs.getString(key, ""));
	}
	
	public static Boolean[] GetBoolArrayPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
		return ConversionUtils.StringToBoolArray(prefs.getString(key, ""));
	}
	
	public static byte[] GetByteArrayPref(Activity mainActivity, String key) {
		SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);		
		return ConversionUtils.StringToBytes(prefs.getString(key, ""));
	}
}
