/*
 * Posts a daily worship reminder notification when its alarm fires, then asks DailyReminder to
 * schedule the next one. The reminder kind arrives as an extra and selects the notification id,
 * title, body and target activity. After posting, show records the send in Db's event log.
 */
package com.velvotra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DailyReminderReceiver extends BroadcastReceiver {
    /**
     * Channel id used both when creating the channel and when building the notification on API 26
     * and above.
     */
    static final String CH = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, including a null intent, shows nothing and only reschedules, so a
        // broadcast that is not a reminder still restores the schedule.
        if (!DailyReminder.ACTION.equals(intent == null ? null : intent.getAction())) {
            DailyReminder.schedule(context);
            return;
        }
        String kind = intent.getStringExtra(DailyReminder.KIND);
        // A missing kind extra falls back to the sadaqah reminder.
        show(context, kind == null ? DailyReminder.SADAQAH : kind);
        // Rescheduling after each shown reminder keeps the daily chain going.
        DailyReminder.schedule(context);
    }

    static void show(Context context, String kind) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service, nothing is shown and nothing is logged.
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists is harmless, so this runs on every reminder.
            nm.createNotificationChannel(new NotificationChannel(CH,
                    "تذكيرات العبادة اليومية", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The id serves as both the PendingIntent request code and the notification id, so each
        // kind replaces only its own earlier notification. Suhoor maps to 4302, and any unknown
        // kind shares 4303.
        int id = DailyReminder.SADAQAH.equals(kind) ? 4301
                : DailyReminder.SUHOOR.equals(kind) ? 4302 : 4303;
        PendingIntent pi = PendingIntent.getActivity(context, id,
                new Intent(context, DailyReminder.target(kind)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CH)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF087F5B)
                .setContentTitle(DailyReminder.title(kind))
                .setContentText(DailyReminder.body(context, kind))
                .setStyle(new Notification.BigTextStyle().bigText(DailyReminder.body(context, kind)))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        nm.notify(id, builder.build());
        // Logging runs after notify, and any runtime failure is swallowed so a database error
        // cannot undo or block the reminder.
        try { Db.get(context).log("تذكير", DailyReminder.title(kind), "تم إرسال التذكير"); }
        catch (RuntimeException ignored) {}
    }
}
