/*
 * Stores one value of each supported kind through PlayerPrefUtils and reads each back with the
 * matching getter. It then checks that missing keys give zero, false, empty-string or empty-array
 * defaults. One assertion reads the raw store and shows the values live in the private shared
 * preferences file named after the package.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.eltelor.beevision.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerPrefUtilsTest
{
    private Activity activity;

    @Before
    public void startUnity()
    {
        // Robolectric gives each test fresh application state, so the preference store starts
        // empty, which missingKeysGiveTheDefaults relies on.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void everyKindOfPrefReadsBackWhatWasStored()
    {
        PlayerPrefUtils.SetPref(activity, "name", "Maya");
        // A long beyond the int range shows whether longs are narrowed on the way through.
        PlayerPrefUtils.SetPref(activity, "score", 12345678901L);
        // A negative byte shows whether the sign survives storage.
        PlayerPrefUtils.SetPref(activity, "level", (byte) -5);
        PlayerPrefUtils.SetPref(activity, "lives", Integer.valueOf(3));
        PlayerPrefUtils.SetPref(activity, "volume", Float.valueOf(0.75f));
        PlayerPrefUtils.SetPref(activity, "muted", Boolean.TRUE);
        // The bytes cover zero, -1 and both ends of the signed range, so an unsigned or lossy
        // encoding would show up in the read-back.
        PlayerPrefUtils.SetPref(activity, "save", new byte[] {0, -1, 127, -128, 42});
        // -20000000000 is negative and below the int range, so reading this element as an Integer
        // would fail.
        PlayerPrefUtils.SetPref(activity, "times", new Long[] {1L, -20000000000L});
        PlayerPrefUtils.SetPref(activity, "ids", new Integer[] {4, 5, 6});
        // 1.5 and -2 have exact binary forms, so the exact comparison below cannot fail on
        // rounding.
        PlayerPrefUtils.SetPref(activity, "speeds", new Float[] {1.5f, -2f});
        PlayerPrefUtils.SetPref(activity, "flags", new Boolean[] {true, false});

        assertEquals("Maya", PlayerPrefUtils.GetStringPref(activity, "name"));
        assertEquals(Long.valueOf(12345678901L), PlayerPrefUtils.GetLongPref(activity, "score"));
        assertEquals(-5, PlayerPrefUtils.GetBytePref(activity, "level"));
        assertEquals(Integer.valueOf(3), PlayerPrefUtils.GetIntPref(activity, "lives"));
        assertEquals(Float.valueOf(0.75f), PlayerPrefUtils.GetFloatPref(activity, "volume"));
        assertEquals(Boolean.TRUE, PlayerPrefUtils.GetBoolPref(activity, "muted"));
        assertArrayEquals(new byte[] {0, -1, 127, -128, 42}, PlayerPrefUtils.GetByteArrayPref(activity, "save"));
        assertArrayEquals(new Long[] {1L, -20000000000L}, PlayerPrefUtils.GetLongArrayPref(activity, "times"));
        assertArrayEquals(new Integer[] {4, 5, 6}, PlayerPrefUtils.GetIntArrayPref(activity, "ids"));
        assertArrayEquals(new Float[] {1.5f, -2f}, PlayerPrefUtils.GetFloatArrayPref(activity, "speeds"));
        assertArrayEquals(new Boolean[] {true, false}, PlayerPrefUtils.GetBoolArrayPref(activity, "flags"));

        // The string is kept under its own key, as is, in the file named after the package.
        assertEquals("Maya", activity.getSharedPreferences("com.eltelor.beevision", Context.MODE_PRIVATE).getString("name", null));
    }

    @Test
    public void missingKeysGiveTheDefaults()
    {
        // No getter returns null for a missing key: strings give "", numbers give zero, booleans
        // give false and every array kind gives an empty array.
        assertEquals("", PlayerPrefUtils.GetStringPref(activity, "none"));
        assertEquals(Long.valueOf(0), PlayerPrefUtils.GetLongPref(activity, "none"));
        assertEquals(Integer.valueOf(0), PlayerPrefUtils.GetIntPref(activity, "none"));
        assertEquals(Float.valueOf(0f), PlayerPrefUtils.GetFloatPref(activity, "none"));
        assertEquals(Boolean.FALSE, PlayerPrefUtils.GetBoolPref(activity, "none"));
        assertEquals(0, PlayerPrefUtils.GetByteArrayPref(activity, "none").length);
        assertEquals(0, PlayerPrefUtils.GetLongArrayPref(activity, "none").length);
        assertEquals(0, PlayerPrefUtils.GetIntArrayPref(activity, "none").length);
        assertEquals(0, PlayerPrefUtils.GetFloatArrayPref(activity, "none").length);
        assertEquals(0, PlayerPrefUtils.GetBoolArrayPref(activity, "none").length);
        assertEquals(0, PlayerPrefUtils.GetBytePref(activity, "none"));
    }
}
