/*
 * Builds a three-day list of prayer events (each enabled prayer's time, an optional pre-reminder
 * and a Friday reminder) and arms one AlarmManager alarm for the first event strictly after now.
 * When that alarm fires, AlarmReceiver posts the notification or starts the adhan service, sends
 * any other event due at the same instant, and then calls schedule() to arm the next one, so the
 * alarms form a chain. BootReceiver restarts that chain. The scheduled event and the alarm method
 * are saved to Store prefs. Notification channels are keyed by the sound settings because a
 * channel's sound is fixed once it is created.
 */
package com.velvotra.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class PrayerAlarm {
    /**
     * One moment that needs an alert: the epoch time in milliseconds, a kind code (MAIN, PRE or
     * JUMUAH) and an index into the six daily prayer slots.
     */
    public static class Event {
        public final long time; public final int kind; public final int prayer;
        Event(long t, int k, int p) { time = t; kind = k; prayer = p; }
    }

    /**
     * Kind codes also go into the notification id 1000 + kind*10 + prayer, so a PRE for prayer 3
     * is 1013 and each kind and prayer pair gets its own notification.
     */
    public static final int MAIN = 0, PRE = 1, JUMUAH = 2;

    /** All events over three days starting at the given date, sorted by time. */
    public static List<Event> events(Context ctx, Calendar now, TimeZone tz, Store.Loc loc) {
        List<Event> list = new ArrayList<>();
        // Minutes before the prayer time for the pre-reminder; 0 turns off every PRE event.
        int pre = Settings.preMin(ctx);
        for (int dayIdx = 0; dayIdx < 3; dayIdx++) {
            // Six slot times in ms for the day dayIdx days after now; a zero entry has no usable
            // time and is skipped.
            long[] t = Schedule.day(ctx, now, tz, loc, dayIdx);
            // dayCal is used only for the weekday test and is now moved forward by dayIdx calendar
            // days in tz.
            Calendar dayCal = Calendar.getInstance(tz);
            dayCal.setTimeInMillis(now.getTimeInMillis());
            dayCal.add(Calendar.DATE, dayIdx);
            for (int p = 0; p < 6; p++) {
                if (t[p] == 0 || !Settings.prayerOn(ctx, p)) continue;
                list.add(new Event(t[p], MAIN, p));
                // no pre-reminder for sunrise (index 1)
                if (pre > 0 && p != 1)
                    list.add(new Event(t[p] - pre * 60000L, PRE, p));
            }
            // Friday reminder one hour before dhuhr (index 2)
            if (Settings.jumuah(ctx) && dayCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                    && t[2] != 0)
                list.add(new Event(t[2] - 60 * 60000L, JUMUAH, 2));
        }
        // Sorted by time only. Collections.sort is stable, so events at the same time keep their
        // insertion order, and next() picks the first of them.
        Collections.sort(list, new Comparator<Event>() {
            public int compare(Event a, Event b) { return Long.compare(a.time, b.time); }
        });
        return list;
    }

    /** Strictly-future next event. */
    public static Event next(Context ctx, long nowMs) {
        Store.Loc loc = Store.loc(ctx);
        TimeZone tz = Schedule.zone(ctx, loc);
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(nowMs);
        // The strict > means an event due at exactly nowMs is not armed again. The result is null
        // when nothing is left within the three days, for example when all prayers are off.
        for (Event e : events(ctx, now, tz, loc)) if (e.time > nowMs) return e;
        return null;
    }

    public static boolean canExact(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Before API 31, exact alarms need no special permission.
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
    }

    private static PendingIntent pi(Context ctx, Intent i) {
        // The fixed request code 101 and the fixed receiver class make every call resolve to the
        // same PendingIntent, because extras are ignored in that match. FLAG_UPDATE_CURRENT swaps
        // in the new extras, so at most one alarm is pending and cancel() can match it with an
        // intent that has no extras.
        return PendingIntent.getBroadcast(ctx, 101, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi(ctx, new Intent(ctx, AlarmReceiver.class)));
    }

    /** Prefers an alarm-clock alarm; falls back to an exact, then an inexact,
     *  while-idle alarm. The method used is stored in "sched_method". */
    @SuppressWarnings("deprecation")
    static void arm(Context ctx, long at, Intent i) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pi(ctx, i);
        String how;
        try {
            // Opens MainActivity when the user taps the system's alarm-clock indicator.
            PendingIntent show = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
            how = "alarmclock";
        } catch (RuntimeException e) {
            try {
                if (canExact(ctx)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    how = "exact";
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    how = "inexact";
                }
            } catch (RuntimeException e2) {
                // This is the last resort when the exact call throws as well; an inexact
                // while-idle alarm needs no exact-alarm permission.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                how = "inexact";
            }
        }
        // Stores which of the three paths was taken so it can be read back later.
        Store.prefs(ctx).edit().putString("sched_method", how).apply();
    }

    public static void armTest(Context ctx, int seconds) {
        // 1000L keeps the multiplication in long arithmetic.
        long at = System.currentTimeMillis() + seconds * 1000L;
        // The test alarm looks like a dhuhr MAIN event. The "test" extra makes the receiver ignore
        // the on/off settings.
        arm(ctx, at, new Intent(ctx, AlarmReceiver.class)
                .putExtra("kind", MAIN).putExtra("prayer", 2)
                .putExtra("time", at).putExtra("test", true));
        Db.get(ctx).log("اختبار", "-", "جُدول اختبار بعد " + seconds + " ثانية");
    }

    public static Event schedule(Context ctx) {
        // With alarms turned off, the pending alarm and the next-prayer notification are both
        // removed.
        if (!Settings.alarmsOn(ctx)) {
            cancel(ctx);
            NextPrayerNotification.hide(ctx);
            return null;
        }
        Event e = next(ctx, System.currentTimeMillis());
        // When no event is left, only the pending alarm is cancelled.
        if (e == null) { cancel(ctx); return null; }
        Intent i = new Intent(ctx, AlarmReceiver.class)
                .putExtra("kind", e.kind).putExtra("prayer", e.prayer).putExtra("time", e.time);
        arm(ctx, e.time, i);
        // These values describe the event that was just armed and are written only after arm()
        // succeeds.
        Store.prefs(ctx).edit().putLong("sched_time", e.time).putInt("sched_kind", e.kind)
                .putInt("sched_prayer", e.prayer)
                .putLong("sched_at", System.currentTimeMillis()).apply();
        NextPrayerNotification.show(ctx);
        return e;
    }

    public static String soundLabel(Context ctx) {
        String s = Settings.sound(ctx);
        if (s.equals("default")) return "نغمة الإشعارات الافتراضية";
        if (s.equals("adhan")) return "أذان (تسجيل CC0 من ويكيميديا كومنز)";
        if (s.equals("none")) return "بدون صوت";
        return "نغمة مختارة من الجهاز";
    }

    /**
     * "adhan" maps to the default notification tone here. The bundled recording is played only
     * through the adhan channel or the service. Any value other than the three keywords is parsed
     * as a URI string.
     */
    static Uri soundUri(Context ctx) {
        String s = Settings.sound(ctx);
        if (s.equals("none")) return null;
        if (s.equals("adhan")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (s.equals("default")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse(s);
    }

    /** A channel's sound can't change once created, so the id encodes the sound settings. */
    static String channelId(Context ctx, boolean quietPeriod) {
        return channelId(ctx, quietPeriod, false);
    }
    /**
     * The id changes whenever the sound or vibrate setting changes, so new settings create a new
     * channel. For example, sound "default" with vibrate true gives "prayer2_" plus the absolute
     * hash of "defaulttrue".
     */
    static String channelId(Context ctx, boolean quietPeriod, boolean adhan) {
        if (quietPeriod) return "prayer_silent";
        if (adhan) return "prayer2_adhan_" + Settings.vibrate(ctx);
        return "prayer2_" + Math.abs((Settings.sound(ctx) + Settings.vibrate(ctx)).hashCode());
    }

    public static void ensureChannel(Context ctx, boolean quietPeriod) {
        ensureChannel(ctx, quietPeriod, false);
    }
    public static void ensureChannel(Context ctx, boolean quietPeriod, boolean adhan) {
        // Channels exist only from API 26. Below that, notifyNow sets the sound and vibration on
        // the builder.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        String id = channelId(ctx, quietPeriod, adhan);
        // An existing channel is left as it is, because its sound could not be changed anyway.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel c;
        if (quietPeriod) {
            c = new NotificationChannel(id, "تنبيهات الصلاة (هادئة)",
                    NotificationManager.IMPORTANCE_LOW);
            c.setSound(null, null);
            c.enableVibration(false);
        } else {
            c = new NotificationChannel(id,
                    adhan ? "أذان الصلاة" : "تنبيهات الصلاة",
                    NotificationManager.IMPORTANCE_HIGH);
            // The adhan channel plays the bundled raw resource with alarm usage. Other channels
            // use the sound the user chose, with notification usage.
            Uri u = adhan ? Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.adhan_cc0)
                    : soundUri(ctx);
            if (u != null)
                c.setSound(u, new AudioAttributes.Builder()
                        .setUsage(adhan ? AudioAttributes.USAGE_ALARM
                                : AudioAttributes.USAGE_NOTIFICATION)
                        .build());
            else c.setSound(null, null);
            c.enableVibration(Settings.vibrate(ctx));
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            c.setBypassDnd(false);
        }
        c.setDescription("مواقيت الصلاة في موقعك");
        nm.createNotificationChannel(c);
    }

    public static String message(Event e) {
        return message(e.kind, e.prayer, 0);
    }
    /**
     * preMin is used only in the PRE text. Sunrise (slot 1) gets its own wording instead of a call
     * to prayer.
     */
    static String message(int kind, int prayer, int preMin) {
        String name = PrayerCalc.NAMES[prayer];
        if (kind == PRE) return "بقي " + Ui.ar(String.valueOf(preMin)) + " دقيقة على صلاة " + name;
        if (kind == JUMUAH) return "تذكير بصلاة الجمعة: بقيت ساعة تقريبًا على الظهر";
        if (prayer == 1) return "طلعت الشمس";
        return "حان الآن موعد صلاة " + name;
    }

    public static void notifyNow(Context ctx, int kind, int prayer, boolean force) {
        notifyNow(ctx, kind, prayer, force, true);
    }

    /** @param tryAdhan whether to try starting the adhan service before posting a notification */
    public static void notifyNow(Context ctx, int kind, int prayer, boolean force,
                                 boolean tryAdhan) {
        Calendar now = Calendar.getInstance();
        // Quiet hours are tested in device-local minutes since midnight, so 22:15 becomes 1335.
        // force skips the test.
        boolean quiet = !force && Settings.quietOn(ctx)
                && Settings.inQuiet(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
                Settings.quietStart(ctx), Settings.quietEnd(ctx));
        // For a main non-sunrise prayer outside quiet hours with the adhan sound selected, the
        // adhan service handles it and no notification is posted here. If the service fails to
        // start, the code falls through to a notification that uses the adhan channel.
        if (tryAdhan && kind == MAIN && prayer != 1 && !quiet
                && Settings.sound(ctx).equals("adhan")) {
            try {
                Intent svc = new Intent(ctx, AdhanService.class)
                        .putExtra("prayer", prayer);
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
                else ctx.startService(svc);
                Db.get(ctx).log("صلاة", PrayerCalc.NAMES[prayer], "تشغيل الأذان (خدمة)");
                return;
            } catch (RuntimeException e) {
                Db.get(ctx).log("فشل", PrayerCalc.NAMES[prayer],
                        "تعذّر تشغيل خدمة الأذان: " + e.getClass().getSimpleName()
                                + " - سيُرسل إشعار بصوت الأذان بدلًا منها");
            }
        }
        // This is the same condition as the service path. It is reached when the service fails to
        // start or when tryAdhan is false.
        boolean fullscreenAdhan = kind == MAIN && prayer != 1 && !quiet
                && Settings.sound(ctx).equals("adhan");
        ensureChannel(ctx, quiet, fullscreenAdhan);
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        String chan = channelId(ctx, quiet, fullscreenAdhan);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, chan) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF087F5B)
                .setContentTitle("رفيقي المسلم")
                .setContentText(message(kind, prayer, Settings.preMin(ctx)))
                .setContentIntent(open).setAutoCancel(true);
        // Launches AdhanActivity in a fresh task. Request code 3 keeps this PendingIntent apart
        // from the content intent, which uses code 0.
        if (fullscreenAdhan) b.setFullScreenIntent(PendingIntent.getActivity(ctx, 3,
                new Intent(ctx, AdhanActivity.class).putExtra("prayer", prayer)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true)
                .setCategory(Notification.CATEGORY_ALARM);
        // Before API 26 there is no channel, so sound and vibration are set directly on the
        // builder, and only outside quiet hours.
        if (Build.VERSION.SDK_INT < 26) {
            if (!quiet && soundUri(ctx) != null) b.setSound(soundUri(ctx));
            if (!quiet && Settings.vibrate(ctx)) b.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(1000 + kind * 10 + prayer, b.build());
            Db.get(ctx).log(kind == PRE ? "تذكير" : kind == JUMUAH ? "الجمعة" : "صلاة",
                    PrayerCalc.NAMES[prayer],
                    quiet ? "أُرسل بصمت (ساعات الهدوء)" : "أُرسل");
        } catch (SecurityException se) {
            Db.get(ctx).log("خطأ", PrayerCalc.NAMES[prayer], "إذن الإشعارات غير ممنوح");
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent in) {
            // Missing extras default to a MAIN event for dhuhr.
            int kind = in.getIntExtra("kind", MAIN);
            int prayer = in.getIntExtra("prayer", 2);
            // wanted = 0 means the intent had no time extra; the code then logs no delay and
            // treats the lateness as zero.
            long wanted = in.getLongExtra("time", 0);
            Db.get(ctx).log("وصل المنبّه", PrayerCalc.NAMES[prayer],
                    wanted == 0 ? "" : "تأخير " + (System.currentTimeMillis() - wanted) / 1000
                            + " ثانية عن الموعد");
            // The Friday reminder has its own switch, so it is sent even with the noon prayer off.
            if (in.getBooleanExtra("test", false) || (Settings.alarmsOn(ctx)
                    && (kind == JUMUAH || Settings.prayerOn(ctx, prayer)))) {
                // Integer division floors the value, so an alarm 15 min 59 s late gives 15 and is
                // still sent.
                long lateMin = wanted == 0 ? 0
                        : (System.currentTimeMillis() - wanted) / 60000;
                // Alarms more than 15 minutes late are logged and dropped instead of sounded.
                if (lateMin > 15)
                    Db.get(ctx).log("متأخر", PrayerCalc.NAMES[prayer],
                            "تأخّر التنبيه " + lateMin + " دقيقة، لم يُرسل");
                else {
                    notifyNow(ctx, kind, prayer, false);
                    // One alarm carries one event and next() moves past its time, so another event
                    // due at the same time (a 60-minute pre-reminder and the Friday reminder) is
                    // sent with it.
                    Store.Loc loc = Store.loc(ctx);
                    TimeZone tz = Schedule.zone(ctx, loc);
                    Calendar day = Calendar.getInstance(tz);
                    // Rebuilding the events from the day of wanted gives the same times that were
                    // scheduled, so an exact ms match finds the other events due with this one.
                    day.setTimeInMillis(wanted);
                    for (Event o : events(ctx, day, tz, loc))
                        if (o.time == wanted && (o.kind != kind || o.prayer != prayer))
                            notifyNow(ctx, o.kind, o.prayer, false);
                }
            }
            // Runs on every path, including dropped or disabled alarms; schedule() itself cancels
            // everything when alarms are off.
            schedule(ctx); // chain the next alarm
        }
    }

    /**
     * The system clears alarms on reboot, so this receiver re-arms the chain. The log keeps only
     * the last dotted part of the action, so "android.intent.action.BOOT_COMPLETED" is logged as
     * "BOOT_COMPLETED".
     */
    public static class BootReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent in) {
            String action = in.getAction();
            if (action == null) return;
            Db.get(ctx).log("إعادة جدولة", "-",
                    action.substring(action.lastIndexOf('.') + 1));
            schedule(ctx);
        }
    }
}
