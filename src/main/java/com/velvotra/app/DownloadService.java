/*
 * Runs queued surah audio downloads in a foreground service with a progress notification. start()
 * adds one Job per surah to the shared static queue and launches the service. onStartCommand puts
 * the service in the foreground and starts a worker thread only when none is running. The worker
 * polls jobs, skips verses already on disk, fetches each missing one through fetch(), and updates
 * the notification. The static volatile fields hold progress and error text for other code to
 * read. The notification's cancel button sets cancel, which both loops check between verses and
 * between read chunks.
 */
package com.velvotra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

// خدمة تحميل في المقدمة — تحمّل السور في الخلفية بشريط تقدم.
public class DownloadService extends Service {
    static final String CH = "audio_download";
    /**
     * The caller's thread adds jobs and the worker thread polls them, so a concurrent queue lets
     * both happen at the same time.
     */
    static final ConcurrentLinkedQueue<Job> queue = new ConcurrentLinkedQueue<Job>();
    public static volatile boolean running = false;
    public static volatile boolean cancel = false;
    public static volatile String curEdition = "";
    /**
     * For the current surah, done counts verses already on disk plus those fetched in this run,
     * out of total verses.
     */
    public static volatile int curSurah = 0, done = 0, total = 0;
    public static volatile String error = "";

    static class Job { final String edition; final int surah;
        Job(String e, int s) { edition = e; surah = s; } }

    /**
     * Jobs are queued before the service starts, so a worker that is already running picks them up
     * on its next poll. Clearing error drops the message from an earlier run.
     */
    public static void start(Context c, String edition, int[] surahs) {
        for (int s : surahs) queue.add(new Job(edition, s));
        error = "";
        Intent i = new Intent(c, DownloadService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (RuntimeException e) { // رفض خدمة المقدمة بهذا الجهاز
            error = "تعذّر بدء التحميل: " + e.getClass().getSimpleName();
            // No service will drain the queue here, so leftover jobs would make isQueued() keep
            // reporting them.
            queue.clear();
        }
    }

    /**
     * Checks both the job in progress (only while running) and the waiting jobs. For example, with
     * surah 1 downloading and surah 2 queued behind it, both return true.
     */
    public static boolean isQueued(String edition, int surah) {
        if (running && curEdition.equals(edition) && curSurah == surah) return true;
        for (Job j : queue) if (j.edition.equals(edition) && j.surah == surah) return true;
        return false;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's cancel button delivers this action. It only raises the flag and
        // returns before any foreground or worker setup.
        if (intent != null && "cancel".equals(intent.getAction())) {
            cancel = true; return START_NOT_STICKY; }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(new NotificationChannel(CH, "تحميل الصوتيات",
                    NotificationManager.IMPORTANCE_LOW));
        }
        try {
            // This runs on every start command, so the notification is shown before any worker
            // begins. Progress 0 of 0 renders an indeterminate bar.
            startForeground(3001, note("جارٍ التجهيز…", 0, 0));
        } catch (RuntimeException e) { // رفض النظام بدء خدمة المقدمة
            error = "رفض النظام بدء خدمة التحميل: " + e.getClass().getSimpleName();
            queue.clear(); stopSelf(); return START_NOT_STICKY;
        }
        // The running flag keeps a single worker at a time, so a repeated start only adds jobs to
        // the queue.
        if (!running) { running = true; cancel = false;
            new Thread(new Runnable() { public void run() { work(); } }).start(); }
        return START_NOT_STICKY;
    }

    private void work() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
        while (!cancel) {
            Job j = queue.poll();
            if (j == null) break;
            // Surah numbers start at 1 while the list starts at 0, so surah 1 reads element 0.
            Store.Surah s = Store.surahs(this).get(j.surah - 1);
            Reciters.Reciter rec = null;
            for (Reciters.Reciter r : Reciters.ALL) if (r.edition.equals(j.edition)) rec = r;
            // A job whose edition matches no reciter is dropped without an error and the loop
            // moves on.
            if (rec == null) continue;
            curEdition = j.edition; curSurah = j.surah; total = s.count;
            // Starting from the count already on disk keeps progress right when a surah resumes.
            // For example, with 4 of 7 verses saved, the count starts at 4/7 before any fetch.
            done = AudioStore.downloaded(this, j.edition, s);
            AudioStore.dir(this, j.edition).mkdirs();
            for (int i = 0; i < s.count && !cancel; i++) {
                int g = AudioStore.global(s, i);
                if (AudioStore.has(this, j.edition, g)) continue;
                if (!fetch(rec, g)) {
                    error = "فشل تحميل الآية " + (i + 1) + " من سورة " + s.name
                            + " (تحقق من الإنترنت)";
                    // One failed verse ends the current surah and discards every remaining job.
                    queue.clear(); break;
                }
                done++;
                // The notification is refreshed every third verse and on the last one, for example
                // at 3, 6 and 7 for a 7-verse surah.
                if (done % 3 == 0 || done == total) {
                    nm.notify(3001, note("سورة " + s.name + ": " + done + "/" + total,
                            total, done));
                }
            }
        }
        } catch (RuntimeException e) { // أي خطأ غير متوقع — لا تخنق الخدمة صامتًا
            error = "خطأ في التحميل: " + e.getClass().getSimpleName();
        }
        // A cancel replaces any error the loop set, so the cancellation message is what remains.
        if (cancel) { queue.clear(); error = "أُلغي التحميل"; }
        // Both flags are reset before stopping, so a later start() can spawn a new worker. A job
        // queued while this worker was finishing starts the service again instead.
        running = false; cancel = false;
        if (queue.isEmpty()) { stopForeground(true); stopSelf(); }
        else startService(new Intent(this, DownloadService.class));
    }

    // يحمّل ملف الصوت لآية بحدّ زمني فعلي: connect15s/read20s، وإلغاء فوري بين
    // الكتل. ثلاث محاولات. يكتب إلى .part ثم يُعيد التسمية عند النجاح فقط —
    // اتصال متقطّع لا يترك ملفًا ناقصًا باسم النهائي.
    private boolean fetch(Reciters.Reciter rec, int g) {
        File f = AudioStore.file(this, rec.edition, g);
        File tmp = new File(f.getPath() + ".part");
        // Each attempt opens a fresh connection. A non-200 reply or an exception waits 800 ms
        // before the next try. A body that is too short retries at once. There are at most three
        // tries.
        for (int tries = 0; tries < 3; tries++) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(AudioStore.url(rec, g)).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(20000);
                con.setRequestProperty("User-Agent",
                        "VelvoTra/1.2 (Android; free non-commercial app)");
                if (con.getResponseCode() != 200) { Thread.sleep(800); continue; }
                InputStream in = con.getInputStream();
                // The file is closed however the copy ends, a failed read included.
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] b = new byte[16384]; int n;
                    while ((n = in.read(b)) > 0) {
                        // Cancel is checked after each chunk arrives, so a cancelled download
                        // stops mid-file and removes the partial file.
                        if (cancel) { out.close(); tmp.delete(); return false; }
                        out.write(b, 0, n);
                    }
                }
                in.close();
                // Bodies under 1000 bytes are discarded and the fetch is tried again.
                if (tmp.length() < 1000) { tmp.delete(); continue; }
                // The result is whatever the rename returns, so a failed rename counts as a failed
                // fetch.
                return tmp.renameTo(f);
            } catch (Exception e) { tmp.delete(); }
            finally { if (con != null) con.disconnect(); }
            // An interrupt during the wait ends the retries and returns failure.
            try { Thread.sleep(800); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    private Notification note(String text, int max, int prog) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        // The cancel action targets this same service with the "cancel" action, which
        // onStartCommand checks before anything else.
        PendingIntent x = PendingIntent.getService(this, 3,
                new Intent(this, DownloadService.class).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_notif).setColor(0xFF087F5B)
         .setContentTitle("تحميل التلاوة").setContentText(text).setOngoing(true)
         .setProgress(max, prog, max == 0)
         .addAction(new Notification.Action.Builder(null, "إلغاء", x).build());
        return b.build();
    }
}
