/*
 * Keeps an enabled flag and a minute of the day for each reminder kind, morning and evening, in
 * Store.prefs, and turns them into AlarmManager alarms. set writes both values and then calls
 * schedule. schedule cancels the alarm for each kind and re-arms only the enabled ones at their
 * next occurrence. AdhkarReminderReceiver calls schedule again after each alarm fires, which is
 * how a one-shot alarm repeats daily.
 */
package com.velvotra.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** تذكير الأذكار الصباحية/المسائية. */
public class AdhkarReminder {
    public static final String ACTION = "com.velvotra.app.ADHKAR_REMINDER";
    public static final String KIND = "kind", MORNING = "morning", EVENING = "evening";
    /**
     * Separate request codes keep the two PendingIntents distinct, so cancelling or replacing one
     * leaves the other alone.
     */
    static final int RC_MORNING = 9101, RC_EVENING = 9102;
    public static final String[] KINDS = {MORNING, EVENING};

    /**
     * Produces keys such as rem_morning_on and rem_evening_min.
     */
    private static String kOn(String k) { return "rem_" + k + "_on"; }
    private static String kMin(String k) { return "rem_" + k + "_min"; }
    // الصباح 6:30، المساء 6:00
    private static int defMin(String k) { return MORNING.equals(k) ? 6 * 60 + 30 : 18 * 60; }

    public static boolean on(Context c, String k) { return Store.prefs(c).getBoolean(kOn(k), false); }
    /**
     * When nothing is saved, this falls back to defMin: 390 for morning (6:30) and 1080 for
     * evening (18:00).
     */
    public static int minute(Context c, String k) { return Store.prefs(c).getInt(kMin(k), defMin(k)); }
    public static String title(String k) { return MORNING.equals(k) ? "أذكار الصباح" : "أذكار المساء"; }
    public static String timeText(Context c, String k) {
        // Converts the minute to fractional hours for PrayerCalc.fmt; for example, 390 becomes
        // 6.5.
        return PrayerCalc.fmt(minute(c, k) / 60.0);
    }

    /**
     * Both kinds are rescheduled, not only k.
     */
    public static void set(Context c, String k, boolean on, int min) {
        Store.prefs(c).edit().putBoolean(kOn(k), on).putInt(kMin(k), min).apply();
        schedule(c);
    }

    public static void schedule(Context c) {
        android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (String k : KINDS) {
            PendingIntent pi = pi(c, k);
            // Cancelling first removes the alarm of a kind that was just disabled and drops an old
            // time before the new one is set.
            am.cancel(pi);
            if (!on(c, k)) continue;
            long at = nextAt(minute(c, k));
            // إن لم يُسمح بالمنبّه الدقيق يُجدوَل تقريباً
            try {
                // On API 31 and above, exact alarms without the permission would throw, so an
                // inexact alarm is used. The catch falls back to a plain set in case the exact
                // call is still refused.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi);
                }
            } catch (SecurityException e) {
                am.set(android.app.AlarmManager.RTC_WAKEUP, at, pi);
            }
        }
    }

    public static void cancelAll(Context c) {
        android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (String k : KINDS) am.cancel(pi(c, k));
    }

    /**
     * Clamps the hour to 0–23 and the minute to 0–59, then picks that time today, or tomorrow if
     * it is now or already past. For example, 390 checked at 7:00 gives 6:30 the next day.
     */
    static long nextAt(int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Math.max(0, Math.min(23, minute / 60)));
        cal.set(Calendar.MINUTE, Math.max(0, Math.min(59, minute % 60)));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static PendingIntent pi(Context c, String k) {
        Intent in = new Intent(c, AdhkarReminderReceiver.class)
                .setAction(ACTION).putExtra(KIND, k);
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras instead
        // of creating a second one.
        return PendingIntent.getBroadcast(c, MORNING.equals(k) ? RC_MORNING : RC_EVENING, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
