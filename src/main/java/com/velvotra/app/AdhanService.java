/*
 * Plays the adhan audio from a foreground service with an ongoing alarm notification. Tapping it
 * or its full-screen intent opens AdhanActivity, and its action sends "stop" back here. Any other
 * command builds the notification, enters the foreground, takes a four-minute partial wake lock
 * and starts a MediaPlayer on the alarm stream. Completion, a stop request and both caught
 * failures end in stopSelf, and onDestroy frees the player and lock through releaseAll. On failure
 * the error is logged and PrayerAlarm.notifyNow posts a fallback notification.
 */
package com.velvotra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * يشغّل ملف الأذان من خدمة أمامية، ويستمر حتى لو خرج المستخدم.
 */
public class AdhanService extends Service {

    static final String CH = "adhan_playing";
    /**
     * Non-null only between a successful create and releaseAll.
     */
    private MediaPlayer player;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // طلب الإيقاف
        if (intent != null && "stop".equals(intent.getAction())) {
            // stopSelf leads to onDestroy, whose releaseAll halts playback; a stop sent while the
            // service is not running creates it and stops at once.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent falls back to prayer index 2.
        int prayer = (intent == null) ? 2
                : intent.getIntExtra("prayer", 2);

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Created only when absent, so an existing channel keeps its current settings.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // الصوت يُشغَّل يدوياً لا عبر الإشعار
            ch.enableVibration(false);
            ch.setDescription("يظهر أثناء تشغيل الأذان");
            nm.createNotificationChannel(ch);
        }

        // Request codes 1 and 3 keep the stop and full-screen PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, AdhanService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        // شاشة ملء الشاشة (شاشة الأذان) تظهر فوق القفل أثناء التشغيل
        PendingIntent full = PendingIntent.getActivity(this, 3,
                new Intent(this, AdhanActivity.class)
                        .putExtra("prayer", prayer)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notif)
         .setColor(0xFF087F5B)
         .setContentTitle("حان الآن موعد صلاة " + PrayerCalc.NAMES[prayer])
         .setContentText("الأذان (اضغط إيقاف لكتمه)")
         .setContentIntent(full)
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         // يطلب إظهار واجهة الأذان كاملة فوق شاشة القفل
         .setFullScreenIntent(full, true)
         .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build());

        try {
            // Notification id 2001 ties the ongoing notification to the foreground state, so
            // stopping the service removes it.
            startForeground(2001, b.build());
        } catch (RuntimeException e) {
            // إن رفض النظام النقل للمقدّمة: نسجّل الفشل ونعرض إشعاراً
            // بنفس الحدث لئلا يضيع الأذان، ثم نتوقف.
            Db.get(this).log("فشل", PrayerCalc.NAMES[prayer],
                    "رفض النظام startForeground: " + e.getClass().getSimpleName());
            PrayerAlarm.notifyNow(this, 0, prayer, true, false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // تحرير أي مشغّل أو قفل سابق قبل البدء
        releaseAll();

        // قفل جزئي ليبقى المعالج صاحياً أثناء النداء
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The tag identifies this lock in system wake-lock reports.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rafiqi:adhan");
        // The four-minute timeout releases the lock even if the service is never destroyed.
        wakeLock.acquire(4 * 60 * 1000L);

        // تشغيل ملف الأذان عبر قناة المنبّه. الخطأ هنا لا يُسقط الخدمة:
        // يُسجَّل ويُعرض إشعار بديل ثم تتوقف الخدمة.
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // MediaPlayer.create returns null on failure, so the next call would throw and land in
            // the catch below.
            player = MediaPlayer.create(this, R.raw.adhan_cc0, aa,
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Finishing the recording stops the service, which in turn releases the player and
                // lock.
                @Override public void onCompletion(MediaPlayer mp) { stopSelf(); }
            });
            player.start();
            Db.get(this).log("بدأ الأذان", PrayerCalc.NAMES[prayer],
                    "يعمل بالخدمة الأمامية");
        } catch (Exception e) {
            Db.get(this).log("خطأ", PrayerCalc.NAMES[prayer],
                    "تعذّر تشغيل ملف الأذان: " + e.getClass().getSimpleName());
            PrayerAlarm.notifyNow(this, 0, prayer, true, false);
            stopSelf(); // يزيل الخدمة الأمامية وإشعارها
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Held from acquire until its timeout or releaseAll.
     */
    private PowerManager.WakeLock wakeLock;

    private void releaseAll() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignore) {}
            // Released after stopping so a later start builds a new player.
            player.release();
            player = null;
        }
        // The isHeld check matters because the timeout may already have released the lock, and
        // releasing an unheld lock throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override public void onDestroy() { releaseAll(); super.onDestroy(); }
}
