/*
 * Exercises the prayer alarm flow under Robolectric. PrayerAlarm.schedule arms an AlarmManager
 * alarm and posts the next-prayer notification, and the receiver handles alarms that fire and
 * broadcasts sent by hand. AdhanService plays in the foreground, and boot, the adhan screen and
 * the diagnostics and log screens re-arm or report. Host runs the service starts the app requests,
 * and its reset in tearDown clears static state between tests. Checks read the alarm and
 * notification shadows, the sched_* preferences and the database log.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The context, its preferences as Store exposes them and its notification manager serve every
     * check; host holds the services started during one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final SharedPreferences prefs = Store.prefs(app);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Gives every MediaPlayer source a 60 000 ms duration and no preparation delay, so
     * AdhanService can prepare and play.
     */
    @Before public void adhanDecodes() {
        // The host's part: the bundled adhan decodes as a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(src -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Clears the database singleton, the download and player statics and the CDN property so the
     * next test starts fresh.
     */
    @After public void tearDown() throws Exception { Host.reset(); }

    /** The armed alarm whose PendingIntent goes to the receiver, with the extra kind if given. */
    static ScheduledAlarm alarm(Class<?> receiver, String kind) {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Takes the first scheduled alarm whose saved intent targets the receiver class, with a
        // matching kind extra when kind is non-null; null means nothing is armed.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(receiver.getName())
                    && (kind == null || kind.equals(i.getStringExtra("kind")))) return a;
        }
        return null;
    }

    static ScheduledAlarm prayerAlarm() { return alarm(PrayerAlarm.AlarmReceiver.class, null); }

    /**
     * Sends the intent and idles the main looper so a broadcast it triggers runs; a service start
     * still waits for host.deliver().
     */
    static void fire(PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String log() {
        StringBuilder b = new StringBuilder();
        // Joins columns 1 to 3 of the latest 50 log rows with spaces, one row a line, so a check
        // can look for a message with its prayer name.
        for (String[] r : Db.get(app).recentLog(50)) b.append(r[1]).append(' ').append(r[2]).append(' ').append(r[3]).append('\n');
        return b.toString();
    }

    static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    /** The shown text of a view in a notification layout. */
    private String field(android.widget.RemoteViews views, int id) {
        // Inflates the remote views into a throwaway parent to read what the user would see.
        View v = views.apply(app, new FrameLayout(app));
        TextView t = v.findViewById(id);
        // A countdown shows the time left, never a minus sign.
        if (t instanceof Chronometer) assertTrue(((Chronometer) t).isCountDown());
        return t.getText().toString();
    }

    private void assertRearmed() {
        ScheduledAlarm a = prayerAlarm();
        assertNotNull(a);
        // The re-armed alarm must match the stored sched_time and lie ahead of now, so each fired
        // or skipped alarm leads on to the next one.
        assertEquals(prefs.getLong("sched_time", 0), a.triggerAtTime);
        assertTrue(a.triggerAtTime > System.currentTimeMillis());
    }

    @Test public void scheduleArmsTheNextEventWithItsCountdownAndOffHidesBoth() {
        // Two clock readings bracket the schedule call, since the countdown starts from a moment
        // between them.
        long posted = System.currentTimeMillis();
        PrayerAlarm.Event e = PrayerAlarm.schedule(app);
        long after = System.currentTimeMillis();
        // The returned event is the one next() gives for now, and its time is both the alarm
        // trigger and the stored sched_time.
        assertEquals(PrayerAlarm.next(app, System.currentTimeMillis()).time, e.time);
        assertEquals(e.time, prayerAlarm().triggerAtTime);
        assertEquals(e.time, prefs.getLong("sched_time", 0));
        assertEquals("alarmclock", prefs.getString("sched_method", ""));
        Notification n = shadowOf(nm).getNotification(NextPrayerNotification.ID);
        String name = PrayerCalc.NAMES[e.prayer];
        assertEquals("الصلاة القادمة: " + name, field(n.contentView, R.id.np_title));
        assertEquals("الصلاة القادمة: " + name, field(n.bigContentView, R.id.np_big_title));
        // The big view's time line is the event time turned into hours after local midnight in the
        // saved location's zone, then formatted by PrayerCalc.fmt.
        assertEquals("موعد صلاة " + name + ": " + PrayerCalc.fmt(MainActivity.hours(e.time,
                Schedule.zone(app, Store.loc(app)))), field(n.bigContentView, R.id.np_big_at));
        // The countdown shows the time left from when the notification was posted.
        String left = field(n.contentView, R.id.np_chrono_small);
        // The whole seconds left may differ by one between the two readings, so either formatting
        // passes.
        assertTrue(left, left.equals(DateUtils.formatElapsedTime((e.time - posted) / 1000))
                || left.equals(DateUtils.formatElapsedTime((e.time - after) / 1000)));
        assertEquals(left, field(n.bigContentView, R.id.np_chrono_big));

        // With alarms_on false, schedule returns null, disarms the alarm and removes the
        // notification.
        prefs.edit().putBoolean("alarms_on", false).apply();
        assertNull(PrayerAlarm.schedule(app));
        assertNull(prayerAlarm());
        assertNull(shadowOf(nm).getNotification(NextPrayerNotification.ID));
    }

    @Test public void theFiredAlarmStartsTheAdhanInTheForegroundAndRearms() throws Exception {
        PrayerAlarm.schedule(app);
        ScheduledAlarm a = prayerAlarm();
        // Reads which prayer the armed alarm carries, so the adhan title and log lines can name
        // it.
        int prayer = shadowOf(a.operation).getSavedIntent().getIntExtra("prayer", -1);
        fire(a.operation);
        // Firing only delivers the broadcast; deliver then runs the AdhanService start that the
        // receiver asked for.
        host.deliver();
        AdhanService s = host.service(AdhanService.class);
        Notification fg = shadowOf(s).getLastForegroundNotification();
        assertEquals("حان الآن موعد صلاة " + PrayerCalc.NAMES[prayer], fg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف", fg.actions[0].title.toString());
        assertTrue(log(), log().contains("بدأ الأذان " + PrayerCalc.NAMES[prayer]));
        assertTrue(log().contains("وصل المنبّه " + PrayerCalc.NAMES[prayer]));
        assertRearmed();
        // The notification's stop action ends the adhan.
        fire(fg.actions[0].actionIntent);
        host.deliver();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    private void receive(int kind, int prayer, long time) {
        app.sendBroadcast(new Intent(app, PrayerAlarm.AlarmReceiver.class)
                .putExtra("kind", kind).putExtra("prayer", prayer).putExtra("time", time));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void otherSoundsQuietHoursAndLateAlarmsAreHandledAndRearmed() {
        long now = System.currentTimeMillis();
        // The default sound, a 10 minute pre-alarm and the Friday reminder each post a plain
        // notification instead of starting the adhan.
        prefs.edit().putString("sound", "default").putInt("pre_min", 10).putBoolean("jumuah", true).apply();
        receive(PrayerAlarm.MAIN, 4, now);
        // The ids checked here are 1000, 1010 and 1020 plus the prayer index: Maghrib 4 gives
        // 1004, Asr 3 gives 1013, Zuhr 2 gives 1022.
        assertEquals("حان الآن موعد صلاة المغرب", text(shadowOf(nm).getNotification(1004)));
        receive(PrayerAlarm.PRE, 3, now);
        assertEquals("بقي ١٠ دقيقة على صلاة العصر", text(shadowOf(nm).getNotification(1013)));
        receive(PrayerAlarm.JUMUAH, 2, now);
        assertEquals("تذكير بصلاة الجمعة: بقيت ساعة تقريبًا على الظهر", text(shadowOf(nm).getNotification(1022)));
        // The Friday reminder still comes with the noon prayer's alarm off.
        nm.cancelAll();
        prefs.edit().putBoolean("al_2", false).apply();
        receive(PrayerAlarm.JUMUAH, 2, now);
        assertNotNull(shadowOf(nm).getNotification(1022));
        // No service start is pending, since these kinds only post a notification.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertRearmed();

        // Quiet hours around this minute: the adhan gives way to a silent notification.
        Calendar c = Calendar.getInstance();
        // Minutes since local midnight, e.g. 14:30 gives 870.
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Quiet hours run from an hour before now, (minute + 1380) % 1440, to an hour after; near
        // midnight they wrap, e.g. 00:30 gives start 1410 and end 90.
        prefs.edit().putString("sound", "adhan").putBoolean("quiet_on", true)
                .putInt("quiet_start", (minute + 1380) % 1440).putInt("quiet_end", (minute + 60) % 1440).apply();
        receive(PrayerAlarm.MAIN, 5, now);
        Notification silent = shadowOf(nm).getNotification(1005);
        // In quiet hours the adhan sound is replaced by a notification on the silent channel and
        // no service start.
        assertEquals("prayer_silent", silent.getChannelId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(log().contains("صلاة العشاء أُرسل بصمت (ساعات الهدوء)"));

        // An alarm arriving 20 minutes after its prayer time posts nothing for Fajr and logs the
        // delay, yet the next alarm is still armed.
        receive(PrayerAlarm.MAIN, 0, now - 20 * 60000L);
        assertNull(shadowOf(nm).getNotification(1000));
        assertTrue(log(), log().contains("متأخر الفجر تأخّر التنبيه 20 دقيقة، لم يُرسل"));
        assertRearmed();
    }

    @Test public void bootRearmsThePrayerAlarmAndBothReminderSets() {
        // One evening adhkar reminder and one daily reminder are switched on, so boot has
        // something to re-arm in each set.
        prefs.edit().putBoolean("rem_evening_on", true).putBoolean("dr_sadaqah_on", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertRearmed();
        assertTrue(log().contains("إعادة جدولة - BOOT_COMPLETED"));
        assertNotNull(alarm(AdhkarReminderReceiver.class, AdhkarReminder.EVENING));
        assertNotNull(alarm(DailyReminderReceiver.class, DailyReminder.SADAQAH));
    }

    @Test public void adhanScreenShowsThePrayerAndItsStopEndsTheAdhan() {
        // The adhan service for Maghrib runs first, so the screen's stop button has a service to
        // stop.
        app.startForegroundService(new Intent(app, AdhanService.class).putExtra("prayer", 4));
        host.deliver();
        AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class, new Intent().putExtra("prayer", 4)).setup().get();
        String shown = Views.text(a);
        assertTrue(shown.contains("حان الآن موعد صلاة المغرب"));
        // The screen shows the Hijri date with the saved city label, here the default Cairo, and
        // the current time in the default zone.
        assertTrue(shown.contains(MainActivity.hijri(Calendar.getInstance()) + "  |  القاهرة"));
        assertTrue(shown.contains(PrayerCalc.fmt(MainActivity.hours(System.currentTimeMillis(), java.util.TimeZone.getDefault()))));
        Views.click(a, "إيقاف الأذان");
        host.deliver();
        assertTrue(shadowOf(host.service(AdhanService.class)).isStoppedBySelf());
        assertTrue(log().contains("إيقاف الأذان أوقفه المستخدم من شاشة الأذان"));
        assertTrue(a.isFinishing());

        // Turned off for a minute and back on, the screen still closes five minutes after it showed.
        org.robolectric.android.controller.ActivityController<AdhanActivity> c =
                Robolectric.buildActivity(AdhanActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        c.resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4));
        assertTrue(c.get().isFinishing());
    }

    @Test public void diagnosticsFixesAndItsTestAlarmPostsTheAdhanThenTheLogShowsIt() throws Exception {
        DiagnosticsActivity d = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertTrue(Views.text(d).contains("لا يوجد منبّه مجدول حاليًا. اضغط لجدولته الآن."));
        // Tapping the empty-schedule notice schedules at once, and the screen then names the
        // prayer in sched_prayer.
        Views.click(d, "لا يوجد منبّه مجدول");
        assertTrue(Views.text(d).contains("القادم: " + PrayerCalc.NAMES[prefs.getInt("sched_prayer", 0)]));
        Views.click(d, "اختبار حقيقي");
        ScheduledAlarm test = prayerAlarm();
        // The test alarm is due ten seconds ahead; the 2000 ms tolerance covers the time between
        // the click and this check.
        assertEquals(System.currentTimeMillis() + 10000, test.triggerAtTime, 2000);
        fire(test.operation);
        host.deliver();
        assertNotNull(shadowOf(host.service(AdhanService.class)).getLastForegroundNotification());
        // The test alarm runs as Zuhr, so the adhan log names it.
        assertTrue(log().contains("بدأ الأذان الظهر"));

        AlarmLogActivity l = Robolectric.buildActivity(AlarmLogActivity.class).setup().get();
        // The log screen lists the next alert, the alarm's arrival and the test scheduling, each
        // field separated by bars.
        String shown = Views.text(l);
        assertTrue(shown.contains("التنبيه القادم: حان الآن موعد صلاة"));
        assertTrue(shown.contains("|  وصل المنبّه الظهر  |"));
        assertTrue(shown.contains("|  اختبار -  |  جُدول اختبار بعد 10 ثانية"));
    }
}
