/*
 * Stand-in for the game's native library (the engine, which is not here): the receiving end of
 * JaldaRioActivity's four native keyboard calls. It keeps what they carry so that a run can read
 * it: the line typed so far, each line ended by Return in order, and the last covered share.
 * Like a library loaded anew in each process, it starts empty in each run.
 */
package com.jaldario.stubs;

import com.jaldario.app.JaldaRioActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

@Implements(JaldaRioActivity.class)
public class NativeGame extends ShadowNativeActivity {
    /** The line typed so far. */
    public static final StringBuilder line = new StringBuilder();
    /** Every line ended by Return, in order. */
    public static final List<String> lines = new ArrayList<>();
    /** The last share of the view the keyboard covers; null before any. */
    public static Float covered;

    @Implementation
    protected static void nativeKeyboardText(String text) {
        line.append(text);
    }

    @Implementation
    protected static void nativeKeyboardBackspace() {
        if (line.length() > 0) {
            line.setLength(line.offsetByCodePoints(line.length(), -1));
        }
    }

    @Implementation
    protected static void nativeKeyboardReturn() {
        lines.add(line.toString());
        line.setLength(0);
    }

    @Implementation
    protected static void nativeKeyboardCovered(float proportion) {
        covered = proportion;
    }

    /** Empties the state at the start of each run. */
    public static final class Load implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            line.setLength(0);
            lines.clear();
            covered = null;
        }
    }
}
