/*
 * Covers the entry path and home screen. The launcher intent resolves to the splash, which within
 * 1.2 seconds starts the home and finishes. The home lists the prayer names, a Hijri date and the
 * verse card, and each of its thirteen tiles opens a screen. Later tests check that the home moves
 * the saved location only when auto location is on and a GPS fix differs, and that a city picked
 * by hand survives a resume. The last tests pin down the static helpers for hours since local
 * midnight and the Hijri date, and the bundled Quran text.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @org.junit.After public void tearDown() throws Exception { Host.reset(); }

    @Test public void launcherSplashHandsOverToHome() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves this from the manifest's launcher entry, so the test checks
        // the declared entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.velvotra.app");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the looper's fake clock so the splash's delayed hand-over runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Builds the home from the very intent the splash sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        String all = Views.text(main);
        for (String name : PrayerCalc.NAMES) assertTrue(name, all.contains(name));
        assertTrue(all.contains("هـ"));
        assertTrue(all.contains("آية اليوم"));
        assertEquals(13, tiles(main).size());
    }

    /** The home's section tiles: the cards that open a screen. */
    static List<View> tiles(MainActivity main) {
        List<View> out = new ArrayList<>();
        for (View v : Views.all(main))
            if (v instanceof LinearLayout && v.hasOnClickListeners() && v.getContentDescription() != null) out.add(v);
        return out;
    }

    @Test public void everyHomeTileOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> opened = new ArrayList<>();
        for (View tile : tiles(main)) {
            tile.performClick();
            opened.add(shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        }
        // The expected order is the tiles' order in the view tree.
        assertEquals(Arrays.asList(".QuranActivity", ".AdhkarActivity", ".TasbihActivity", ".QiblaActivity",
                ".HifzActivity", ".SalahLogActivity", ".FastingActivity", ".GratitudeActivity", ".CharityActivity",
                ".ChallengeActivity", ".SummaryActivity", ".PrayerLearnActivity", ".SettingsActivity"), opened);
    }

    @Test public void homeOpensFavouriteSurahsAndCityFromItsLabel() {
        // A favourite surah appears on the home, and tapping it passes its number as the "n"
        // extra.
        Db.get(RuntimeEnvironment.getApplication()).toggleFavSurah(36);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(main, "سورة يس");
        assertEquals(36, shadowOf(main).getNextStartedActivity().getIntExtra("n", 0));
        // The place line with the saved city's label opens the city picker.
        Views.click(main, "📍 القاهرة");
        assertEquals(CityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void homeMovesTheSavedLocationToAFixMoreThan3KmAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With permission and a GPS fix near Cairo, the label stays Cairo.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, LocationTest.fix(LocationManager.GPS_PROVIDER, 30.06, 31.24));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("القاهرة", Store.loc(app).label);

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, LocationTest.fix(LocationManager.GPS_PROVIDER, 31.2, 29.92));
        // With auto location off, a fix in Alexandria moves nothing.
        Store.prefs(app).edit().putBoolean("auto_loc", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("القاهرة", Store.loc(app).label);
        // Turned back on, the home adopts the fix: latitude becomes 31.2.
        Store.prefs(app).edit().putBoolean("auto_loc", true).apply();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertEquals(31.2, Store.loc(app).lat, 1e-9);
        // The label is resolved off the main thread, so the test polls; the distance reads 0 km
        // because the saved point is the fix itself.
        Views.await(() -> Views.text(main).contains("📍 الإسكندرية (٠ كم)"));
        // The re-armed alarm fires at the time the schedule saved under "sched_time".
        assertEquals(Store.prefs(app).getLong("sched_time", 0), AlarmTest.prayerAlarm().triggerAtTime);

        // A city picked by hand from the place line stays when the home comes back.
        Views.click(main, "📍 الإسكندرية");
        // The home is paused while the city picker runs. On resume the GPS fix still points to
        // Alexandria, so the hand-picked city must not be replaced.
        home.pause();
        Views.click(Robolectric.buildActivity(CityActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get(), "الأقصر");
        home.resume();
        assertEquals("الأقصر", Store.loc(app).label);
        // The place line ends with a ‹ mark after the label.
        assertTrue(Views.text(main).contains("📍 الأقصر  ‹"));
    }

    @Test public void hoursAreCountedFromLocalMidnightOfTheZone() {
        // 00:30 UTC on 1 June 2026 is 03:30 in Cairo (summer time) and 20:30 the evening before in New York.
        long ms = java.time.Instant.parse("2026-06-01T00:30:00Z").toEpochMilli();
        // hours returns fractional hours since the zone's local midnight: 03:30 gives 3.5.
        assertEquals(3.5, MainActivity.hours(ms, TimeZone.getTimeZone("Africa/Cairo")), 1e-9);
        assertEquals(20.5, MainActivity.hours(ms, TimeZone.getTimeZone("America/New_York")), 1e-9);
    }

    @Test public void hijriDateIsUmmAlQuraInArabic() {
        // Noon in Riyadh keeps the day from shifting at a zone boundary; digits and month names
        // come out in Arabic.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
        c.set(2025, Calendar.MARCH, 1, 12, 0);
        assertEquals("١ رمضان ١٤٤٦ هـ", MainActivity.hijri(c));
        c.set(2024, Calendar.JUNE, 16, 12, 0);
        assertEquals("١٠ ذو الحجة ١٤٤٥ هـ", MainActivity.hijri(c));
    }

    @Test public void builtQuranTextHasEverySurahAndAyah() {
        List<Store.Surah> surahs = Store.surahs(RuntimeEnvironment.getApplication());
        // 114 surahs whose ayah counts sum to 6236.
        assertEquals(114, surahs.size());
        int ayat = 0;
        for (Store.Surah s : surahs) ayat += s.count;
        assertEquals(6236, ayat);
        // The expected ayah is written as escapes so every code point, marks included, must match;
        // surahs.get(111) is surah 112 and ayah index 0 is its first.
        assertEquals("\u0642\u064f\u0644\u06e1 \u0647\u064f\u0648\u064e \u0671\u0644\u0644\u0651\u064e\u0647\u064f \u0623\u064e\u062d\u064e\u062f\u064c",
                Store.ayah(surahs.get(111), 0));
        assertEquals("Medinan", surahs.get(1).type);
        // The last surah ends at global index 6235, which is 6236 − 1, so global ayah indexes
        // start at 0 and run without gaps to the end.
        assertEquals(6235, surahs.get(113).start + surahs.get(113).count - 1);
    }
}
