/*
 * Plays Quran recitation from a foreground service with a media notification and a MediaSession,
 * driven by intents that the static helper methods send. A PLAY intent writes the surah and ayah
 * range into static volatile fields that the UI reads, takes audio focus and a Wi-Fi lock, and
 * calls playCurrent. playCurrent plays either one file per ayah or a single whole-surah file. Each
 * ayah player's completion handler repeats the ayah, advances through the range, or moves to
 * another surah, while queueNext prepares the following ayah and chains it for gapless playback. A
 * ticker on the main looper copies position and duration every 500 ms while active, and stopAll
 * releases every resource and stops the service.
 */
package com.velvotra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** مشغّل التلاوة: يعمل في الخلفية عبر خدمة أمامية + إشعار ثابت. */
public class QuranPlayerService extends Service {

    /**
     * Notification channel id; created on API 26+ before startForeground, and used by notif for
     * its builder.
     */
    static final String CH = "quran_player";

    /**
     * Action strings for onStartCommand; a null intent or null action is treated as STOP, and any
     * non-PLAY action stops the service when no playback is active.
     */
    public static final String PLAY = "play", TOGGLE = "toggle", NEXT = "next",
            PREV = "prev", STOP = "stop", SLEEP = "sleep", SEEK = "seek";

    /* حالة مشتركة تراقبها الواجهة */
    public static volatile boolean active = false;
    public static volatile boolean paused = false;
    public static volatile boolean whole = false;
    public static volatile boolean shuffle = false;
    public static volatile boolean repeatOne;
    /**
     * surah is 1-based and used as the index surah - 1 into Store.surahs; from and to bound the
     * inclusive ayah range, and ayah is the one playing, starting at from.
     */
    public static volatile int surah, ayah, from, to;
    /**
     * Written by the ticker every 500 ms and reset to 0 by stopAll; a SEEK also sets posMs at once
     * so the UI moves before the next tick.
     */
    public static volatile int posMs = 0, durMs = 0;
    public static volatile long sleepAt = 0;          // وقت إيقاف العدّاد (مللي)، 0 = بلا
    public static volatile String error = "";
    /**
     * reps is how many times the current ayah plays in total, and repsDone counts the replays
     * already done; NEXT, PREV and every surah change reset reps to 1, which ends a repetition.
     */
    private int reps = 1, repsDone = 0;               // تكرار الآية

    public interface Listener { void changed(); }
    /**
     * Called by the ticker, by the runnable that update posts to the main looper, and directly by
     * stopAll; it is read into a local first so a concurrent clear cannot cause a null call.
     */
    public static volatile Listener listener;

    /**
     * player is the one sounding now; nextMp is its successor, set only after that successor is
     * prepared and chained, and cleared on handoff or release.
     */
    private MediaPlayer player, nextMp;
    /**
     * Guards every call that needs a prepared player (position reads, seek, pause, start); it is
     * false between prepareAsync and onPrepared, and after release.
     */
    private boolean prepared;
    private Reciters.Reciter rec;
    private MediaSession session;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean noisyReg;
    /**
     * Set only when a transient loss paused audio that was playing, so regaining focus resumes
     * just that case; a permanent loss or a user pause stays paused.
     */
    private boolean focusLostTransient;
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // Registered for ACTION_AUDIO_BECOMING_NOISY, so playback pauses when output is about to
        // switch to the speaker.
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS) pause();
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (player != null && player.isPlaying()) { focusLostTransient = true; pause(); }
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && focusLostTransient) {
            focusLostTransient = false; resume();
        }
    };

    /**
     * Posted with the SLEEP delay; sleepAt is cleared before stopAll so the listener it calls sees
     * no pending timer.
     */
    private final Runnable sleepStop = new Runnable() {
        @Override public void run() { sleepAt = 0; stopAll(); }
    };
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            try {
                // Position reads are wrapped in try because MediaPlayer throws in some states. The
                // loop reschedules only while active, and stopAll also removes it.
                if (player != null && prepared) {
                    posMs = player.getCurrentPosition();
                    durMs = player.getDuration();
                }
            } catch (RuntimeException ignored) {}
            Listener l = listener;
            if (l != null) l.changed();
            if (active) handler.postDelayed(this, 500);
        }
    };

    /* ===== أوامر واجهة ثابتة ===== */
    public static void start(Context c, int s, int a, int b) {
        // On API 26+ startForegroundService requires the service to call startForeground soon,
        // which the PLAY branch does; a refused start is reported through error instead of thrown.
        Intent i = new Intent(c, QuranPlayerService.class).setAction(PLAY)
                .putExtra("s", s).putExtra("from", a).putExtra("to", b);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (RuntimeException e) {
            error = "تعذّر بدء المشغّل: " + e.getClass().getSimpleName();
        }
    }
    public static void startRepeat(Context c, int s, int ayahN, int times) {
        // Plays a single ayah range with rep set to times; onStartCommand raises any value below 1
        // to 1.
        Intent i = new Intent(c, QuranPlayerService.class).setAction(PLAY)
                .putExtra("s", s).putExtra("from", ayahN).putExtra("to", ayahN).putExtra("rep", times);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (RuntimeException e) {
            error = "تعذّر بدء المشغّل: " + e.getClass().getSimpleName();
        }
    }
    public static void startSurah(Context c, int s) {
        // whole=1 makes onStartCommand ignore from/to and play ayat 1 through the surah's count.
        Intent i = new Intent(c, QuranPlayerService.class).setAction(PLAY)
                .putExtra("s", s).putExtra("whole", 1);
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
        } catch (RuntimeException e) {
            error = "تعذّر بدء المشغّل: " + e.getClass().getSimpleName();
        }
    }
    public static void seekTo(Context c, int ms) {
        // Uses startService because the service is already running; onStartCommand acts on it only
        // while a prepared player exists.
        try { c.startService(new Intent(c, QuranPlayerService.class).setAction(SEEK).putExtra("ms", ms)); }
        catch (RuntimeException ignored) {}
    }
    public static void sleepIn(Context c, int minutes) {
        // A minute count of 0 or less cancels the timer and clears sleepAt.
        try { c.startService(new Intent(c, QuranPlayerService.class).setAction(SLEEP).putExtra("min", minutes)); }
        catch (RuntimeException ignored) {}
    }
    public static void command(Context c, String action) {
        // Sends a bare action such as TOGGLE, NEXT, PREV or STOP; a refused start is ignored.
        try { c.startService(new Intent(c, QuranPlayerService.class).setAction(action)); }
        catch (RuntimeException ignored) {}
    }
    public static boolean playingNow() { return active && !paused; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, becomes STOP, so an idle service stops itself
        // instead of lingering.
        String a = intent == null ? STOP : intent.getAction();
        if (a == null) a = STOP;
        if (PLAY.equals(a)) {
            surah = intent.getIntExtra("s", 1);
            whole = intent.getIntExtra("whole", 0) == 1;
            if (whole) {
                from = 1;
                // Whole-surah mode takes its upper bound from the surah's ayah count in
                // Store.surahs.
                to = Store.surahs(this).get(surah - 1).count;
            } else {
                from = intent.getIntExtra("from", 1);
                to = intent.getIntExtra("to", 1);
            }
            ayah = from;
            // Clamps the repetition count, so rep 0 or a negative value plays the ayah once.
            reps = Math.max(1, intent.getIntExtra("rep", 1));
            repsDone = 0;
            rec = Reciters.current(this);
            error = "";
            active = true;
            paused = false;
            // Fetched on each PLAY because stopAll calls abandonAudioFocus on it; that call is
            // wrapped in try.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            initSession();
            registerNoisy();
            // The channel has to exist before startForeground posts on API 26+; later PLAYs create
            // it again with the same id.
            if (Build.VERSION.SDK_INT >= 26)
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CH, "مشغّل التلاوة", NotificationManager.IMPORTANCE_LOW));
            try {
                // Id 4001 is also the one update re-notifies with, so refreshes replace this
                // notification instead of adding another; if the system refuses, everything is
                // torn down.
                startForeground(4001, notif());
            } catch (RuntimeException e) {
                error = "رفض النظام تشغيل المشغّل في الخلفية: " + e.getClass().getSimpleName();
                stopAll();
                return START_NOT_STICKY;
            }
            // The focus request result is not checked; playback starts either way, and the focus
            // listener handles later changes.
            audioManager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // A PLAY during playback keeps the lock it already holds.
            if (wifi == null) wifi = acquireWifiLock();
            playCurrent();
            // Removing before posting keeps a second PLAY from running two ticker loops.
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        } else {
            if (!active) { stopSelf(); return START_NOT_STICKY; } // لا تشغيل قائم: لا تُبقِ خدمة فارغة
            if (TOGGLE.equals(a)) { if (paused) resume(); else pause(); }
            else if (NEXT.equals(a)) {
                // NEXT clears repetition so the new ayah plays once; at the last ayah of a range
                // it ends playback. The session's skip callback instead does nothing there.
                repsDone = 0; reps = 1;
                if (whole) nextSurah();
                else if (ayah < to) { ayah++; playCurrent(); }
                else stopAll();
            }
            else if (PREV.equals(a)) {
                // At the first ayah of the range, PREV restarts that same ayah.
                repsDone = 0; reps = 1;
                if (whole) prevSurah();
                else { if (ayah > from) ayah--; playCurrent(); }
            }
            else if (SEEK.equals(a) && player != null && prepared) {
                // The seek target is mirrored into posMs and pushed through update so the UI moves
                // right away.
                try { player.seekTo(intent.getIntExtra("ms", 0)); posMs = intent.getIntExtra("ms", 0); update(); }
                catch (RuntimeException ignored) {}
            }
            else if (SLEEP.equals(a)) {
                handler.removeCallbacks(sleepStop);
                int min = intent.getIntExtra("min", 0);
                // The multiply is done in long; for example 30 minutes gives 1,800,000 ms both for
                // sleepAt and for the delay.
                if (min > 0) { sleepAt = System.currentTimeMillis() + min * 60000L; handler.postDelayed(sleepStop, min * 60000L); }
                else sleepAt = 0;
                update();
            }
            else if (STOP.equals(a)) stopAll();
        }
        return START_NOT_STICKY;
    }

    /* ===== شريط الإعلام + شاشة القفل ===== */
    private void initSession() {
        // One session is reused across PLAYs and released only by stopAll or onDestroy.
        if (session != null) return;
        // Any failure leaves session null; setSessionState and notif both check for null.
        try {
            session = new MediaSession(this, "rafiqi:quran");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { resume(); }
                @Override public void onPause() { pause(); }
                @Override public void onStop() { stopAll(); }
                // Lock-screen and headset skips move within the range or between surahs but do
                // nothing at either end of a range, and do not reset reps.
                @Override public void onSkipToNext() {
                    if (whole) nextSurah();
                    else if (ayah < to) { ayah++; playCurrent(); }
                }
                @Override public void onSkipToPrevious() {
                    if (whole) prevSurah();
                    else if (ayah > from) { ayah--; playCurrent(); }
                }
            });
            session.setActive(true);
            setSessionState(PlaybackState.STATE_PLAYING);
        } catch (Throwable t) { session = null; }
    }

    /**
     * Advertises all six transport actions with an unknown position and speed 1.
     */
    private void setSessionState(int state) {
        if (session == null) return;
        try {
            PlaybackState.Builder b = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f);
            session.setPlaybackState(b.build());
        } catch (Throwable ignored) {}
    }

    /** يُبقي الواي فاي يعمل عند إطفاء الشاشة لاستمرار البث من الإنترنت. */
    private WifiManager.WifiLock acquireWifiLock() {
        // Returns null on any failure or when no WifiManager is available; stopAll releases the
        // lock only if it is held.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            WifiManager.WifiLock l = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rafiqi:quran");
            l.acquire();
            return l;
        } catch (Throwable t) { return null; }
    }

    private void registerNoisy() {
        // noisyReg keeps repeated PLAYs from registering the receiver twice; stopAll unregisters
        // it and clears the flag.
        if (!noisyReg) {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReg = true;
        }
    }

    /** مصدر الآية: ملف محلي ثم رابط عبر الإنترنت. */
    private String source(int global) {
        // A downloaded file wins, a streaming URL is used only while online, and null means
        // neither; playCurrent stops on null, while queueNext just skips preparing ahead.
        if (AudioStore.has(this, rec.edition, global)) return AudioStore.file(this, rec.edition, global).getPath();
        if (AudioStore.online(this)) return AudioStore.url(rec, global);
        return null;
    }

    private void playCurrent() {
        // ملف السورة الواحد المتصل لدى بعض القرّاء = تشغيل فعلي "بلا توقف" بينما الآيات المنفصلة لا.
        if (whole && AudioStore.hasSurahAudio(rec)) { playWholeFile(); return; }
        // Drops both the current and any chained player, so a jump or replay never leaves a stale
        // successor wired to a released player.
        release();
        Store.Surah s = Store.surahs(this).get(surah - 1);
        // ayah is 1-based but global takes a 0-based offset, so ayah 1 maps to offset 0.
        int g = AudioStore.global(s, ayah - 1);
        String src = source(g);
        if (src == null) {
            error = "الآية غير محمّلة ولا يوجد إنترنت";
            Db.get(this).log("مشغّل", s.name, error);
            stopAll();
            return;
        }
        try {
            player = new MediaPlayer();
            prepared = false;                                   // لإعادة الاستعداد بعد prev/next
            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(src);
            // Listeners are installed before prepareAsync, so onPrepared cannot fire before they
            // exist.
            attach(player);
            player.prepareAsync();                              // لا تُدار مزامنة من خيط رئيسي
        } catch (Exception e) {
            error = "تعذّر تشغيل الصوت: " + e.getClass().getSimpleName();
            stopAll();
            return;
        }
        // Refreshes the notification with the new ayah while preparation is still running.
        update();
    }

    /** تشغيل ملف السورة كاملاً متصلاً. */
    private void playWholeFile() {
        // One player covers the whole surah, so nothing is queued ahead and the per-ayah repeat
        // count is not used here.
        release();
        Store.Surah s = Store.surahs(this).get(surah - 1);
        // يُفضَّل الملف المُنزَّل كاملاً (يعمل دون اتصال) ثم البث.
        String src = AudioStore.hasSurah(this, rec.edition, surah)
                ? AudioStore.surahFile(this, rec.edition, surah).getPath()
                : (AudioStore.online(this) ? AudioStore.surahUrl(rec, surah) : null);
        if (src == null) {
            error = "السورة غير محمّلة ولا يوجد إنترنت";
            stopAll();
            return;
        }
        try {
            // Built like the per-ayah player, but its listeners are defined inline instead of
            // through attach.
            player = new MediaPlayer();
            prepared = false;
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(src);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // prepareAsync = لا تُجمّد الواجهة
                @Override public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (!paused) mp.start();                    // لا يُشعل فوق إيقاف مؤقّت
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // The whole-file path starts the surah again with repeat on, else advances one
                    // surah per completed file; shuffle goes on past surah 114 too.
                    if (repeatOne) playCurrent();
                    else if (whole && (shuffle || surah < 114)) nextSurah(); else stopAll();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    error = "تعذّر تشغيل السورة";
                    stopAll();
                    return true;
                }
            });
            player.prepareAsync();                              // لا تُدار مزامنة من خيط رئيسي
        } catch (Exception e) {
            error = "تعذّر تشغيل السورة: " + e.getClass().getSimpleName();
            stopAll();
            return;
        }
        update();
    }

    /**
     * Shared by freshly built players and by chained successors after the handoff.
     */
    private void attach(MediaPlayer mp) {
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // غير متزامن
            @Override public void onPrepared(MediaPlayer m) {
                prepared = true;
                if (!paused) m.start();                         // لا يُشعل فوق إيقاف مؤقّت
                queueNext(m);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer m) {
                // Example: with reps 3, the first completion (repsDone 0) and the second (repsDone
                // 1) replay the ayah; on the third, repsDone + 1 equals 3 and playback moves on.
                if (repsDone + 1 < reps) { // أعِد الآية
                    repsDone++;
                    playCurrent();
                    return;
                }
                repsDone = 0;
                if (ayah < to) {
                    ayah++;
                    MediaPlayer n;
                    // The field is cleared before chaining continues, because queueNext returns
                    // early while nextMp is set.
                    n = nextMp; nextMp = null;
                    if (n != null) {                            // مرّرنا إلى التالية بلا فجوة
                        // The finished player is released here since player is about to point at
                        // its successor.
                        try { m.release(); } catch (Exception ignored) {}
                        player = n;
                        // The chained player is already prepared and was started by the platform.
                        // attach only gives it the completion and error handlers, so the ayah after
                        // it is queued here.
                        prepared = true;
                        attach(player);
                        queueNext(player);
                        update();
                    } else playCurrent();
                }
                else if (repeatOne) { ayah = from; playCurrent(); } // تكرار: من أول النطاق
                else if (whole && (shuffle || surah < 114)) nextSurah(); // تلاوة متصلة للسورة
                else stopAll();
            }
        });
        // Any playback error is logged with MediaPlayer's what/extra codes and ends playback;
        // returning true suppresses the completion callback.
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer m, int what, int extra) {
                error = "تعذّر تشغيل الصوت (تحقق من الاتصال أو حمّل السورة)";
                Db.get(QuranPlayerService.this).log("مشغّل", "-", "MediaPlayer error " + what + "/" + extra);
                stopAll();
                return true;
            }
        });
    }

    /** يهيّئ مسبقاً مشغّل الآية التالية واصلاً إليه مصدرها المعالَج مسبقاً. */
    private void queueNext(final MediaPlayer cur) {
        // Prepares only one successor at a time, none at the end of the range, and none while an
        // ayah repeats, because repetition replays the current ayah instead of advancing.
        if (nextMp != null || ayah >= to || reps != 1) return; // لا تهيئة مسبقة أثناء التكرار
        Store.Surah s = Store.surahs(this).get(surah - 1);
        // Passing the 1-based ayah as the offset selects the next ayah: at ayah 5, offset 5 is
        // ayah 6.
        String src = source(AudioStore.global(s, ayah));
        if (src == null) return;
        MediaPlayer n = null;
        try {
            n = new MediaPlayer();
            n.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            n.setDataSource(src);
            n.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer m) {
                    // Chaining waits until the successor is prepared; if setNextMediaPlayer
                    // throws, the successor is released and nextMp stays null.
                    try { cur.setNextMediaPlayer(m); nextMp = m; }
                    catch (Exception e) { try { m.release(); } catch (Exception ignored) {} }
                }
            });
            n.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // An error here only means no gapless handoff. nextMp stays null and the next ayah
                // is prepared on completion; a player not chained yet is released.
                @Override public boolean onError(MediaPlayer m, int what, int extra) { if (m != nextMp) m.release(); return true; } // تجاهل
            });
            // The successor is never started here; the platform starts it when cur finishes.
            n.prepareAsync(); // غير متزامن
        } catch (Exception ignored) { if (n != null) n.release(); } // لن تُمرَّر؛ تُهيَّأ عند الاكتمال
    }

    private void nextSurah() {
        // Shuffle draws up to 8 times to find a different surah in 1..114; if all 8 draws hit the
        // current one, that surah plays again.
        if (shuffle) {
            int s = surah;
            for (int tries = 0; tries < 8 && s == surah; tries++) s = 1 + (int) (Math.random() * 114);
            surah = s;
            whole = true; from = 1;
            to = Store.surahs(this).get(surah - 1).count;
            ayah = 1; repsDone = 0; reps = 1;
            playCurrent(); return;
        }
        // Sequential mode ends after surah 114 instead of wrapping around.
        if (surah >= 114) { stopAll(); return; }
        surah++;
        whole = true; from = 1;
        to = Store.surahs(this).get(surah - 1).count;
        ayah = 1; repsDone = 0; reps = 1;
        playCurrent();
    }
    private void prevSurah() {
        // At surah 1 it restarts the current item instead of wrapping to the last surah.
        if (surah <= 1) { playCurrent(); return; }
        surah--;
        whole = true; from = 1;
        to = Store.surahs(this).get(surah - 1).count;
        ayah = 1; repsDone = 0; reps = 1;
        playCurrent();
    }

    private void pause() {
        // paused is set even when the player is still preparing, so onPrepared will not start it.
        if (player != null && prepared && player.isPlaying()) player.pause();
        paused = true;
        setSessionState(PlaybackState.STATE_PAUSED);
        update();
    }
    private void resume() {
        paused = false;
        // With an unprepared player, only the flag clears, and onPrepared starts playback when it
        // fires.
        if (player != null && prepared) player.start();
        setSessionState(PlaybackState.STATE_PLAYING);
        update();
    }

    private void update() {
        // Pause pushes its own session state, so only the playing state is re-sent here; the
        // notification is reposted only while active, so nothing reappears after stopAll.
        if (active && !paused) setSessionState(PlaybackState.STATE_PLAYING);
        if (active) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4001, notif());
        if (listener != null) handler.post(new Runnable() {
            @Override public void run() { Listener l = listener; if (l != null) l.changed(); }
        });
    }

    private PendingIntent pi(String a, int rc) {
        // Each notification button passes its own request code (1 to 4), so each keeps a separate
        // PendingIntent.
        return PendingIntent.getService(this, rc,
                new Intent(this, QuranPlayerService.class).setAction(a),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notif() {
        // The title shows the ayah number only outside whole mode.
        Store.Surah s = Store.surahs(this).get(surah - 1);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SurahActivity.class).putExtra("n", surah).putExtra("ayah", ayah),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = whole ? "سورة " + s.name : "سورة " + s.name + " - الآية " + Ui.ar(ayah + "");
        b.setSmallIcon(R.drawable.ic_notif).setColor(0xFF087F5B)
                .setContentTitle(title)
                .setContentText((rec == null ? "" : rec.name) + (whole ? " • تلاوة متصلة" : ""))
                .setContentIntent(open).setOngoing(!paused).setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_back), "السابقة", pi(PREV, 1)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, paused ? R.drawable.ic_play : R.drawable.ic_pause),
                paused ? "تشغيل" : "إيقاف مؤقت", pi(TOGGLE, 2)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_back), "التالية", pi(NEXT, 3)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_info), "إنهاء", pi(STOP, 4)).build());
        // The compact view shows the first three actions: previous, play/pause and next.
        Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (session != null) ms.setMediaSession(session.getSessionToken());
        b.setStyle(ms);
        return b.build();
    }

    private void release() {
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        if (nextMp != null) { try { nextMp.release(); } catch (Exception ignored) {} nextMp = null; }
        // prepared resets together with the players, so no prepared-only call reaches a released
        // object.
        prepared = false;
    }

    private void stopAll() {
        // Players go first, then state, timers, focus, Wi-Fi lock, receiver and session; the
        // listener is told after active becomes false, and the service stops last.
        release();
        active = false; paused = false; posMs = 0; durMs = 0;
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(sleepStop); sleepAt = 0;
        try { audioManager.abandonAudioFocus(focus); } catch (Exception ignored) {}
        if (wifi != null && wifi.isHeld()) wifi.release();
        wifi = null;
        if (noisyReg) { try { unregisterReceiver(noisy); } catch (Exception ignored) {} noisyReg = false; }
        if (session != null) { try { session.setActive(false); session.release(); } catch (Throwable ignored) {} session = null; }
        Listener l = listener;
        if (l != null) l.changed();
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Releases the players and session and clears active if the service is destroyed without
        // going through stopAll.
        release();
        active = false;
        if (session != null) { try { session.release(); } catch (Throwable ignored) {} session = null; }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the UI talks to the service through intents and the static fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onTaskRemoved(Intent rootIntent) { }
}
