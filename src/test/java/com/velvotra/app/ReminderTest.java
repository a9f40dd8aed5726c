/*
 * Checks that reminder screens arm alarms at the expected times and that firing them posts
 * notifications opening the right screen. nextMinute and nextPrayer compute each expected trigger
 * on their own, from Calendar and from Schedule, for comparison with the armed alarm. fire runs an
 * alarm's PendingIntent through AlarmTest and reads back the notification by id.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After public void tearDown() throws Exception { Host.reset(); }

    /** The next time of day at that minute, on the device's clock. */
    private static long nextMinute(int minute) {
        // Builds today at that minute; 390 gives 06:30 and 1290 gives 21:30.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minute / 60);
        c.set(Calendar.MINUTE, minute % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time not strictly after now moves to tomorrow.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    /** Today's time of prayer i at the saved location, or tomorrow's once it has passed, less a lead. */
    private long nextPrayer(int i, long lead) {
        Store.Loc loc = Store.loc(app);
        TimeZone tz = Schedule.zone(app, loc);
        // Offset 0 asks Schedule for today and 1 for tomorrow; the lead is subtracted before
        // comparing with now, so a reminder whose own time has passed moves to tomorrow.
        long t = Schedule.day(app, Calendar.getInstance(), tz, loc, 0)[i] - lead;
        return t > System.currentTimeMillis() ? t : Schedule.day(app, Calendar.getInstance(), tz, loc, 1)[i] - lead;
    }

    private static void pickTime(int hour, int minute) {
        // The latest dialog is the time picker opened by the preceding click; Views.confirm
        // accepts the new time.
        TimePickerDialog d = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        d.updateTime(hour, minute);
        Views.confirm();
    }

    /** Fires the armed alarm and returns the notification it posts, checking where its tap leads. */
    private Notification fire(ScheduledAlarm a, int id, Class<? extends Activity> opens) throws Exception {
        AlarmTest.fire(a.operation);
        Notification n = shadowOf(nm).getNotification(id);
        // The notification's content intent must open the given activity.
        assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    @Test public void adhkarRemindersArmTheirTimesAndTheTestOpensTheCategory() throws Exception {
        AdhkarReminderActivity a = Robolectric.buildActivity(AdhkarReminderActivity.class).setup().get();
        Views.flip(a, "تذكير أذكار الصباح");
        // The morning reminder's default is 390 minutes, 06:30, which is what the label clicked
        // next shows through PrayerCalc.fmt(6.5).
        assertEquals(nextMinute(390), AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.MORNING).triggerAtTime);
        Views.click(a, "الوقت: " + PrayerCalc.fmt(6.5));
        // Picking 07:15 re-arms the morning alarm at minute 435.
        pickTime(7, 15);
        assertEquals(nextMinute(435), AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.MORNING).triggerAtTime);
        // Turning on the morning reminder leaves the evening one unarmed.
        assertNull(AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.EVENING));
        Views.flip(a, "تذكير أذكار الصباح");
        // Flipping the switch off again cancels the morning alarm.
        assertNull(AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.MORNING));

        Views.click(a, "إرسال تذكير تجريبي الآن");
        // The test button posts notification 4201 at once, without an alarm.
        Notification n = shadowOf(nm).getNotification(4201);
        assertEquals("أذكار الصباح", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AdhkarActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping it opens the adhkar screen with the morning category.
        assertEquals("morning", opened.getStringExtra("cat"));

        Views.flip(a, "تذكير أذكار المساء");
        fire(AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.EVENING), 4202, AdhkarActivity.class);
        // After firing, the evening alarm is still present, armed again.
        assertNotNull(AlarmTest.alarm(AdhkarReminderReceiver.class, AdhkarReminder.EVENING));
    }

    @Test public void suhoorAndIftarRemindersFollowTheLocationsFajrAndMaghrib() throws Exception {
        Store.saveLoc(app, 21.4225, 39.8262, "مكة المكرمة", "Asia/Riyadh");
        FastingActivity f = Robolectric.buildActivity(FastingActivity.class).setup().get();
        Views.flip(f, "تنبيه السحور قبل الفجر بنصف ساعة");
        Views.flip(f, "تنبيه الإفطار عند المغرب");
        ScheduledAlarm suhoor = AlarmTest.alarm(DailyReminderReceiver.class, DailyReminder.SUHOOR);
        ScheduledAlarm iftar = AlarmTest.alarm(DailyReminderReceiver.class, DailyReminder.IFTAR);
        // Suhoor is Fajr, index 0, less 30 minutes; iftar is index 4 with no lead.
        assertEquals(nextPrayer(0, 30 * 60000L), suhoor.triggerAtTime);
        assertEquals(nextPrayer(4, 0), iftar.triggerAtTime);
        assertEquals("السحور", fire(suhoor, 4302, FastingActivity.class).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الإفطار", fire(iftar, 4303, FastingActivity.class).extras.getString(Notification.EXTRA_TITLE));
        // The iftar alarm stays armed after it fires.
        assertNotNull(AlarmTest.alarm(DailyReminderReceiver.class, DailyReminder.IFTAR));
    }

    @Test public void theCharityReminderArmsItsMinuteAndOpensTheLog() throws Exception {
        CharityActivity c = Robolectric.buildActivity(CharityActivity.class).setup().get();
        // Turning the charity reminder on arms it at the default 20:00, minute 1200.
        Views.flip(c, "الوقت:");
        assertEquals(nextMinute(20 * 60), AlarmTest.alarm(DailyReminderReceiver.class, DailyReminder.SADAQAH).triggerAtTime);
        Views.click(c, "الوقت:");
        pickTime(21, 30);
        ScheduledAlarm a = AlarmTest.alarm(DailyReminderReceiver.class, DailyReminder.SADAQAH);
        assertEquals(nextMinute(21 * 60 + 30), a.triggerAtTime);
        assertEquals("صدقة اليوم", fire(a, 4301, CharityActivity.class).extras.getString(Notification.EXTRA_TITLE));
    }

    private static String time(String home, String prayer) {
        // Takes the line that follows the prayer's name on the home screen, its shown time.
        Matcher m = Pattern.compile("\n" + prayer + "\n([^\n]+)\n").matcher(home);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test public void fastingShowsTodaysFajrAndMaghribAsTheHomeDoes() {
        Store.saveLoc(app, 21.4225, 39.8262, "مكة المكرمة", "Asia/Riyadh");
        String home = Views.text(Robolectric.buildActivity(MainActivity.class).setup().get());
        FastingActivity f = Robolectric.buildActivity(FastingActivity.class).setup().get();
        // For the same saved location, the fasting screen shows the same Fajr and Maghrib strings
        // as the home screen.
        assertTrue(Views.text(f).contains("الفجر " + time(home, "الفجر") + "   •   المغرب " + time(home, "المغرب")));
    }
}
