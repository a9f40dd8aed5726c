/*
 * Tests the rules under the prayer jobs without any screen: Schedule.day against reference minute
 * values within three minutes, the boundaries of Settings.inQuiet, and the order and contents of
 * PrayerAlarm.events.
 */
package com.velvotra.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The rules the prayer jobs rest on: the times, the quiet window and the alarm events. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() throws Exception { Host.reset(); }

    private static Calendar day(TimeZone tz, int y, int m, int d) {
        Calendar c = Calendar.getInstance(tz);
        // Clearing first drops the current time's fields, leaving exactly the given date at 09:00
        // local time.
        c.clear();
        c.set(y, m, d, 9, 0);
        return c;
    }

    /** Local clock times of a day's six entries, in minutes after midnight. */
    private static int[] clock(long[] t, TimeZone tz) {
        int[] out = new int[6];
        // MainActivity.hours gives local hours as a fraction; times 60 and rounded, 5.3 hours
        // becomes 318.
        for (int i = 0; i < 6; i++) out[i] = (int) Math.round(MainActivity.hours(t[i], tz) * 60);
        return out;
    }

    private static void near(int[] expected, int[] actual) {
        // Each entry may differ by up to three minutes, and a failure names the prayer.
        for (int i = 0; i < 6; i++) assertEquals(PrayerCalc.NAMES[i], expected[i], actual[i], 3);
    }

    @Test public void timesMatchPublishedTablesAcrossSummerTime() {
        // Store.loc(app) with nothing saved is used here as the Cairo location.
        Store.Loc cairo = Store.loc(app);
        TimeZone egypt = TimeZone.getTimeZone("Africa/Cairo");
        // Egyptian General Authority, Cairo: 1 January and (summer time) 1 July 2024.
        near(new int[]{318, 410, 719, 886, 1026, 1108},
                clock(Schedule.day(day(egypt, 2024, 0, 1), egypt, cairo, 0, PrayerCalc.METHODS[0], 1, new int[6]), egypt));
        // The July values sit an hour later on the clock because Egypt keeps summer time then.
        near(new int[]{250, 357, 778, 995, 1200, 1293},
                clock(Schedule.day(day(egypt, 2024, 6, 1), egypt, cairo, 0, PrayerCalc.METHODS[0], 1, new int[6]), egypt));
        // Umm al-Qura, Mecca, 1 January 2024: Isha 90 minutes after Maghrib.
        Store.Loc mecca = new Store.Loc();
        mecca.lat = 21.4225;
        mecca.lng = 39.8262;
        TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
        near(new int[]{336, 418, 742, 927, 1067, 1157},
                clock(Schedule.day(day(riyadh, 2024, 0, 1), riyadh, mecca, 0, PrayerCalc.METHODS[2], 1, new int[6]), riyadh));
    }

    @Test public void quietWindowWrapsMidnightAndAnEqualEndIsEmpty() {
        // A window from 1380 to 240 wraps midnight: 1410 and 239 fall inside, 240 does not since
        // the end is excluded, and 1379 is just before the start.
        assertTrue(Settings.inQuiet(1410, 1380, 240));
        assertTrue(Settings.inQuiet(239, 1380, 240));
        assertFalse(Settings.inQuiet(240, 1380, 240));
        assertFalse(Settings.inQuiet(1379, 1380, 240));
        // 540 to 720 does not wrap, so only minutes between them count.
        assertTrue(Settings.inQuiet(600, 540, 720));
        assertFalse(Settings.inQuiet(800, 540, 720));
        // An equal start and end makes an empty window.
        assertFalse(Settings.inQuiet(600, 600, 600));
    }

    @Test public void eventsCarryPreRemindersButNotForSunriseAndTheFridayReminder() {
        // Pre-reminders are 15 minutes ahead, and the Friday reminder is enabled.
        Store.prefs(app).edit().putInt("pre_min", 15).putBoolean("jumuah", true).putBoolean("al_1", true).apply();
        Store.Loc loc = Store.loc(app);
        TimeZone tz = TimeZone.getTimeZone("Africa/Cairo");
        Calendar thursday = day(tz, 2026, 11, 17);
        List<PrayerAlarm.Event> events = PrayerAlarm.events(app, thursday, tz, loc);
        // Offset 1 from the Thursday gives Friday's times; index 2 is Dhuhr.
        long[] friday = Schedule.day(app, thursday, tz, loc, 1);
        List<String> fridayKinds = new ArrayList<>();
        // Each pre-reminder stands 15 minutes before its own prayer's time.
        java.util.Set<String> mains = new java.util.HashSet<>();
        // Main events other than prayer 1, keyed by prayer and time, wait to be matched by a
        // pre-reminder.
        for (PrayerAlarm.Event e : events) if (e.kind == PrayerAlarm.MAIN && e.prayer != 1) mains.add(e.prayer + "@" + e.time);
        long last = 0;
        for (PrayerAlarm.Event e : events) {
            // Events must come in non-decreasing time order.
            assertTrue(e.time >= last);
            last = e.time;
            assertFalse(e.kind == PrayerAlarm.PRE && e.prayer == 1);
            // Each pre-reminder removes the main event 15 minutes after it, so an empty set shows
            // every such main has its pre-reminder.
            if (e.kind == PrayerAlarm.PRE) mains.remove(e.prayer + "@" + (e.time + 15 * 60000L));
            // The Friday reminder is recorded with its minutes before Friday's Dhuhr.
            if (e.kind == PrayerAlarm.JUMUAH) fridayKinds.add(e.prayer + "@" + (friday[2] - e.time) / 60000);
        }
        // Three days from Thursday hold one Friday, whose reminder comes an hour before Dhuhr.
        assertEquals(List.of("2@60"), fridayKinds);
        assertTrue(mains.toString(), mains.isEmpty());
        // Three days give 6 main events each, 5 pre-reminders each with none for prayer 1, and one
        // Friday reminder: 18 + 15 + 1 = 34.
        assertEquals(6 * 3 + 5 * 3 + 1, events.size());
    }
}
