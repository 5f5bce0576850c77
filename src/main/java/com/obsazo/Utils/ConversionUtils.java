/*
 * Converts values for storage as single strings: byte arrays go through Android's Base64 without
 * line breaks, and the typed readers split a comma-joined string and parse each part with the
 * boxed type's valueOf.
 */
package com.obsazo.Utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;
import java.util.function.Function;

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
		return SplitArray(text, new Long[0], Long::valueOf);
	}

	public static Integer[] StringToIntegerArray(String text) {
		return SplitArray(text, new Integer[0], Integer::valueOf);
	}

	public static Float[] StringToFloatArray(String text) {
		return SplitArray(text, new Float[0], Float::valueOf);
	}

	public static Boolean[] StringToBoolArray(String text) {
		return SplitArray(text, new Boolean[0], Boolean::valueOf);
	}

	/**
	 * The empty array only supplies the runtime element type, so copyOf yields a T[] of the parts'
	 * length. An empty text gives an empty array, and a malformed Long, Integer or Float part
	 * throws NumberFormatException.
	 */
	private static <T> T[] SplitArray(String text, T[] empty, Function<String, T> parse) {
		String[] parts = TextUtils.split(text, ",");
		T[] result = Arrays.copyOf(empty, parts.length);
		for (int i = 0; i < parts.length; ++i) {
			result[i] = parse.apply(parts[i]);
		}
		return result;
	}
}
