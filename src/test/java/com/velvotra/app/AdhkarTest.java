/*
 * Drives AdhkarActivity under Robolectric and checks its page. It shows every category heading, a
 * counter runs up to its target and wraps to zero, only Quranic entries get a listen button, and a
 * category extra scrolls the page to that category. The helpers find cards and buttons by their
 * visible text, so the checks depend on the exact Arabic labels.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdhkarTest {
    /**
     * setup() takes the activity through create, start and resume, so the page is built before any
     * lookup.
     */
    private AdhkarActivity open(Intent i) { return Robolectric.buildActivity(AdhkarActivity.class, i).setup().get(); }

    /** The card that shows the title, first in the page. */
    static ViewGroup card(AdhkarActivity a, String title) { return (ViewGroup) Views.find(a, title).getParent(); }

    /**
     * Returns the first Button under the card whose label contains the words, or null if none
     * does, so a test can also assert that a button is absent.
     */
    static Button button(ViewGroup card, String words) {
        for (View v : Views.all(card, new java.util.ArrayList<>()))
            if (v instanceof Button && ((Button) v).getText().toString().contains(words)) return (Button) v;
        return null;
    }

    @Test public void everyCategoryListsItsAdhkarWithCountersAndQuranicListenButtons() {
        AdhkarActivity a = open(new Intent());
        String shown = Views.text(a);
        for (String title : Store.cats(a).values()) assertTrue(title, shown.contains(title + "\n"));
        // A dhikr of both morning and evening stands under each.
        assertEquals(2, shown.split("سيد الاستغفار").length - 1);
        ViewGroup ikhlas = card(a, "سورة الإخلاص");
        Button counter = button(ikhlas, "العدّاد");
        assertEquals("العدّاد: ٠/٣", counter.getText().toString());
        for (int i = 0; i < 3; i++) counter.performClick();
        assertEquals("العدّاد: ٣/٣", counter.getText().toString());
        // A fourth tap after reaching three of three wraps the counter back to zero.
        counter.performClick();
        assertEquals("العدّاد: ٠/٣", counter.getText().toString());
        assertNotNull(button(ikhlas, "استمع بصوت"));
        assertNull(button(card(a, "سيد الاستغفار"), "استمع بصوت"));
    }

    @Test public void openedWithACategoryItScrollsToIt() {
        AdhkarActivity a = open(new Intent().putExtra("cat", "evening"));
        // Idles the main looper so a scroll posted after layout has run before the positions are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View head = Views.find(a, "أذكار المساء");
        View scroller = (View) Views.find(a, "تذكير أذكار الصباح والمساء").getParent().getParent();
        assertTrue(head.getTop() > 0);
        // The heading sits below the top and the scroll offset equals its top, so the page
        // scrolled exactly to the evening heading.
        assertEquals(head.getTop(), scroller.getScrollY());
    }
}
