/*
 * Handles the reminder alarm broadcasts. For ACTION it posts the notification for the given kind
 * and then re-arms both alarms through AdhkarReminder.schedule. Any other intent, including a null
 * one, only re-arms the alarms. Tapping the notification opens AdhkarActivity with "cat" set to
 * the kind, which scrolls that page to the matching category.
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

/** يُطلق تذكير الأذكار ويجدوِل تذكير اليوم التالي. */
public class AdhkarReminderReceiver extends BroadcastReceiver {
    static final String CH = "adhkar_reminder";

    @Override
    public void onReceive(Context c, Intent in) {
        // A null intent or a different action skips the notification but still restores the
        // schedule.
        if (!AdhkarReminder.ACTION.equals(in == null ? null : in.getAction())) {
            AdhkarReminder.schedule(c);
            return;
        }
        String kind = in.getStringExtra(AdhkarReminder.KIND);
        // An intent with no kind extra is treated as morning.
        show(c, kind == null ? AdhkarReminder.MORNING : kind);
        AdhkarReminder.schedule(c);
    }

    static void show(Context c, String kind) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        boolean morning = AdhkarReminder.MORNING.equals(kind);
        // Creating a channel whose id already exists leaves the existing channel in place, so
        // repeating this call on each show is harmless.
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CH, "تذكير الأذكار",
                    NotificationManager.IMPORTANCE_DEFAULT));
        String title = AdhkarReminder.title(kind);
        // Separate request codes here (11/12) and separate notification ids below (4201/4202) stop
        // the morning and evening reminders from replacing each other. NEW_TASK is needed because
        // the activity is started from outside an activity context.
        PendingIntent pi = PendingIntent.getActivity(c, morning ? 11 : 12,
                new Intent(c, AdhkarActivity.class).putExtra("cat", kind)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CH) : new Notification.Builder(c);
        String body = "حان وقت " + title + ". اضغط للقراءة";
        b.setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF087F5B)
                .setContentTitle(title)
                .setContentText(body + ".")
                .setStyle(new Notification.BigTextStyle().bigText(body + " والاستماع."))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        nm.notify(morning ? 4201 : 4202, b.build());
        // A logging failure is swallowed, so it cannot abort onReceive before schedule re-arms the
        // alarms.
        try { Db.get(c).log("تذكير", title, "تم إرسال التذكير"); } catch (RuntimeException ignored) {}
    }
}
