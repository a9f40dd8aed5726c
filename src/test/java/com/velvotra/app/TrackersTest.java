/*
 * Exercises the tracker screens through their visible labels, checking the Db rows each tap writes
 * and the totals each screen displays. Earlier days are seeded through Db setters with Db.day(n),
 * and each screen is then opened fresh so it reads the seeded rows. Gratitude and charity share
 * one flow, so a single journal helper covers both: an empty entry is refused, trimmed text is
 * saved, then updated.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Salah log, fasting, gratitude, charity, the daily challenge, the summary, lessons and privacy. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Db db = Db.get(app);
    /**
     * Captured per test instance; JUnit builds a new instance for each test.
     */
    private final String today = Db.today();

    @After public void tearDown() throws Exception { Host.reset(); }

    private static <T extends Activity> T open(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    /** Taps the nth label that reads exactly so. */
    private static void tapLabel(Activity a, String label, int nth) {
        // findAll matches by containment, so longer labels that contain the word are filtered out.
        // The index counts from 0 in view-tree order, which here is prayer order.
        List<View> exact = new ArrayList<>();
        for (View v : Views.findAll(a, label)) if (((TextView) v).getText().toString().equals(label)) exact.add(v);
        exact.get(nth).performClick();
    }

    @Test public void salahLogStatesClearMakeUpAndWeekStats() {
        // Two days ago, prayer 0 is in state 2 (on time); this feeds the week totals below.
        db.setSalah(Db.day(2), 0, 2);
        SalahLogActivity a = open(SalahLogActivity.class);
        // A second tap on the state already set clears it back to 0.
        tapLabel(a, "جماعة", 0);
        assertEquals(1, db.salahDay(today)[0]);
        tapLabel(a, "جماعة", 0);
        assertEquals(0, db.salahDay(today)[0]);
        // Today: Fajr on time (2), Dhuhr missed (3), Maghrib missed (3). The make-up button then
        // turns each missed prayer into 4, giving {2, 4, 0, 4, 0}.
        tapLabel(a, "في وقتها", 0);
        tapLabel(a, "فاتت", 1);
        tapLabel(a, "فاتت", 3);
        Views.click(a, "سجّل الصلوات الفائتة قضاءً");
        int[] day = db.salahDay(today);
        assertArrayEquals(new int[]{2, 4, 0, 4, 0}, day);
        // The make-up button hides once nothing is missed.
        assertFalse(Views.text(a).contains("سجّل الصلوات الفائتة"));
        String shown = Views.text(a);
        // Week totals: Fajr today plus two days ago gives 2 on time, the two make-ups give 2, and
        // 4 recorded out of 35 (7 days × 5).
        assertTrue(shown.contains("جماعة: ٠   •   في وقتها: ٢\nفاتت: ٠   •   قضاء: ٢\nسجلت ٤ صلاة من ٣٥."));
        // Today shows 3 of 5 and two days ago 1 of 5.
        assertTrue(shown.contains("اليوم\n٣/٥\n"));
        assertTrue(shown.contains(Ui.ar(Db.day(2)) + "\n١/٥\n"));
    }

    @Test public void fastingStateButtonsAndThirtyDayCounts() {
        // Two days have kinds 2 and 1. The one 40 days back falls outside the 30-day counts, which
        // is why only today's fast is counted.
        db.setFast(Db.day(3), 2);
        db.setFast(Db.day(40), 1);
        FastingActivity a = open(FastingActivity.class);
        // Tapping the fasted button sets kind 1; the broke-fast button sets 3, and tapping it
        // again clears to 0.
        Views.click(a, "صمت");
        assertEquals(1, db.fastKind(today));
        assertTrue(Views.text(a).contains("صيام: ١ يوم   •   قضاء: ١ يوم"));
        Views.click(a, "أفطرت");
        assertEquals(3, db.fastKind(today));
        Views.click(a, "أفطرت");
        assertEquals(0, db.fastKind(today));
        assertTrue(Views.text(a).contains("صيام: ٠ يوم   •   قضاء: ١ يوم"));
        assertTrue(Views.text(a).contains(Content.fasting().get(0).title));
    }

    /** Saves a day's text on a journal screen: empty text is refused, then saved, then updated. */
    private void journal(Class<? extends Activity> screen, String hint, String refused, String save, String update,
                         String ref, java.util.function.Supplier<String> stored) {
        Activity a = open(screen);
        // Saving with an empty field shows the refusal toast and stores nothing.
        Views.click(a, save);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(stored.get());
        ((EditText) Views.find(a, hint)).setText("  أمي وأبي  ");
        Views.click(a, save);
        assertEquals("أمي وأبي", stored.get());
        ((EditText) Views.find(a, hint)).setText("رزق اليوم");
        // Once today has an entry, the button reads as an update and replaces the text.
        Views.click(a, update);
        assertEquals("رزق اليوم", stored.get());
        String shown = Views.text(a);
        // The list shows today's date in Arabic digits, with the text on the next line.
        assertTrue(shown.contains(Ui.ar(today) + "\nرزق اليوم\n"));
        assertTrue(shown.contains(ref));
    }

    @Test public void gratitudeRefusesEmptySavesUpdatesAndLists() {
        db.setGratitude(Db.day(1), "الصحة");
        journal(GratitudeActivity.class, "مثال: صحة أمي", "اكتب النعمة الأول", "احفظ نعمة اليوم", "حدّث نعمة اليوم",
                Content.gratitudeRefs()[0], () -> db.gratitude(today));
        // The earlier day's entry is listed when the screen is reopened.
        assertTrue(Views.text(open(GratitudeActivity.class)).contains(Ui.ar(Db.day(1)) + "\nالصحة\n"));
    }

    @Test public void charityRefusesEmptySavesUpdatesAndCounts() {
        journal(CharityActivity.class, "مثال: ساعدت جار", "اكتب الصدقة الأول", "سجّل صدقة اليوم", "حدّث صدقة اليوم",
                Content.sadaqahRefs()[0], () -> db.sadaqah(today));
        // Only today was saved, so the total is 1 day.
        assertTrue(Views.text(open(CharityActivity.class)).contains("إجمالي الأيام المسجّلة: ١"));
    }

    @Test public void challengeToggleStreakAndWeek() {
        // Days 1 and 3 are done but day 2 is not. The streak reads 0 before today is done and 2
        // after, counting today and day 1 and stopping at the gap on day 2.
        db.setChallenge(Db.day(1), true);
        db.setChallenge(Db.day(3), true);
        ChallengeActivity a = open(ChallengeActivity.class);
        // The day's challenge is chosen by day of year.
        String text = Content.challengeOfDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        assertTrue(Views.text(a).contains(text));
        assertTrue(Views.text(a).contains("أيام متتالية: ٠"));
        Views.click(a, "علّمه كتم");
        assertTrue(db.challengeDone(today));
        String shown = Views.text(a);
        assertTrue(shown.contains("أيام متتالية: ٢"));
        // The week list marks done days with ✓ and others with —.
        assertTrue(shown.contains("اليوم\n✓ تم\n" + Ui.ar(Db.day(1)) + "\n✓ تم\n" + Ui.ar(Db.day(2)) + "\n—\n"));
        // Once done, the button reads as done, and tapping it undoes today.
        Views.click(a, "تم اليوم");
        assertFalse(db.challengeDone(today));
    }

    @Test public void summaryShowsEachTrackerTodayAndOpensIt() {
        // Seeds Fajr in congregation (1), Isha missed (3), a make-up fast (2), gratitude, 33
        // tasbih and one ayah whose review is a day away, so nothing is due.
        db.setSalah(today, 0, 1);
        db.setSalah(today, 4, 3);
        db.setFast(today, 2);
        db.setGratitude(today, "الصحة");
        db.logTasbih("سبحان الله", 33);
        db.markHifz(1, 1, true, System.currentTimeMillis() + 86400000L);
        SummaryActivity a = open(SummaryActivity.class);
        String shown = Views.text(a);
        // Every recorded state counts toward the day, a missed one too.
        assertTrue(shown.contains("الصلوات\n٢/٥  (جماعة ١)\nالفجر: جماعة  •  الظهر: لم أسجل"));
        assertTrue(shown.contains("العشاء: فاتت"));
        assertTrue(shown.contains("الصيام\nقضاء\n"));
        assertTrue(shown.contains("دفتر الحمد\nمكتوبة\nالصحة\n"));
        assertTrue(shown.contains("صدقتي اليومية\nلم تسجل\n"));
        assertTrue(shown.contains("تحدي اليوم\nلم يتم\n"));
        assertTrue(shown.contains("السبحة\n٣٣ ذكر\n"));
        assertTrue(shown.contains("الحفظ\n١ آية محفوظة\nمستحق للمراجعة: ٠ آية"));
        String[][] rows = {{"الصلوات", ".SalahLogActivity"}, {"الصيام", ".FastingActivity"}, {"دفتر الحمد", ".GratitudeActivity"},
                {"صدقتي اليومية", ".CharityActivity"}, {"تحدي اليوم", ".ChallengeActivity"}, {"السبحة", ".TasbihActivity"},
                {"الحفظ", ".HifzActivity"}};
        // Each summary row opens its tracker.
        for (String[] row : rows) {
            Views.click(a, row[0]);
            assertEquals(row[1], shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
        }
    }

    @Test public void prayerLessonsAndPrivacyShowTheirContent() {
        String lessons = Views.text(open(PrayerLearnActivity.class));
        // The lessons screen shows its section headings and the first entry of each content list,
        // the evidence line included.
        for (String s : new String[]{"أولًا: الوضوء", "شروط الصلاة", "صفة الصلاة كاملة", "ما يبطل الصلاة",
                Content.wudu().get(0).title, "الدليل: " + Content.salahSteps().get(0).ref, Content.invalidators()[0]})
            assertTrue(s, lessons.contains(s));
        PrivacyActivity p = open(PrivacyActivity.class);
        assertTrue(Views.text(p).contains(PrivacyActivity.RIGHTS));
        assertTrue(Views.text(p).contains("عن المطور\n" + PrivacyActivity.DEVELOPER_NAME));
        // The privacy screen shows the rights text, the developer under its heading, and a logo
        // with a drawable.
        assertNotNull(((ImageView) Views.find(p, "شعار رفيقي المسلم")).getDrawable());
    }
}
