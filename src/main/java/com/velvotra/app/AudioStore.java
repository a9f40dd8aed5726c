/*
 * Maps a reciter edition plus an ayah or surah number to a remote URL, whose base comes from the
 * velvotra.cdn system property, and to a local file under the app's files directory. Single ayahs
 * live at audio/<edition>/<globalAyah>.mp3 and whole surahs at surah/<edition>/<n>.mp3. The
 * presence checks treat small files as absent. The counting, size and delete helpers walk the same
 * directories, so any download code must write to exactly this layout.
 */
package com.velvotra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Per-ayah and whole-surah MP3 audio: remote URLs and local storage. */
public class AudioStore {

    /** The recitation CDN; the system property velvotra.cdn points it elsewhere (README). */
    static String cdn() { return System.getProperty("velvotra.cdn", "https://cdn.islamic.network"); }

    /** Remote stream URL for [ayah] in [reciter] (cdn.islamic.network). */
    public static String url(Reciters.Reciter r, int ayah) {
        // Example: kbps 128, edition E and ayah 7 give cdn() + "/quran/audio/128/E/7.mp3"; the
        // ayah here is the global number, not the index inside the surah.
        return cdn() + "/quran/audio/" + r.kbps + "/" + r.edition + "/" + ayah + ".mp3";
    }

    /** Global ayah number from surah + local ayah index (0-based). */
    public static int global(Store.Surah s, int localIndex) {
        // start acts as an offset one below the surah's first global ayah. With start 7,
        // localIndex 0 gives 8 and localIndex 2 gives 10.
        return s.start + localIndex + 1;
    }

    public static File dir(Context c, String edition) {
        return new File(new File(c.getFilesDir(), "audio"), edition);
    }

    public static File file(Context c, String edition, int ayahGlobal) {
        return new File(dir(c, edition), ayahGlobal + ".mp3");
    }

    /** True only if we actually have a reasonably-sized file (not a truncated/error page). */
    public static boolean has(Context c, String edition, int ayahGlobal) {
        File f = file(c, edition, ayahGlobal);
        // A file of 1000 bytes or less counts as missing, so partial downloads and short error
        // responses are treated as not downloaded.
        return f.exists() && f.length() > 1000;
    }

    public static int downloaded(Context c, String edition, Store.Surah s) {
        int n = 0;
        // Checks every ayah of the surah through has(), so the result runs from 0 to s.count and
        // skips undersized files.
        for (int i = 0; i < s.count; i++) if (has(c, edition, global(s, i))) n++;
        return n;
    }

    public static long bytes(Context c, String edition) {
        // listFiles returns null when the directory does not exist yet, which yields 0. Only names
        // ending in .mp3 are summed.
        File[] fs = dir(c, edition).listFiles();
        long sum = 0;
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".mp3")) sum += f.length();
        return sum;
    }

    public static int files(Context c, String edition) {
        File[] fs = dir(c, edition).listFiles();
        int n = 0;
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".mp3")) n++;
        return n;
    }

    public static void deleteSurah(Context c, String edition, Store.Surah s) {
        // Each ayah file is deleted by its derived path, and the delete result is ignored, so
        // ayahs that were never downloaded cause no error.
        for (int i = 0; i < s.count; i++) file(c, edition, global(s, i)).delete();
    }

    public static void deleteAll(Context c, String edition) {
        // Removes every file in the edition directory whatever its extension, unlike bytes() and
        // files(), which only count .mp3 names. The directory itself is kept.
        File[] fs = dir(c, edition).listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    /** True when a network connection is available. */
    public static boolean online(Context c) {
        try {
            // Any RuntimeException while querying connectivity is reported as offline.
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (RuntimeException ignored) { return false; }
    }

    // ---------- Whole-surah (continuous) audio: Alafasy / Abdul Basit only ----------
    // cdn.islamic.network/quran/audio-surah/128/<edition>/<surahNumber>.mp3

    public static boolean hasSurahAudio(Reciters.Reciter r) {
        // Only these two editions report whole-surah audio; every other edition returns false.
        return "ar.alafasy".equals(r.edition) || "ar.abdulbasitmurattal".equals(r.edition);
    }

    public static String surahUrl(Reciters.Reciter r, int surahNumber) {
        // The bitrate segment is fixed at 128 here, whatever the reciter's kbps is.
        return cdn() + "/quran/audio-surah/128/" + r.edition + "/" + surahNumber + ".mp3";
    }

    public static File surahDir(Context c, String edition) {
        return new File(new File(c.getFilesDir(), "surah"), edition);
    }

    public static File surahFile(Context c, String edition, int surahNumber) {
        return new File(surahDir(c, edition), surahNumber + ".mp3");
    }

    public static boolean hasSurah(Context c, String edition, int surahNumber) {
        File f = surahFile(c, edition, surahNumber);
        return f.exists() && f.length() > 10000;   // whole-surah files are larger; reject error pages
    }

    public static String size(long bytes) {
        // Sizes below 1 MiB are shown in KB with no decimals, larger ones in MB with one decimal;
        // 1572864 bytes gives "1.5" MB. String.format uses the device's default locale.
        return Ui.ar(bytes < 1024 * 1024
                ? String.format("%.0f ك.ب", bytes / 1024.0)
                : String.format("%.1f م.ب", bytes / (1024.0 * 1024.0)));
    }
}
