/*
 * Feeds input through the InputConnection of the focused view after setKeyboardShown(true). It
 * checks what reaches the stubbed NativeGame: finished lines, the line being typed and the covered
 * share of the screen. cover() dispatches insets with an IME height to the decor view to trace
 * that share.
 */
package com.jaldario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.jaldario.stubs.NativeGame;

import java.util.Arrays;

import org.junit.Test;

public class KeyboardTest extends ActivityCase {
    /** Shows the keyboard and opens the connection the IME writes through. */
    private InputConnection type() {
        activity.setKeyboardShown(true);
        idle();
        // The connection comes from whatever view holds focus after showing, so showing must be
        // idled first.
        return focus().onCreateInputConnection(new EditorInfo());
    }

    private View focus() {
        return activity.getWindow().getDecorView().findFocus();
    }

    private void cover(int imeHeight) {
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeHeight)).build());
    }

    @Test
    public void typedTextReachesTheNativeSideUntilTheKeyboardIsHidden() {
        InputConnection input = type();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // A newline in committed text ends the line "ab". "cd" with one character deleted before
        // the cursor leaves "c", which the DONE action also ends.
        input.commitText("ab\n", 1);
        input.commitText("cd", 1);
        input.deleteSurroundingText(1, 0);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("ab", "c"), NativeGame.lines);

        activity.setKeyboardShown(false);
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertNull(focus());
    }

    @Test
    public void composingTextIsHeldUntilCommittedOrFinished() {
        InputConnection input = type();
        input.setComposingText("hel", 1);
        input.setComposingText("helo", 1);
        assertEquals("", NativeGame.line.toString());
        // Committing replaces the composing "helo" rather than adding to it; composing text never
        // counts until it is finished or committed.
        input.commitText("hello", 1);
        input.finishComposingText();
        assertEquals("hello", NativeGame.line.toString());

        input.setComposingText("x", 1);
        input.setComposingText("wor", 1);
        input.finishComposingText();
        input.finishComposingText();
        assertEquals("hellowor", NativeGame.line.toString());
        // Only the 3 characters before the cursor are taken, so "hellowor" goes back to "hello".
        // The 5 after and a negative count remove nothing.
        input.deleteSurroundingText(3, 5);
        input.deleteSurroundingText(-1, 0);
        assertEquals("hello", NativeGame.line.toString());
    }

    @Test
    public void onlyKeyDownActsAndEnterIsReturn() {
        InputConnection input = type();
        // A then B, with DEL taking the B, give "a" when enter goes down. Key ups and shift add
        // nothing, and each newline of "\n\n" ends an empty line.
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        input.commitText("\n\n", 1);
        assertEquals(Arrays.asList("a", "", ""), NativeGame.lines);
    }

    @Test
    public void theCoveredShareIsReportedOnlyWhileTheKeyboardIsWanted() {
        cover(100);
        assertNull(NativeGame.covered);

        type();
        int height = activity.getWindow().getDecorView().getHeight();
        cover(height / 4);
        // With decor height h, a quarter-height IME gives (h/4)/h, about 0.25. After hiding, a
        // half-height inset leaves that value as it was.
        assertEquals((float) (height / 4) / height, NativeGame.covered, 0.0001f);

        activity.setKeyboardShown(false);
        idle();
        cover(height / 2);
        assertEquals((float) (height / 4) / height, NativeGame.covered, 0.0001f);
    }
}
