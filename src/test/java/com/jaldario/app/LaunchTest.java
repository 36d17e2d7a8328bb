/*
 * Launches JaldaRioActivity with view intents and checks the window set-up and takePlayLink, which
 * gives a pending link with its referrer once and then null. A link is kept from a fresh launch or
 * a new intent, but not from a launch out of history or from a recreated activity.
 */
package com.jaldario.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ActivityCase {
    private static final String LINK = "https://play.example/s/42";

    private JaldaRioActivity launchWith(Intent intent) {
        return Robolectric.buildActivity(JaldaRioActivity.class, intent).setup().get();
    }

    @Test
    public void theLauncherStartsTheActivityFullscreenAndAFreshLinkIsKept() {
        assertEquals(JaldaRioActivity.class.getName(), activity.getComponentName().getClassName());
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // The launcher intent carries no link, so nothing is pending.
        assertNull(activity.takePlayLink());

        JaldaRioActivity linked = launchWith(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))
                .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.chat"));
        // The pair holds the link and its referrer. Taking it clears it, so the second take is
        // null.
        assertArrayEquals(new String[] {LINK, "android-app://com.chat"}, linked.takePlayLink());
        assertNull(linked.takePlayLink());
    }

    @Test
    public void aLaunchFromHistoryOrARestoredOneKeepsNoLink() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        assertNull(launchWith(new Intent(view)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).takePlayLink());
        // Recreating an activity that was started with a link gives one with no link pending.
        assertNull(Robolectric.buildActivity(JaldaRioActivity.class, view).setup()
                .recreate().get().takePlayLink());
    }

    @Test
    public void aNewIntentBringsALinkWithItsReferrerInOrderOfPrecedence() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://from.example"))
                .putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.chat"));
        // EXTRA_REFERRER is preferred over EXTRA_REFERRER_NAME when both are present.
        assertArrayEquals(new String[] {LINK, "https://from.example"}, activity.takePlayLink());

        // Neither extra: the activity's own referrer. A newer link wins.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/old")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        String[] link = activity.takePlayLink();
        assertEquals(LINK, link[0]);
        assertEquals(activity.getReferrer().toString(), link[1]);
        assertNull(activity.takePlayLink());

        // Only a view intent brings a link: a main intent with the same data is ignored.
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse(LINK)));
        assertNull(activity.takePlayLink());
    }
}
