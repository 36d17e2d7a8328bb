/*
 * Checks the self-update path. installPackage streams an APK into a Robolectric installer session
 * whose writes RecordingSession keeps, and installer status intents delivered as new intents
 * decide whether a confirmation screen starts. installApp() registers a package whose Confirm
 * activity answers an action, and status() builds the status intent the activity reads.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest extends ActivityCase {
    private static final String STATUS = "com.jaldario.app.INSTALL_STATUS";
    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";

    /** Robolectric's installer session, keeping what is written to it. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so the test can read the bytes after the session that wrote them; every session
         * in the run shares it.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Only write(int) is overridden. FilterOutputStream's array writes call it once per
            // byte, so every byte is both recorded and passed on.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) throws IOException {
                    written.write(b);
                    super.write(b);
                }
            };
        }
    }

    /** Installs a package whose activity answers the action. */
    private void installApp(String packageName, int flags, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName screen = new ComponentName(packageName, packageName + ".Confirm");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is added because implicit activity starts resolve only to filters that hold that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    private Intent status(int status, Intent confirm) {
        return new Intent(STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm);
    }

    @Test
    public void anUpdateIsHandedToTheInstallerAndItsConfirmationStarted() throws Exception {
        assertTrue(activity.updatesItself());
        File apk = File.createTempFile("update", ".apk");
        // The last byte is nonzero, so a copy cut short would fail the comparison.
        byte[] bytes = new byte[100_000];
        bytes[99_999] = 7;
        apk.deleteOnExit();
        Files.write(apk.toPath(), bytes);
        installApp("com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM, CONFIRM);

        assertTrue(activity.installPackage(apk.getPath()));
        assertArrayEquals(bytes, RecordingSession.written.toByteArray());
        // Once the written bytes match the file, the next recorded start carries the STATUS
        // action.
        assertEquals(STATUS, started().getAction());

        // A pending status with a confirm intent is expected to start the system installer's
        // Confirm screen, resolved to its component, with the URI grant flags cleared so the flags
        // read 0.
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent(CONFIRM)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)));
        Intent confirmation = started();
        assertEquals(new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.Confirm"), confirmation.getComponent());
        assertEquals(0, confirmation.getFlags());

        // A file that doesn't exist makes installPackage return false.
        assertFalse(activity.installPackage(apk.getPath() + ".missing"));
    }

    @Test
    public void onlyAPendingStatusFromASystemInstallerStartsAConfirmation() {
        installApp("com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM, CONFIRM);
        installApp("org.other", 0, "org.other.CONFIRM");
        // A success status, a pending status with no intent, and a pending intent that resolves
        // only to a package without FLAG_SYSTEM must all start nothing.
        controller.newIntent(status(PackageInstaller.STATUS_SUCCESS, new Intent(CONFIRM)));
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null));
        controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("org.other.CONFIRM")));
        assertNull(started());
    }
}
