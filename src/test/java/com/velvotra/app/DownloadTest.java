/*
 * Checks offline recitation downloads against a local HTTP server started by CdnStub, whose
 * address goes into the velvotra.cdn system property. A surah screen or the reciters screen queues
 * surahs on DownloadService, and Host.deliver runs the service. The tests wait for its static
 * running flag to clear before they read error, queue and the files AudioStore keeps for the first
 * reciter's edition. They cover a full surah, a failing ayah, cancelling, and queueing the whole
 * Quran with deletion and choosing a reciter.
 */
package com.velvotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cdn.CdnStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private HttpServer cdn;
    private final String edition = Reciters.ALL[0].edition;

    @Before public void standIn() throws Exception {
        cdn = CdnStub.start(0);
        // The server's port is read back after it starts, so the base URL points at whatever port
        // it bound.
        System.setProperty("velvotra.cdn", "http://127.0.0.1:" + cdn.getAddress().getPort());
    }

    @After public void tearDown() throws Exception {
        // The server stops before Host.reset clears the queue, the flags and the property.
        cdn.stop(0);
        Host.reset();
    }

    private SurahActivity surah(int n) {
        return Robolectric.buildActivity(SurahActivity.class, new Intent().putExtra("n", n)).setup().get();
    }

    /** Lets the reader's 800 ms poll show the download state. */
    private static void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)); }

    /**
     * Runs the queued service start, blocks until the worker clears running, then lets the
     * reader's poll show the final state.
     */
    private void awaitDownloads() throws InterruptedException {
        host.deliver();
        Views.await(() -> !DownloadService.running);
        poll();
    }

    private String[] files() {
        String[] names = AudioStore.dir(app, edition).list();
        // list() returns null when the edition's directory does not exist yet; that counts as no
        // files.
        return names == null ? new String[0] : names;
    }

    @Test public void surahDownloadFetchesEveryAyahThenDeletes() throws Exception {
        SurahActivity a = surah(112);
        Views.click(a, "تحميل للاستماع دون إنترنت");
        assertTrue(DownloadService.isQueued(edition, 112));
        awaitDownloads();
        assertEquals("", DownloadService.error);
        // Surah 112 has four ayahs, so four files are stored; index 111 of the surah list is surah
        // 112.
        assertEquals(4, AudioStore.downloaded(app, edition, Store.surahs(app).get(111)));
        assertEquals(4, files().length);
        assertNotNull(Views.find(a, "محمّلة ✓ (حذف)"));
        Views.click(a, "محمّلة ✓ (حذف)");
        Views.confirm();
        assertEquals(0, AudioStore.downloaded(app, edition, Store.surahs(app).get(111)));
        assertNotNull(Views.find(a, "تحميل للاستماع دون إنترنت"));
    }

    @Test public void aFailingAyahLeavesTheErrorAndNoPartialFile() throws Exception {
        // With the server stopped before the click, the very first ayah request fails.
        cdn.stop(0);
        SurahActivity a = surah(112);
        Views.click(a, "تحميل للاستماع دون إنترنت");
        awaitDownloads();
        assertEquals("فشل تحميل الآية 1 من سورة الإخلاص (تحقق من الإنترنت)", DownloadService.error);
        // The failed ayah leaves no file behind and the queue is emptied.
        assertEquals(0, files().length);
        assertTrue(DownloadService.queue.isEmpty());
    }

    @Test public void cancelStopsTheQueue() throws Exception {
        SurahActivity a = surah(2);
        // Surah 2 has 286 ayahs, which leaves time to cancel partway; surah 3 waits behind it.
        DownloadService.start(app, edition, new int[]{2, 3});
        host.deliver();
        // Waits for the first stored file so the cancel lands mid-download.
        Views.await(() -> files().length > 0);
        poll();
        Views.click(a, "(إلغاء)");
        host.deliver();
        Views.await(() -> !DownloadService.running);
        assertEquals("أُلغي التحميل", DownloadService.error);
        assertTrue(DownloadService.queue.isEmpty());
        // Surah 2 stays short of its 286 files, surah 3 gets none, and no .part file remains.
        assertTrue(AudioStore.downloaded(app, edition, Store.surahs(app).get(1)) < 286);
        assertEquals(0, AudioStore.downloaded(app, edition, Store.surahs(app).get(2)));
        for (String f : files()) assertFalse(f, f.endsWith(".part"));
    }

    @Test public void recitersScreenQueuesTheWholeQuranAndCountsStoredFiles() throws Exception {
        RecitersActivity r = Robolectric.buildActivity(RecitersActivity.class).setup().get();
        Views.click(r, "تحميل القرآن كاملًا");
        Views.confirm();
        // All 114 surahs are queued and a DownloadService start is requested; clearing the queue
        // keeps them from running before the single-surah download below.
        assertEquals(114, DownloadService.queue.size());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        DownloadService.queue.clear();

        DownloadService.start(app, edition, new int[]{112});
        awaitDownloads();
        r = Robolectric.buildActivity(RecitersActivity.class).setup().get();
        // A rebuilt reciters screen counts the four stored files and shows their size as
        // AudioStore.size formats it.
        assertTrue(Views.text(r), Views.text(r).contains("محمّل: ٤ آية (" + AudioStore.size(AudioStore.bytes(app, edition)) + ")"));
        Views.click(r, "حذف المحمّل");
        assertEquals(0, files().length);
        assertTrue(Views.text(r).contains("لا شيء محمّل"));
        // The second choose button selects the second reciter.
        Views.findAll(r, "اختيار").get(1).performClick();
        assertEquals(Reciters.ALL[1].edition, Reciters.current(app).edition);
    }
}
