/*
 * Drives the tasbih counter with raw touch events and the hifz screens through their labels. It
 * checks saved counts, the tasbih_log rows read back with SQL, and the per-ayah review state Db
 * keeps. The hifz tests push the main looper's clock forward so a session's delayed move to the
 * next ayah runs. Sessions are built from the exact intent the hifz list started.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Tasbih and hifz. */
@RunWith(RobolectricTestRunner.class)
public class WorshipTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() throws Exception { Host.reset(); }

    /**
     * The counter is driven by touch events, so each tap is a DOWN and an UP at the same time and
     * point.
     */
    private static void tap(View face, int times) {
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            face.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /**
     * Rows come out in insertion order, formatted as "dhikr=count;".
     */
    private String logged() {
        StringBuilder b = new StringBuilder();
        Cursor c = Db.get(app).getReadableDatabase().rawQuery("SELECT dhikr, cnt FROM tasbih_log ORDER BY id", null);
        while (c.moveToNext()) b.append(c.getString(0)).append('=').append(c.getInt(1)).append(';');
        c.close();
        return b.toString();
    }

    @Test public void tasbihCountsAlertsAtEachGoalUndoesAndLogsUnderItsDhikr() {
        TasbihActivity a = Robolectric.buildActivity(TasbihActivity.class).setup().get();
        View face = Views.find(a, "اضغط للعدّ");
        // No alert for 32 taps; the 33rd reaches the goal of 33.
        tap(face, 32);
        assertEquals(0, ShadowToast.shownToastCount());
        tap(face, 1);
        assertEquals("بلغت ٣٣", ShadowToast.getTextOfLatestToast());
        // 33 more taps reach 66 and give a second alert, so the goal alerts at each multiple.
        tap(face, 33);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(Views.text(a).contains("\n66\n"));
        // Undo lowers the count to 65, and the running count is kept in "t_count".
        Views.click(a, "تراجع −١");
        assertEquals(65, Store.prefs(app).getInt("t_count", 0));

        // Choosing another dhikr first saves the running count under the old one.
        Views.click(a, "سبحان الله");
        // Picking entry 1 logs 65 under the old dhikr and shows the new one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("سبحان الله=65;", logged());
        assertTrue(Views.text(a).contains("الحمد لله  ‹"));
        // The count restarts at 0 after the switch, and undo does not go below 0.
        Views.click(a, "تراجع −١");
        assertEquals(0, Store.prefs(app).getInt("t_count", 0));
        tap(face, 10);
        // Finishing saves 10 under the new dhikr; today's history line shows 75, which is 65 + 10.
        Views.click(a, "إنهاء وحفظ في السجل");
        assertEquals("حُفظ ١٠ في السجل", ShadowToast.getTextOfLatestToast());
        assertEquals("سبحان الله=65;الحمد لله=10;", logged());
        assertTrue(Views.text(a).contains(Ui.ar(Db.today()) + "   —   ٧٥"));

        // Without a goal no count alerts.
        Views.click(a, "الهدف: ٣٣");
        // Entry 5 of the goal list is picked before counting again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        int toasts = ShadowToast.shownToastCount();
        tap(face, 33);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private HifzSessionActivity session(Intent i) {
        return Robolectric.buildActivity(HifzSessionActivity.class, i).setup().get();
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void aLearnSessionStoresAnswersWithSpacedReviewsAndSumsUp() {
        HifzActivity h = Robolectric.buildActivity(HifzActivity.class).setup().get();
        assertTrue(Views.text(h).contains("محفوظ: ٠ آية\nمستحق للمراجعة اليوم: ٠ آية\nأيام المتابعة: ٠ يوم"));
        // Tapping a surah row starts a learn session over all its ayat, 1 to 4 of surah 112.
        Views.click(h, "الإخلاص  (٤ آية)");
        Intent learn = shadowOf(h).getNextStartedActivity();
        assertEquals("learn", learn.getStringExtra("mode"));
        assertEquals(112, learn.getIntExtra("surah", 0));
        assertEquals(1, learn.getIntExtra("from", 0));
        assertEquals(4, learn.getIntExtra("to", 0));

        HifzSessionActivity s = session(learn);
        assertTrue(Views.text(s).contains("الآية ١ من ٤\nسورة الإخلاص - الآية ١\n"));
        assertTrue(Views.text(s).contains("آية جديدة"));
        // Hiding removes the ayah text from the screen until it is shown again.
        Views.click(s, "أخفِ الآية وأسمّع من حفظي");
        assertFalse(Views.text(s).contains(Store.ayah(Store.surahs(app).get(111), 0)));
        Views.click(s, "أظهر الآية");
        assertTrue(Views.text(s).contains(Store.ayah(Store.surahs(app).get(111), 0)));

        long now = System.currentTimeMillis();
        // A first success stores state 1 and schedules the next review one day out, allowing 5 s
        // of slack.
        Views.click(s, "✓ حفظتها");
        assertEquals("تمام 👍 المراجعة غدًا", ShadowToast.getTextOfLatestToast());
        long[] first = Db.get(app).hifzState(112, 1);
        assertEquals(1, first[0]);
        assertEquals(now + 86400000L, first[2], 5000);
        // After 450 ms the session moves on to ayah 2.
        idle(450);
        assertTrue(Views.text(s).contains("الآية ٢ من ٤"));
        // A miss stores state 2 and stays on the same ayah for another try.
        Views.click(s, "✗ محتاجة مراجعة");
        assertEquals(2, Db.get(app).hifzState(112, 2)[0]);
        assertTrue(Views.text(s).contains("الآية ٢ من ٤"));
        // Three successes cover ayat 2 to 4, the retried ayah 2 included.
        for (int ayah = 2; ayah <= 4; ayah++) {
            Views.click(s, "✓ حفظتها");
            idle(450);
        }
        assertTrue(Views.text(s).contains("خلصت ٤ آية\nالمحفوظ الكلي: ٤ آية."));

        // A second success spaces the next review to three days.
        HifzSessionActivity again = session(new Intent().putExtra("mode", "learn").putExtra("surah", 112).putExtra("from", 1).putExtra("to", 1));
        assertTrue(Views.text(again).contains("محفوظة • رجعت ١ مرة"));
        Views.click(again, "✓ حفظتها");
        assertEquals("تمام 👍 المراجعة بعد ٣ أيام", ShadowToast.getTextOfLatestToast());
        // The second field reaches 2 after the second success.
        assertEquals(2, Db.get(app).hifzState(112, 1)[1]);

        h = Robolectric.buildActivity(HifzActivity.class).setup().get();
        // One day of activity and 4 of 4 ayat memorised.
        assertTrue(Views.text(h).contains("محفوظ: ٤ آية\nمستحق للمراجعة اليوم: ٠ آية\nأيام المتابعة: ١ يوم"));
        assertTrue(Views.text(h).contains("الإخلاص  (٤ آية)\n٤/٤"));
    }

    @Test public void dueAyatAreCountedAndReviewedAndTheStreakSpansDays() {
        Db db = Db.get(app);
        // Answers from earlier days: one review due by now, one due later.
        db.markHifz(113, 1, true, System.currentTimeMillis() - 60000);
        db.markHifz(113, 2, true, System.currentTimeMillis() + 86400000L);
        // Yesterday had activity; deleting today's row makes sure today starts with none.
        db.getWritableDatabase().execSQL("INSERT OR REPLACE INTO hifz_day(day, ayahs, ts) VALUES(?, 3, 0)", new Object[]{Db.day(1)});
        db.getWritableDatabase().execSQL("DELETE FROM hifz_day WHERE day=?", new Object[]{Db.today()});

        HifzActivity h = Robolectric.buildActivity(HifzActivity.class).setup().get();
        // With today inactive the streak reads 0; once today's review is done it reads 2, counting
        // today and yesterday.
        assertTrue(Views.text(h).contains("مستحق للمراجعة اليوم: ١ آية\nأيام المتابعة: ٠ يوم"));
        Views.click(h, "▶ راجع المستحق (١)");
        Intent review = shadowOf(h).getNextStartedActivity();
        assertEquals("review", review.getStringExtra("mode"));
        HifzSessionActivity s = session(review);
        // Only the due ayah, 113:1, is in the session.
        assertTrue(Views.text(s).contains("الآية ١ من ١  •  مراجعة\nسورة الفلق - الآية ١\n"));
        Views.click(s, "✓ حفظتها");
        idle(450);
        assertTrue(Views.text(s).contains("خلصت ١ آية"));

        h = Robolectric.buildActivity(HifzActivity.class).setup().get();
        assertTrue(Views.text(h).contains("مستحق للمراجعة اليوم: ٠ آية\nأيام المتابعة: ٢ يوم"));
        // Reopening review with nothing due shows a toast and finishes the session at once.
        HifzSessionActivity none = session(review);
        assertEquals("مفيش آيات مستحقة للمراجعة الآن", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }
}
