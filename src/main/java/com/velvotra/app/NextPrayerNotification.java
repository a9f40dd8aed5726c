/*
 * Keeps one ongoing, silent countdown notification for the next event that PrayerAlarm.next
 * returns. show removes the notification when alarms are off, when there is no event, or when the
 * computed target is not in the future. Otherwise it creates the low-importance channel if it is
 * missing, fills small and expanded custom views whose chronometers count down to that target, and
 * posts the result under the fixed ID. hide cancels that same ID, so repeated show calls update
 * one notification instead of stacking new ones.
 */
package com.velvotra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

/**
 * إشعار دائم بعدّاد تنازلي حتى الصلاة القادمة، بلا صوت ولا اهتزاز.
 * الضغط عليه يفتح {@link MainActivity}.
 */
public class NextPrayerNotification {

    /**
     * Channel id used both when creating the channel and when building the notification on API
     * 26+, so the two uses must stay equal.
     */
    static final String CH = "next_prayer";

    /** معرّف ثابت كي يُحدَّث الإشعار نفسه بدل تكديسه. */
    static final int ID = 3101;

    /** الوقت الذي يعدّ له العدّاد حسب نوع الحدث. */
    static long prayerTime(Context context, PrayerAlarm.Event e) {
        if (e == null) return 0;
        // Kind 1 moves the target forward by the configured minutes, so preMin 10 adds 600000 ms.
        // Kind 2 adds one fixed hour, and any other kind keeps the event time as is.
        if (e.kind == 1) return e.time + (long) Settings.preMin(context) * 60000L;
        if (e.kind == 2) return e.time + 3600000L;
        return e.time;
    }

    public static void show(Context context) {
        try {
            if (!Settings.alarmsOn(context)) { hide(context); return; }
            PrayerAlarm.Event e = PrayerAlarm.next(context, System.currentTimeMillis());
            if (e == null) { hide(context); return; }
            long when = prayerTime(context, e);
            // Only a future target is shown; a target at or before now removes the notification
            // instead.
            if (when <= System.currentTimeMillis()) { hide(context); return; }
            String name = PrayerCalc.NAMES[e.prayer];
            String hhmm = PrayerCalc.fmt(MainActivity.hours(when, Schedule.zone(context, Store.loc(context))));

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // These settings apply only when the channel does not exist yet. Once a channel is
            // created, the system keeps its sound and importance, so later edits here do not reach
            // existing installs.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "الصلاة القادمة", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.setShowBadge(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setDescription("عدّاد تنازلي للصلاة القادمة، بلا صوت");
                nm.createNotificationChannel(ch);
            }

            // قاعدة العدّاد على ساعة elapsedRealtime التي يعتمدها Chronometer
            long baseElapsed = SystemClock.elapsedRealtime()
                    + (when - System.currentTimeMillis());
            RemoteViews small = new RemoteViews(context.getPackageName(), R.layout.notif_next_prayer_small);
            small.setTextViewText(R.id.np_title, "الصلاة القادمة: " + name);
            // Both views share the base computed above. A target 90 s away gives a base 90000 ms
            // past elapsedRealtime, which the countdown shows as 1:30.
            small.setChronometer(R.id.np_chrono_small, baseElapsed, null, true);
            RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notif_next_prayer_big);
            big.setTextViewText(R.id.np_big_title, "الصلاة القادمة: " + name);
            big.setTextViewText(R.id.np_big_at, "موعد صلاة " + name + ": " + hhmm);
            big.setChronometer(R.id.np_chrono_big, baseElapsed, null, true);
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CH) : new Notification.Builder(context);
            b.setSmallIcon(R.drawable.ic_notif)
             .setColor(0xFF087F5B)
             .setContentTitle("الصلاة القادمة: " + name)
             .setContentText("فاضل حتى " + hhmm)
             .setWhen(when)
             .setShowWhen(true)
             .setUsesChronometer(true)
             .setOngoing(true)               // دائم — غير قابل للإغلاق بالسحب
             .setOnlyAlertOnce(true)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setContentIntent(pi)
             .setCustomContentView(small)
             .setCustomBigContentView(big)
             .setStyle(new Notification.DecoratedCustomViewStyle());
            // Count-down mode makes the header chronometer run toward setWhen(when) instead of
            // counting up from it.
            b.setChronometerCountDown(true);
            nm.notify(ID, b.build());
        } catch (SecurityException e) {
            // A missing notification permission surfaces here and is logged rather than rethrown,
            // so callers carry on.
            Db.get(context).log("خطأ", "العداد", "إذن الإشعارات غير ممنوح");
        } catch (RuntimeException e) {
            Db.get(context).log("خطأ", "العداد", e.getClass().getSimpleName());
        }
    }

    /**
     * Cancels by the shared ID and swallows failures, so hiding never throws to the caller.
     */
    public static void hide(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID);
        } catch (RuntimeException ignored) {}
    }
}
