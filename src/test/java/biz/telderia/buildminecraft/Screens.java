/*
 * Helpers for the next thing a user would see: a started activity, a showing warning dialog, or a
 * view of a given type inside a dialog or popup. next and warning wait through Wait.until until it
 * appears, then read it. find is a plain synchronous search.
 */
package biz.telderia.buildminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What a user sees next: the started screen, a warning dialog, a view inside a dialog or popup. */
final class Screens {
    /**
     * Only static helpers; never instantiated.
     */
    private Screens() {
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    static Intent next(final Activity a) throws Exception {
        // Peeking leaves the intent in place until it has appeared. Only then is it consumed with
        // getNextStartedActivity.
        Wait.until("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for a warning dialog and returns its message. */
    static String warning() throws Exception {
        // The dialog must be both an AlertDialog and showing. Otherwise android.R.id.message may
        // not be there to read.
        Wait.until("a warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The first view of that type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // A depth-first search that checks the root itself first and then each child in order. It
        // returns the first match, or null when nothing under root has that type.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
