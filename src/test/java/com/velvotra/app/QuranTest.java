/*
 * Exercises the Quran index, search, reader and bookmarks screens, setting state through
 * Store.prefs and Db, acting by clicking views by label, and checking the text the screens render
 * through Views.text. Search results are awaited because they appear after a delay, and Host.reset
 * after each test clears state shared between tests.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuranTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() throws Exception { Host.reset(); }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private SurahActivity surah(Intent i) { return Robolectric.buildActivity(SurahActivity.class, i).setup().get(); }

    @Test public void indexListsSurahsTogglesFavouritesAndContinuesReading() {
        // The saved last position is what the index's continue-reading row later offers.
        Store.prefs(app).edit().putInt("last_surah", 2).putInt("last_ayah", 255).apply();
        QuranActivity q = Robolectric.buildActivity(QuranActivity.class).setup().get();
        String shown = Views.text(q);
        // Each surah row shows its name, then its revelation type and ayah count, separated by
        // newlines.
        assertTrue(shown.contains("سورة الفاتحة\nمكية  •  ٧ آية\n"));
        assertTrue(shown.contains("سورة البقرة\nمدنية  •  ٢٨٦ آية\n"));
        assertTrue(shown.contains("سورة الناس\nمكية  •  ٦ آية\n"));
        // The first favourite button belongs to surah 1, as the asserts on Fatiha show.
        Views.click(q, "حفظ السورة في المفضلة");
        assertTrue(Db.get(app).isFavSurah(1));
        assertEquals("أُضيفت سورة الفاتحة للمفضلة", ShadowToast.getTextOfLatestToast());
        // A second click toggles the same favourite off.
        Views.click(q, "حفظ السورة في المفضلة");
        assertFalse(Db.get(app).isFavSurah(1));

        // The row opens the reader at the saved surah and ayah.
        Views.click(q, "متابعة القراءة: سورة البقرة - الآية ٢٥٥");
        Intent open = shadowOf(q).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("n", 0));
        assertEquals(255, open.getIntExtra("ayah", 0));
        Views.click(q, "سورة يس");
        assertEquals(36, shadowOf(q).getNextStartedActivity().getIntExtra("n", 0));
    }

    private void search(QuranActivity q, String words) throws InterruptedException {
        ((EditText) Views.find(q, "ابحث في القرآن")).setText(words);
        // Idles 400 ms so a delayed search posted by the text change runs, then waits until the
        // in-progress label is gone.
        idle(400);
        Views.await(() -> !Views.text(q).contains("جارٍ البحث…"));
    }

    @Test public void searchFoldsSpellingsAndFindsAyatAndSurahNames() throws Exception {
        QuranActivity q = Robolectric.buildActivity(QuranActivity.class).setup().get();
        // Plain spelling finds the Uthmani text.
        search(q, "الرحمن الرحيم");
        String shown = Views.text(q);
        // Passing shown as the message prints the rendered text if the assertion fails.
        assertTrue(shown, shown.contains("سورة الفاتحة - الآية ١\n"));
        assertTrue(shown.contains("سورة النمل - الآية ٣٠\n"));
        // While an ayah search shows results, the plain surah list entry for the last surah is not
        // shown.
        assertFalse(shown.contains("سورة الناس\nمكية"));
        search(q, "الكهف");
        assertTrue(Views.text(q).contains("سورة الكهف\nمكية  •  ١١٠ آية\n"));
        search(q, "الله");
        // A very common word is capped, and the count label shows only the first 100.
        assertTrue(Views.text(q).contains("نتائج الآيات: ١٠٠ (أول ١٠٠)"));
        // A one-letter query gives no ayah results and leaves the full surah list.
        search(q, "ك");
        assertTrue(Views.text(q).contains("سورة الناس\nمكية"));
        assertFalse(Views.text(q).contains("نتائج الآيات"));
        Views.find(q, "سورة الفاتحة");
    }

    @Test public void readerShowsBasmalaBookmarksCopiesSharesAndSizesText() {
        // Surah 2 shows the basmala text while surahs 9 and 1 do not.
        assertTrue(Views.text(surah(new Intent().putExtra("n", 2))).contains("بِسْمِ ٱللَّهِ"));
        assertFalse(Views.text(surah(new Intent().putExtra("n", 9))).contains("بِسْمِ ٱللَّهِ"));
        SurahActivity a = surah(new Intent().putExtra("n", 1));
        assertFalse(Views.text(a).contains("بِسْمِ ٱللَّهِ"));

        // The first bookmark button belongs to ayah 1:1, and a second click removes it.
        Views.click(a, "علامة");
        assertTrue(Db.get(app).isBookmarked(1, 1));
        assertEquals("أُضيفت علامة", ShadowToast.getTextOfLatestToast());
        Views.click(a, "علامة");
        assertFalse(Db.get(app).isBookmarked(1, 1));

        Views.click(a, "نسخ");
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the ayah, its number marker, then the surah and ayah reference on a
        // new line.
        assertTrue(copied.startsWith(Store.ayah(Store.surahs(app).get(0), 0) + " ﴿١﴾\n(سورة الفاتحة: الآية ١)"));
        Views.click(a, "مشاركة");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing starts a chooser wrapping an intent whose text equals what was copied.
        assertEquals(copied, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Twenty clicks each way pass the bounds, so the stored size stops at 48 and at 16.
        for (int i = 0; i < 20; i++) Views.click(a, "A+");
        assertEquals(48f, Store.prefs(app).getFloat("qsize", 0), 0);
        for (int i = 0; i < 20; i++) Views.click(a, "A\u2212");
        assertEquals(16f, Store.prefs(app).getFloat("qsize", 0), 0);
    }

    @Test public void readerSavesTheLastPositionAndRestoresIt() {
        Host.touchMode();
        ActivityController<SurahActivity> c = Robolectric.buildActivity(SurahActivity.class, new Intent().putExtra("n", 18)).setup();
        ListView list = null;
        for (View v : Views.all(c.get())) if (v instanceof ListView) list = (ListView) v;
        // Scrolled so that ayah 40 heads the list; reopened twice, it stays there.
        list.setSelection(40);
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the reader saves surah 18 and the ayah heading the list.
        c.pause().stop().destroy();
        assertEquals(18, Store.prefs(app).getInt("last_surah", 0));
        assertEquals(40, Store.prefs(app).getInt("last_ayah", 0));
        // Reopening and closing without scrolling keeps 40, so the reader restored the saved
        // position.
        Robolectric.buildActivity(SurahActivity.class, new Intent().putExtra("n", 18)).setup().pause().stop().destroy();
        assertEquals(40, Store.prefs(app).getInt("last_ayah", 0));
    }

    @Test public void bookmarksListOpenAndDelete() throws Exception {
        Db.get(app).toggleBookmark(112, 1);
        // The pause gives the two bookmarks distinct times, so their list order is defined.
        Thread.sleep(5);
        Db.get(app).toggleBookmark(2, 255);
        BookmarksActivity b = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        String shown = Views.text(b);
        // The later bookmark, 2:255, is listed above the earlier one.
        assertTrue(shown.indexOf("سورة البقرة - الآية ٢٥٥") < shown.indexOf("سورة الإخلاص - الآية ١"));
        // Clicking the ayah text of 112:1 opens the reader there.
        Views.click(b, Store.ayah(Store.surahs(app).get(111), 0));
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(112, open.getIntExtra("n", 0));
        assertEquals(1, open.getIntExtra("ayah", 0));
        // The first delete button removes 2:255, the top row.
        Views.click(b, "حذف");
        assertFalse(Db.get(app).isBookmarked(2, 255));
        assertFalse(Views.text(b).contains("سورة البقرة"));
        Views.click(b, "حذف");
        // With both deleted, the empty-list message is shown.
        assertTrue(Views.text(b).contains("لا توجد علامات بعد"));
    }
}
