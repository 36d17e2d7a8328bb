/*
 * The start: Robolectric plays the Android device. It resolves the manifest's launcher intent,
 * launches the activity it names with the stand-ins in place, and prints that activity and its
 * wifiStatus() answer.
 */
package com.jaldario.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jaldario.app.JaldaRioActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("wifiStatus: " + ((JaldaRioActivity) activity).wifiStatus());
    }
}
