/*
 * Launches JaldaRioActivity before each test from the package's launch intent, after the statics
 * of BluetoothControl, LightboxUsb and SmxPadsUsb are set back to a fresh process's values.
 * Subclasses share app, controller and activity, grant permissions through the shadow application,
 * and drain the main looper with idle() before reading what was started.
 */
package com.jaldario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up: the app launched as the launcher starts it, in a fresh process. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityCase {
    Application app;
    ActivityController<JaldaRioActivity> controller;
    JaldaRioActivity activity;

    @Before
    public void launch() {
        // Robolectric keeps one class loader for every test: the statics a new process starts
        // with are set back here.
        ReflectionHelpers.setStaticField(BluetoothControl.class, "sControl", null);
        // The USB permission-asked markers start empty again, so each test's first open asks anew.
        ReflectionHelpers.setStaticField(LightboxUsb.class, "sAsked", false);
        ReflectionHelpers.<Set<String>>getStaticField(SmxPadsUsb.class, "sAsked").clear();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume before any test body runs.
        controller = Robolectric.buildActivity(JaldaRioActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Runs what was handed to the UI thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a start posted to the UI thread is recorded. Each call takes the next
     * recorded start, or null when none is left.
     */
    Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
