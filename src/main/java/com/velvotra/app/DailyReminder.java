/*
 * Arms up to three daily alarms, one per kind, each with its own PendingIntent aimed at
 * DailyReminderReceiver. Each kind's on flag and minute live in Store preferences. set writes them
 * and then re-arms every kind. The sadaqah time comes from a minute of the day, and suhoor and
 * iftar times come from Schedule.day for the stored location. The same kind string picks the
 * title, body and target screen shown when the alarm fires.
 */
package com.velvotra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** Configurable daily reminder alarms: sadaqah (every day, local minute), suhoor (30 min
 *  before Fajr) and iftar (at Maghrib). Drives {@link DailyReminderReceiver}. */
public class DailyReminder {
    public static final String ACTION = "com.velvotra.app.DAILY_REMINDER";
    public static final String SADAQAH = "sadaqah", SUHOOR = "suhoor", IFTAR = "iftar";
    public static final String[] KINDS = {SADAQAH, SUHOOR, IFTAR};
    static final int SUHOOR_LEAD_MIN = 30;
    /**
     * A separate request code per kind keeps the three PendingIntents apart so they don't replace
     * each other.
     */
    static final int RC_SADAQAH = 9201, RC_SUHOOR = 9202, RC_IFTAR = 9203;
    public static final String KIND = "kind";

    /**
     * A kind maps to keys such as "dr_suhoor_on"; it is off by default and its minute defaults to
     * 1200 (20:00).
     */
    private static String keyOn(String k){return "dr_"+k+"_on";}
    private static String keyMin(String k){return "dr_"+k+"_min";}

    public static boolean on(Context c, String k){return Store.prefs(c).getBoolean(keyOn(k),false);}
    /** Minute-of-day (for sadaqah it's a local time; for solar kinds it's unused). */
    public static int minute(Context c, String k){return Store.prefs(c).getInt(keyMin(k),20*60);}

    /** Persist then (re)schedule. */
    public static void set(Context c, String k, boolean on, int minute){
        Store.prefs(c).edit().putBoolean(keyOn(k),on).putInt(keyMin(k),minute).apply();
        schedule(c);
    }

    /**
     * Any kind other than suhoor or iftar gets the sadaqah text, and body and target fall back the
     * same way.
     */
    public static String title(String k){
        if(SUHOOR.equals(k)) return "السحور";
        if(IFTAR.equals(k)) return "الإفطار";
        return "صدقة اليوم";
    }

    public static String body(Context c, String k){
        if(SUHOOR.equals(k)) return "فاضل نحو نصف ساعة على الفجر. لا تنسَ السحور: «تسحروا فإن في السحور بركة».";
        if(IFTAR.equals(k)) return "حان وقت المغرب. «ذهب الظمأ وابتلت العروق وثبت الأجر إن شاء الله».";
        return "ما زال في اليوم متسع: «اتقوا النار ولو بشق تمرة». سجّل صدقتك ولو صغيرة.";
    }

    public static Class<?> target(String k){ return (IFTAR.equals(k)||SUHOOR.equals(k)) ? FastingActivity.class : CharityActivity.class; }

    /** Next firing time (ms) for a kind. */
    static long nextAt(Context c, String k){
        if(SADAQAH.equals(k)) return nextMinute(minute(c,k));
        Store.Loc loc=Store.loc(c); Calendar now=Calendar.getInstance();
        java.util.TimeZone tz=Schedule.zone(c,loc);
        // Suhoor uses slot 0 of the day's times minus 30 minutes (1800000 ms); iftar uses slot 4.
        // For example, slot 0 at 04:10 fires at 03:40.
        long[] today=Schedule.day(c,now,tz,loc,0); long fire=SUHOOR.equals(k)? (today[0]-SUHOOR_LEAD_MIN*60000L) : today[4];
        // If that moment is now or already past, the same slot is taken from the day at offset 1.
        if(fire<=System.currentTimeMillis()){ long[] tmr=Schedule.day(c,now,Schedule.zone(c,loc),loc,1); fire=SUHOOR.equals(k)? (tmr[0]-SUHOOR_LEAD_MIN*60000L) : tmr[4]; }
        return fire;
    }

    static long nextMinute(int minute){
        Calendar c=Calendar.getInstance();
        // Clamps the hour to 0–23 and the minute to 0–59. For example, 1500 gives 23:00 and -5
        // gives 00:00.
        c.set(Calendar.HOUR_OF_DAY,Math.max(0,Math.min(23,minute/60)));
        c.set(Calendar.MINUTE,Math.max(0,Math.min(59,minute%60)));
        c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
        // A time at or before now moves to the same time the next day.
        if(c.getTimeInMillis()<=System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR,1);
        return c.getTimeInMillis();
    }

    /** (Re)arm the enabled daily reminders; Doze-safe alarms, exact where allowed. */
    public static void schedule(Context c){
        AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        if(am==null) return;
        for(String k:KINDS){
            PendingIntent pi=pi(c,k);
            // Cancelling first clears kinds that are now off. It also clears any kind whose time
            // can't be computed, which is skipped below.
            am.cancel(pi);
            if(!on(c,k)) continue;
            long at; try{ at=nextAt(c,k); }catch(RuntimeException e){ continue; }
            try{
                // From API 31, if exact alarms aren't allowed, an inexact alarm that still runs
                // while idle is used instead. A SecurityException falls back to a plain alarm.
                if(Build.VERSION.SDK_INT>=31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pi);
                else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pi);
            }catch(SecurityException se){ am.set(AlarmManager.RTC_WAKEUP,at,pi); }
        }
    }

    static PendingIntent pi(Context c, String k){
        Intent i=new Intent(c,DailyReminderReceiver.class); i.setAction(ACTION); i.putExtra(KIND,k);
        int rc=SADAQAH.equals(k)?RC_SADAQAH : (SUHOOR.equals(k)?RC_SUHOOR : RC_IFTAR);
        // FLAG_UPDATE_CURRENT keeps one intent per request code and refreshes its kind extra.
        return PendingIntent.getBroadcast(c,rc,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
}
