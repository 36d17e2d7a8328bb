/*
 * Checks which browser a link is handed to. It covers openInBrowser with browsers registered
 * through install(), and PlayLinkBrowser.choose deciding between a preferred package and the
 * listed ones while leaving out the system, stub and own packages.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BrowserTest extends ActivityCase {
    private static final String OWN = "com.jaldario.app";

    /**
     * Registers each package as an activity answering a browsable view of an https address, so it
     * resolves for the browser lookup.
     */
    private void install(String... browsers) {
        List<ResolveInfo> infos = new ArrayList<>();
        for (String browser : browsers) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = browser;
            info.activityInfo.name = browser + ".Browser";
            infos.add(info);
        }
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), infos);
    }

    @Test
    public void aLinkOpensInABrowserThatIsNotThisApp() {
        // This app handles https links itself and is left out.
        assertFalse(activity.openInBrowser("https://example.org/page"));

        install("org.browser");
        assertTrue(activity.openInBrowser("https://example.org/page"));
        Intent opened = started();
        assertEquals("org.browser", opened.getPackage());
        assertEquals("https://example.org/page", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void thePreferredBrowserWinsOnlyWhenListedOrWithNoList() {
        List<String> listed = Arrays.asList("android", OWN, "com.google.android.frameworkpackagestubs",
                "org.first", "org.second");
        // The preferred package wins only when it is listed or there is no list. Otherwise the
        // first listed package that isn't android, the app itself or the framework stubs is
        // chosen.
        assertEquals("org.second", PlayLinkBrowser.choose("org.second", listed, OWN));
        assertEquals("org.first", PlayLinkBrowser.choose("org.other", listed, OWN));
        assertEquals("org.other", PlayLinkBrowser.choose("org.other", null, OWN));
        assertEquals("org.first", PlayLinkBrowser.choose("android", listed, OWN));
        assertEquals("org.first", PlayLinkBrowser.choose(OWN, listed, OWN));
        // With only excluded packages listed and nothing preferred, there is no choice.
        // x.frameworkpackagestubs is refused even with no list, so the stubs check isn't tied to
        // one exact name.
        assertNull(PlayLinkBrowser.choose(null, listed.subList(0, 3), OWN));
        assertNull(PlayLinkBrowser.choose("x.frameworkpackagestubs", null, OWN));
    }
}
