/*
 * Drives the settings screen under Robolectric as a user would, finding rows by their Arabic
 * titles through the Views helper, then checks both the stored setting and what it changes further
 * on: computed prayer times, the armed prayer alarm, started services and activities, and wiped
 * data. The helpers open the activity, pick an item in a row's choice dialog, press a row's − and
 * + buttons, and type a time-zone ID. Each of these helpers drains the main looper, so work the
 * screen posts has run before the next assertion. Every test ends with Host.reset().
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference store the app writes; the wipe test uses it to check that a saved key is
     * gone.
     */
    private final SharedPreferences prefs = Store.prefs(app);

    @After public void tearDown() throws Exception { Host.reset(); }

    /**
     * setup() takes the activity through create, start and resume, so its views are shown; Views
     * matches only shown views.
     */
    private SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /**
     * Dialog clicks post their effects to the main looper; without draining it, assertions would
     * read the old setting.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Picks an entry of the choice dialog that the row opens. */
    private static void choose(Activity a, String row, int item) {
        // Opens the row's dialog, then picks an entry by its zero-based index in the list.
        Views.click(a, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Recomputes the day's times from the current saved location and zone on every call, so each
     * result reflects the setting just changed. The assertions read index 0 as Fajr, 3 as Asr, 4
     * as Maghrib and 5 as Isha.
     */
    private long[] today() {
        Store.Loc loc = Store.loc(app);
        return Schedule.day(app, Calendar.getInstance(), Schedule.zone(app, loc), loc, 0);
    }

    /** Presses a button of the row with that title some times. */
    private static void press(Activity a, String row, String button, int times) {
        // Climbs two parents from the title to reach the row that holds the buttons, so this
        // depends on that layout depth. Buttons are matched by exact text, and the minus is the
        // typographic '−', not '-'.
        for (View v : Views.all((View) Views.find(a, row).getParent().getParent(), new java.util.ArrayList<>()))
            if (v instanceof Button && ((Button) v).getText().toString().equals(button))
                for (int i = 0; i < times; i++) v.performClick();
    }

    private void typeZone(Activity a, String zone) {
        Views.click(a, "المنطقة الزمنية");
        // The zone dialog's content view is the text field itself; Views.confirm() then presses
        // its positive button.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(zone);
        Views.confirm();
    }

    @Test public void calculationRowsMoveTheTimesAndTheArmedAlarm() {
        SettingsActivity a = open();
        choose(a, "طريقة الحساب", 2);
        assertEquals(2, Settings.method(app));
        long[] t = today();
        // Umm al-Qura puts Isha 90 minutes after Maghrib.
        assertEquals(90 * 60000L, t[5] - t[4], 60000);
        // Picking the second Asr option must move Asr later than under the default.
        choose(a, "وقت العصر", 1);
        assertTrue(today()[3] > t[3]);

        long fajr = today()[0];
        // 31 presses but only +30 stored: the Fajr offset stops at 30 and the extra press does
        // nothing.
        press(a, "تعديل الفجر بالدقائق", "+", 31);
        assertEquals(30, Settings.offsets(app)[0]);
        assertEquals(fajr + 30 * 60000L, today()[0], 60000);
        // The row shows the signed offset between its two buttons, each on its own line of
        // Views.text.
        assertTrue(Views.text(a).contains("تعديل الفجر بالدقائق\n−\n+30\n+"));
        // From +30, 60 presses reach −30 and the 61st is ignored, which shows −30 is the lower
        // limit.
        press(a, "تعديل الفجر بالدقائق", "−", 61);
        assertEquals(-30, Settings.offsets(app)[0]);
        // The armed alarm's trigger must match a fresh PrayerAlarm.next, so the offset change
        // re-armed it.
        assertEquals(PrayerAlarm.next(app, System.currentTimeMillis()).time, AlarmTest.prayerAlarm().triggerAtTime);

        // An unknown zone ID is refused with a toast, and the override stays empty.
        typeZone(a, "Mars/Base");
        assertEquals("معرّف غير صحيح", ShadowToast.getTextOfLatestToast());
        assertEquals("", Settings.tzOverride(app));
        typeZone(a, "Asia/Dubai");
        assertEquals("Asia/Dubai", Schedule.zone(app, Store.loc(app)).getID());
        assertTrue(Views.text(a).contains("المنطقة الزمنية\nAsia/Dubai"));
        // Empty text clears the override, so the zone falls back to the saved location's own tz.
        typeZone(a, "");
        assertEquals(Store.loc(app).tz, Schedule.zone(app, Store.loc(app)).getID());
        assertTrue(Views.text(a).contains("المنطقة الزمنية\nتلقائي (حسب الموقع)"));
    }

    @Test public void alarmSoundQuietAndReliabilityRowsDoWhatTheySay() throws Exception {
        SettingsActivity a = open();
        Views.click(a, "اختبار الأذان الآن");
        // The test-adhan row starts AdhanService directly rather than arming an alarm.
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Turning alerts off cancels the pending prayer alarm; turning them back on re-arms it.
        Views.flip(a, "تفعيل تنبيهات الصلاة");
        assertFalse(Settings.alarmsOn(app));
        assertNull(AlarmTest.prayerAlarm());
        Views.flip(a, "تفعيل تنبيهات الصلاة");
        assertNotNull(AlarmTest.prayerAlarm());
        // The sunrise alert is off until flipped; prayer index 1 is sunrise.
        Views.flip(a, "تنبيه الشروق");
        assertTrue(Settings.prayerOn(app, 1));
        // Entry 2 of the reminder list stores 10 minutes.
        choose(a, "تذكير قبل الصلاة", 2);
        assertEquals(10, Settings.preMin(app));
        Views.flip(a, "تذكير الجمعة");
        assertTrue(Settings.jumuah(app));
        Views.flip(a, "الاهتزاز");
        assertFalse(Settings.vibrate(app));
        Views.flip(a, "تحديث الموقع تلقائيًا");
        assertFalse(Settings.autoLoc(app));

        // Entry 1 stores "default"; entry 2 launches the system ringtone picker for a result
        // instead of storing anything.
        choose(a, "الصوت", 1);
        assertEquals("default", Settings.sound(app));
        choose(a, "الصوت", 2);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The URI the picker returns is stored as its string, and the row then names it as a tone
        // from the device.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Settings.sound(app));
        assertTrue(Views.text(a).contains("الصوت\nنغمة من جهازك"));

        Views.flip(a, "ساعات الهدوء");
        assertTrue(Settings.quietOn(app));
        Views.click(a, "تعديل ساعات الهدوء");
        ((TimePickerDialog) ShadowAlertDialog.getLatestDialog()).updateTime(22, 0);
        Views.confirm();
        ((TimePickerDialog) ShadowAlertDialog.getLatestDialog()).updateTime(5, 30);
        Views.confirm();
        assertEquals(1320, Settings.quietStart(app));
        assertEquals(330, Settings.quietEnd(app));
        assertTrue(Views.text(a).contains("من ٢٢:٠٠ إلى ٠٥:٣٠"));

        // The battery row opens the system battery-optimisation settings page.
        Views.click(a, "تحسين البطارية");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // The notifications row asks for POST_NOTIFICATIONS at runtime.
        Views.click(a, "إذن الإشعارات");
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.POST_NOTIFICATIONS"));
        // Each row opens its own screen; short class names keep the leading dot for classes in the
        // app's package.
        for (String[] row : new String[][]{{"تشخيص التنبيهات", ".DiagnosticsActivity"}, {"سجل التنبيهات", ".AlarmLogActivity"},
                {"اختيار مدينة أو إحداثيات يدويًا", ".CityActivity"}, {"الخصوصية والمصادر", ".PrivacyActivity"}}) {
            Views.click(a, row[0]);
            assertEquals(row[1], shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
        }
    }

    @Test public void wipeClearsTheDatabasePreferencesAndDownloadedAudio() throws Exception {
        // Seeds one row in each table, a saved location and a 2000-byte downloaded audio file, so
        // every check below starts from real data.
        Db db = Db.get(app);
        db.toggleBookmark(2, 255);
        db.logTasbih("سبحان الله", 33);
        db.setSalah(Db.today(), 0, 1);
        db.setGratitude(Db.today(), "الصحة");
        db.log("صلاة", "الفجر", "أُرسل");
        Store.saveLoc(app, 21.4225, 39.8262, "مكة المكرمة", "Asia/Riyadh");
        File audio = AudioStore.file(app, Reciters.ALL[2].edition, 1);
        audio.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(audio)) { out.write(new byte[2000]); }

        SettingsActivity a = open();
        // Wiping asks for confirmation first; only the positive button deletes.
        Views.click(a, "حذف كل بياناتي");
        Views.confirm();
        assertEquals("تم الحذف", ShadowToast.getTextOfLatestToast());
        assertTrue(db.bookmarks().isEmpty());
        assertTrue(db.tasbihDays(7).isEmpty());
        assertEquals(0, db.salahDay(Db.today())[0]);
        assertNull(db.gratitude(Db.today()));
        assertTrue(db.recentLog(10).isEmpty());
        // The location saved above must be gone from preferences too.
        assertFalse(prefs.contains("label"));
        assertFalse(audio.exists());
        // The wipe also cancels the armed prayer alarm.
        assertNull(AlarmTest.prayerAlarm());
    }
}
