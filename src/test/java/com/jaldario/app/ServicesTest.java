/*
 * Exercises three activity services in isolation. blockUiThread is checked against the fake clock,
 * connectionIsMetered against a chosen active network type, and the secret store by a round trip
 * through the private secrets preferences, including values altered or cut short in storage.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The activity's smaller services: the UI freeze hook, the metered check and secrets. */
public class ServicesTest extends ActivityCase {
    @Test
    public void theUiThreadFreezesOnlyInDebuggableBuilds() {
        long before = SystemClock.uptimeMillis();
        // The freeze is posted to the UI thread, so idle() runs it. In a build that isn't
        // debuggable the fake clock doesn't move.
        activity.blockUiThread(3);
        idle();
        assertEquals(before, SystemClock.uptimeMillis());

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity.blockUiThread(3);
        idle();
        // In a debuggable build the 3 is taken as seconds: idling moves the fake clock on by 3000
        // ms.
        assertEquals(before + 3000, SystemClock.uptimeMillis());
    }

    @Test
    public void aMobileConnectionIsMetered() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Only the active network's type changes between the two checks: Wi-Fi gives false and
        // mobile gives true.
        assertFalse(activity.connectionIsMetered());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(activity.connectionIsMetered());
    }

    @Test
    public void secretsLoadBackUntilRemovedOrChanged() {
        assertTrue(activity.saveSecret("token", "abc"));
        assertTrue(activity.saveSecret("refresh", "d\u00e9f"));
        assertEquals("abc", activity.loadSecret("token"));
        assertEquals("d\u00e9f", activity.loadSecret("refresh"));

        activity.removeSecret("token");
        assertNull(activity.loadSecret("token"));

        SharedPreferences secrets = activity.getSharedPreferences("secrets", Context.MODE_PRIVATE);
        // Stored values are Base64 with no line wraps. Flipping one bit of the last byte must make
        // loading return null rather than altered text.
        byte[] stored = Base64.decode(secrets.getString("refresh", null), Base64.NO_WRAP);
        stored[stored.length - 1] ^= 1;
        secrets.edit().putString("refresh", Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        assertNull(activity.loadSecret("refresh"));

        // A stored value too short to be a secret loads as null, and so does a key never saved.
        // Saving null is refused.
        secrets.edit().putString("short", "AAAA").commit();
        assertNull(activity.loadSecret("short"));
        assertFalse(activity.saveSecret("none", null));
        assertNull(activity.loadSecret("never"));
    }
}
