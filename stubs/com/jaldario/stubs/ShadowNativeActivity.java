/*
 * Stand-in for NativeActivity's start. On a device NativeActivity.onCreate loads the game's native
 * library (the engine, which is not here); under Robolectric it fails before that, casting the
 * class loader to dalvik's. This creates the activity as Activity.onCreate does, without loading
 * native code.
 */
package com.jaldario.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity mReal;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Only Activity.onCreate runs; NativeActivity would also load the native library and take
        // the window's surface and input.
        reflector(ActivityReflector.class, mReal).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
