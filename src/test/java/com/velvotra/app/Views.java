package com.velvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views on a screen by their text or description, as a user sees them. */
final class Views {
    static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<View> all(Activity a) { return all(a.getWindow().getDecorView(), new ArrayList<>()); }

    /** Every text shown on the screen, one a line. */
    static String text(Activity a) {
        StringBuilder b = new StringBuilder();
        for (View v : all(a)) if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        return b.toString();
    }

    /** The first view whose text (or description) contains the words. */
    static View find(Activity a, String words) {
        for (View v : all(a)) {
            if (shows(v, words)) return v;
        }
        throw new AssertionError("no view shows «" + words + "» in:\n" + text(a));
    }

    private static boolean shows(View v, String words) {
        // A field is known by its hint, a label by its text, an icon by its description.
        CharSequence t = v instanceof EditText ? ((EditText) v).getHint()
                : v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText()
                : v.getContentDescription();
        return t != null && t.toString().contains(words) && v.isShown();
    }

    /** Every shown view with the words. */
    static List<View> findAll(Activity a, String words) {
        List<View> out = new ArrayList<>();
        for (View v : all(a)) if (shows(v, words)) out.add(v);
        return out;
    }

    /** Flips the switch in the row of the label, as a finger on it does. */
    static void flip(Activity a, String label) {
        for (View row = find(a, label); row != null;
             row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            for (View v : all(row, new ArrayList<>()))
                if (v instanceof android.widget.Switch) {
                    v.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
        }
        throw new AssertionError("no switch beside «" + label + "»");
    }

    /** Presses the positive button of the dialog on screen. */
    static void confirm() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first shown view with the words that takes a tap, itself or through its row. */
    static void click(Activity a, String words) {
        for (View v : all(a)) {
            if (!shows(v, words)) continue;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
            if (!v.hasOnClickListeners()) continue;
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("nothing to tap shows «" + words + "» in:\n" + text(a));
    }

    /** Runs the main looper until a background thread has posted its result. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
