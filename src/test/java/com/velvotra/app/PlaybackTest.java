/*
 * Drives the recitation service from the reader, adhkar, hifz and player screens, and checks which
 * source the service's MediaPlayer holds and what its static fields say. Before each test a local
 * HTTP stub is started and its address goes into the "velvotra.cdn" property. Every media source
 * is made to decode as one second of audio, so idling the main looper by about a second finishes
 * one ayah or one surah. Each player created is recorded so a test can count hand-offs. The
 * service's state is read from static fields, so tearDown must stop the stub and reset Host before
 * the next test.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cdn.CdnStub;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * host.deliver() follows each click before the service's state is asserted, and host.service()
     * gives the running service to playing().
     */
    private final Host host = new Host();
    /**
     * Filled by the create listener set in standIn; the hifz test compares its size before and
     * after a repeat.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Tests that never call Reciters.set expect alafasy's URLs, so ALL[0] acts as the default
     * reciter here.
     */
    private final Reciters.Reciter alafasy = Reciters.ALL[0], husary = Reciters.ALL[1];
    private HttpServer cdn;

    @Before public void standIn() throws Exception {
        // The actual port is read back from the server's address rather than assumed.
        cdn = CdnStub.start(0);
        System.setProperty("velvotra.cdn", "http://127.0.0.1:" + cdn.getAddress().getPort());
        // The host's part: every recitation decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(src -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener sees each MediaPlayer as it is created, including the extra players made
        // for repeats or chained hand-offs.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    @After public void tearDown() throws Exception {
        cdn.stop(0);
        // The create listener is cleared so that players made after this test are not added to
        // this instance's list.
        ShadowMediaPlayer.setCreateListener(null);
        Host.reset();
    }

    /**
     * Runs every main-looper task due within ms of simulated time; with one-second media, 1000 ms
     * ends one item.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The source the service plays now, null when nothing sounds. A next player that the service
     * chained for a gapless hand-off is started here, as the platform starts it.
     */
    private DataSource playing() throws Exception {
        QuranPlayerService svc = host.service(QuranPlayerService.class);
        // The service keeps its current MediaPlayer in a private field named "player", read here
        // by reflection.
        Field f = QuranPlayerService.class.getDeclaredField("player");
        f.setAccessible(true);
        MediaPlayer mp = svc == null ? null : (MediaPlayer) f.get(svc);
        if (mp == null) return null;
        ShadowMediaPlayer s = shadowOf(mp);
        // The paused check keeps this helper from starting a player the user paused, so playing()
        // returns null while paused, as the player-screen test expects.
        if (s.getState() == ShadowMediaPlayer.State.PREPARED && !QuranPlayerService.paused) mp.start();
        // A player that is stopped, completed or not yet started yields null, not its source.
        return s.isReallyPlaying() ? s.getDataSource() : null;
    }

    private static DataSource src(String s) { return DataSource.toDataSource(s); }

    /**
     * Converts 1-based surah and ayah to the zero-based list index and ayah index
     * AudioStore.global takes; global(2, 255) passes Store.surahs(app).get(1) and 254.
     */
    private int global(int surah, int ayah) { return AudioStore.global(Store.surahs(app).get(surah - 1), ayah - 1); }

    private void store(Reciters.Reciter r, int surah, int ayah) throws Exception {
        // Writes the file at the same path AudioStore.file gives the service, so the service finds
        // the ayah stored; its 2000 zero bytes only need to exist, since every source decodes as
        // one second anyway.
        File f = AudioStore.file(app, r.edition, global(surah, ayah));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[2000]); }
    }

    /** Taps the play icon of the ayah row with that surah:ayah label. */
    private void playRow(SurahActivity a, String label) {
        ((ViewGroup) Views.find(a, label).getParent()).getChildAt(0).performClick();
        // Without deliver the service would not yet have acted on the click when the caller
        // asserts.
        host.deliver();
    }

    @Test public void anAyahPlaysFromTheStandInThenFromItsStoredFile() throws Exception {
        // Opened at ayah 255, whose row then heads the list.
        Host.touchMode();
        SurahActivity a = Robolectric.buildActivity(SurahActivity.class,
                new Intent().putExtra("n", 2).putExtra("ayah", 255)).setup().get();
        // Runs the posted work of the just-built activity so the row for 2:255 exists before it is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        playRow(a, "٢:٢٥٥");
        assertTrue(QuranPlayerService.playingNow());
        assertEquals(2, QuranPlayerService.surah);
        assertEquals(255, QuranPlayerService.ayah);
        // Nothing is stored yet, so the ayah plays from the stub's URL.
        assertEquals(src(AudioStore.url(alafasy, global(2, 255))), playing());
        // 1100 ms passes the one-second length, so the single ayah completes and the service goes
        // inactive.
        idle(1100);
        assertFalse(QuranPlayerService.active);

        store(alafasy, 2, 255);
        playRow(a, "٢:٢٥٥");
        // The same tap now plays the stored file's path instead of the URL.
        assertEquals(src(AudioStore.file(app, alafasy.edition, global(2, 255)).getPath()), playing());
    }

    @Test public void withNoFileAndNoNetworkTheErrorIsShown() throws Exception {
        // Only ayah 1 of surah 112 is stored and the network is removed, so the first ayah can
        // play and the second cannot.
        Reciters.set(app, husary.edition);
        store(husary, 112, 1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SurahActivity a = Robolectric.buildActivity(SurahActivity.class, new Intent().putExtra("n", 112)).setup().get();
        Views.click(a, "تشغيل السورة");
        host.deliver();
        // The first ayah plays from its stored file even with no network.
        assertEquals(src(AudioStore.file(app, husary.edition, global(112, 1)).getPath()), playing());
        idle(1100);
        assertFalse(QuranPlayerService.active);
        idle(900);
        // The message is checked only after a further 900 ms, two seconds from the start.
        assertEquals("الآية غير محمّلة ولا يوجد إنترنت", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aRangePlaysAyahByAyahAndAHifzRepeatPlaysThreeTimes() throws Exception {
        Reciters.set(app, husary.edition);
        AdhkarActivity adhkar = Robolectric.buildActivity(AdhkarActivity.class).setup().get();
        Views.click(adhkar, "استمع بصوت");
        host.deliver();
        // The adhkar button plays a one-ayah range, from and to both 255.
        assertEquals(255, QuranPlayerService.from);
        assertEquals(255, QuranPlayerService.to);
        assertEquals(src(AudioStore.url(husary, 262)), playing());
        View ikhlas = AdhkarTest.button(AdhkarTest.card(adhkar, "سورة الإخلاص"), "استمع بصوت");
        ikhlas.performClick();
        host.deliver();
        // Each 1000 ms idle ends one ayah and moves to the next, 1 through 4, after which the
        // service stops.
        for (int ayah = 1; ayah <= 4; ayah++) {
            assertEquals(ayah, QuranPlayerService.ayah);
            assertEquals(src(AudioStore.url(husary, global(112, ayah))), playing());
            idle(1000);
        }
        assertFalse(QuranPlayerService.active);

        HifzSessionActivity hifz = Robolectric.buildActivity(HifzSessionActivity.class,
                new Intent().putExtra("mode", "learn").putExtra("surah", 113).putExtra("from", 2).putExtra("to", 5)).setup().get();
        Views.click(hifz, "استمع ثلاث مرات");
        host.deliver();
        // Taken after the first play has started, so only the players made for the repeats are
        // counted.
        int before = players.size();
        for (int i = 0; i < 3; i++) {
            assertTrue(QuranPlayerService.active);
            assertEquals(src(AudioStore.url(husary, global(113, 2))), playing());
            idle(1000);
        }
        assertFalse(QuranPlayerService.active);
        // Three plays of ayah 2 of surah 113 add two players beyond the first.
        assertEquals(before + 2, players.size());
    }

    @Test public void playerScreenControlsDriveTheService() throws Exception {
        // The reader's whole-surah button opens the player; back from it, the button stops the recitation.
        org.robolectric.android.controller.ActivityController<SurahActivity> r =
                Robolectric.buildActivity(SurahActivity.class, new Intent().putExtra("n", 112)).setup();
        Views.click(r.get(), "تلاوة السورة كاملة");
        host.deliver();
        // The whole-surah click starts PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), shadowOf(r.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming takes the reader back through onResume, as on return from the
        // player, before its stop button is clicked.
        r.pause().resume();
        Views.click(r.get(), "إيقاف التلاوة المتصلة");
        host.deliver();
        assertFalse(QuranPlayerService.active);

        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("n", 112)).setup().get();
        Views.click(p, "تشغيل أو إيقاف");
        host.deliver();
        // Whole-surah mode plays the surah URL rather than per-ayah URLs.
        assertTrue(QuranPlayerService.whole);
        assertEquals(src(AudioStore.surahUrl(alafasy, 112)), playing());

        Views.click(p, "تشغيل أو إيقاف");
        host.deliver();
        assertTrue(QuranPlayerService.paused);
        // Pausing leaves playing() null because the helper never starts a paused player.
        assertNull(playing());
        Views.click(p, "تشغيل أو إيقاف");
        host.deliver();
        assertFalse(QuranPlayerService.paused);

        Views.click(p, "التالي");
        host.deliver();
        // Next moves to surah 113; previous returns to 112.
        assertEquals(src(AudioStore.surahUrl(alafasy, 113)), playing());
        Views.click(p, "السابق");
        host.deliver();
        assertEquals(src(AudioStore.surahUrl(alafasy, 112)), playing());

        // Lets posted UI work run before the wave view is located and measured.
        idle(600);
        View wave = null;
        for (View v : Views.all(p)) if (v instanceof PlayerActivity.WaveView) wave = v;
        long t = SystemClock.uptimeMillis();
        // A tap in the middle of the wave seeks to half the recitation.
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wave.getWidth() / 2f, 5, 0));
        host.deliver();
        // Half the 1000 ms media length set in standIn gives 500.
        assertEquals(500, QuranPlayerService.posMs);

        Views.click(p, "مؤقت النوم");
        // The second dialog item sets the timer for five minutes, checked to within a second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.deliver();
        assertEquals(System.currentTimeMillis() + 5 * 60000L, QuranPlayerService.sleepAt, 1000);

        Views.click(p, "تكرار");
        assertTrue(QuranPlayerService.repeatOne);
        idle(1000);
        // With repeat on, after the surah ends the same surah 112 plays again.
        assertEquals(src(AudioStore.surahUrl(alafasy, 112)), playing());
        // Repeat is turned off first so that shuffle, not repeat, chooses what follows.
        Views.click(p, "تكرار");
        Views.click(p, "خلط");
        assertTrue(QuranPlayerService.shuffle);
        idle(1000);
        assertNotEquals(112, QuranPlayerService.surah);
        // Shuffle picks another surah and plays its whole-surah URL.
        assertEquals(src(AudioStore.surahUrl(alafasy, QuranPlayerService.surah)), playing());

        // Idling five minutes reaches the sleep time set earlier, so the service stops.
        idle(5 * 60000L);
        assertFalse(QuranPlayerService.active);
    }
}
