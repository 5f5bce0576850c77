package com.obsazo.Utils;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Turns values into the strings that player prefs and Unity messages carry: byte arrays as Base64,
 * other arrays as their elements joined by ",".
 */
public class ConversionUtils {

	public static String BytesToString(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] StringToBytes(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}

	public static String ArrayToString(Object[] array) {
		return TextUtils.join(",", array);
	}

	public static Long[] StringToLongArray(String text) {
		String[] parts = TextUtils.split(text, ",");
		Long[] result = new Long[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			result[i] = Long.valueOf(parts[i]);
		}
		return result;
	}

	public static Integer[] StringToIntegerArray(String text) {
		String[] parts = TextUtils.split(text, ",");
		Integer[] result = new Integer[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			result[i] = Integer.valueOf(parts[i]);
		}
		return result;
	}

	public static Float[] StringToFloatArray(String text) {
		String[] parts = TextUtils.split(text, ",");
		Float[] result = new Float[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			result[i] = Float.valueOf(parts[i]);
		}
		return result;
	}

	public static Boolean[] StringToBoolArray(String text) {
		String[] parts = TextUtils.split(text, ",");
		Boolean[] result = new Boolean[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			result[i] = Boolean.valueOf(parts[i]);
		}
		return result;
	}
}
