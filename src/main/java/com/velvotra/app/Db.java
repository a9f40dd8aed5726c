/*
 * Keeps the app's records in one SQLite database through a single shared helper: an event log,
 * Quran bookmarks, dhikr sessions, memorization progress and per-day worship acts. Most daily
 * tables are keyed by a yyyy-MM-dd string produced by day(), so callers pass those strings back
 * in. Setters use replace-on-conflict upserts, and most delete the row when given zero or blank
 * input, so "nothing recorded" means no row. Schema creation is split into helpers with IF NOT
 * EXISTS so onCreate and onUpgrade share them. Favourite surahs live in shared preferences through
 * Store rather than in SQLite.
 */
package com.velvotra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Db extends SQLiteOpenHelper {
    /**
     * The schema version drives onUpgrade, and a new table set needs a matching oldVersion branch
     * there.
     */
    public static final int VERSION = 4;
    /**
     * Created lazily by get and shared by all callers for the life of the process.
     */
    private static Db instance;
    /**
     * Index in this array equals the prayer column stored in salah_log and the index returned by
     * salahDay.
     */
    public static final String[] PRAYERS = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    /**
     * Index equals the state value stored in salah_log, and index 0 is never stored.
     */
    public static final String[] SALAH_STATES = {"لم أسجل", "جماعة", "في وقتها", "فاتت", "قضاء"};
    private final Context ctx;

    /**
     * Synchronized so concurrent first calls build only one helper, and it holds the application
     * context so no activity is retained.
     */
    public static synchronized Db get(Context ctx) {
        if (instance == null) instance = new Db(ctx.getApplicationContext());
        return instance;
    }

    private Db(Context ctx) {
        // Changing the file name would open a separate, empty database.
        super(ctx, "rafiqi.db", null, VERSION);
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // alarm_log is created only here, and onUpgrade never creates it.
        db.execSQL("CREATE TABLE alarm_log(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, kind TEXT, prayer TEXT, note TEXT)");
        // These helpers are also called from onUpgrade, which their IF NOT EXISTS clauses allow.
        createBookmarkTasbihTables(db);
        createHifzTables(db);
        createDailyLogTables(db);
    }

    private static void createBookmarkTasbihTables(SQLiteDatabase db) {
        // UNIQUE(surah, ayah) is what lets toggleBookmark's CONFLICT_IGNORE drop a duplicate
        // insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks(id INTEGER PRIMARY KEY AUTOINCREMENT, surah INTEGER, ayah INTEGER, ts INTEGER, UNIQUE(surah, ayah))");
        db.execSQL("CREATE TABLE IF NOT EXISTS tasbih_log(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, dhikr TEXT, cnt INTEGER)");
    }

    private static void createHifzTables(SQLiteDatabase db) {
        // One row per ayah, keyed by surah and ayah, which markHifz overwrites whole on each
        // review.
        db.execSQL("CREATE TABLE IF NOT EXISTS hifz(" +
                "surah INTEGER, ayah INTEGER, status INTEGER DEFAULT 0," +
                " reps INTEGER DEFAULT 0, last_review INTEGER DEFAULT 0," +
                " next_review INTEGER DEFAULT 0, PRIMARY KEY(surah, ayah))");
        // One tally row per calendar day, created by logHifzDay.
        db.execSQL("CREATE TABLE IF NOT EXISTS hifz_day(day TEXT PRIMARY KEY," +
                " ayahs INTEGER DEFAULT 0, ts INTEGER)");
    }

    /** Daily-act tracking tables — all keyed by a yyyy-MM-dd DAY string. */
    private static void createDailyLogTables(SQLiteDatabase db) {
        // The composite key allows one state per prayer per day, so setSalah overwrites that state
        // rather than adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS salah_log(day TEXT, prayer INTEGER, "
                + "state INTEGER, ts INTEGER, PRIMARY KEY(day, prayer))");
        db.execSQL("CREATE TABLE IF NOT EXISTS fast_log(day TEXT PRIMARY KEY, "
                + "kind INTEGER, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS gratitude(day TEXT PRIMARY KEY, "
                + "body TEXT, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sadaqah(day TEXT PRIMARY KEY, "
                + "note TEXT, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS challenge(day TEXT PRIMARY KEY, "
                + "done INTEGER, ts INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: from version 1 all three helpers run, and from version 3 only
        // the daily-log tables are added.
        if (oldVersion < 2) createBookmarkTasbihTables(db);
        if (oldVersion < 3) createHifzTables(db);
        if (oldVersion < 4) createDailyLogTables(db);
    }

    // ---- Bookmarks -------------------------------------------------------

    public boolean isBookmarked(int surah, int ayah) {
        // Selects a constant only to test whether the row exists.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM bookmarks WHERE surah=? AND ayah=?",
                new String[]{surah + "", ayah + ""});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** Toggles a bookmark; returns the new state. */
    public boolean toggleBookmark(int surah, int ayah) {
        // The existence check decides the direction, so the return value is the state after the
        // toggle.
        if (isBookmarked(surah, ayah)) {
            getWritableDatabase().delete("bookmarks", "surah=? AND ayah=?",
                    new String[]{surah + "", ayah + ""});
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("surah", surah);
        cv.put("ayah", ayah);
        cv.put("ts", System.currentTimeMillis());
        // If the row already exists, CONFLICT_IGNORE skips the insert without an error and the
        // method still reports true.
        getWritableDatabase().insertWithOnConflict("bookmarks", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }

    /**
     * Each element is {surah, ayah}, with the most recently bookmarked first.
     */
    public List<int[]> bookmarks() {
        List<int[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT surah, ayah FROM bookmarks ORDER BY ts DESC", null);
        while (c.moveToNext()) out.add(new int[]{c.getInt(0), c.getInt(1)});
        c.close();
        return out;
    }

    // ---- Tasbih ----------------------------------------------------------

    /** Saves one completed dhikr session. */
    public void logTasbih(String dhikr, int count) {
        // Zero or negative counts are not stored.
        if (count <= 0) return;
        ContentValues cv = new ContentValues();
        cv.put("ts", System.currentTimeMillis());
        cv.put("dhikr", dhikr);
        cv.put("cnt", count);
        getWritableDatabase().insert("tasbih_log", null, cv);
    }

    /** Total tasbih count per calendar day, newest first: [date "yyyy-MM-dd", total]. */
    public List<String[]> tasbihDays(int limit) {
        List<String[]> out = new ArrayList<>();
        // ts is in milliseconds, so it is divided by 1000 for unixepoch, and 'localtime' groups
        // rows by the device's local day. The SUM column is read back as text.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT strftime('%Y-%m-%d', ts/1000, 'unixepoch', 'localtime') d, "
                        + "SUM(cnt) FROM tasbih_log GROUP BY d ORDER BY d DESC LIMIT " + limit,
                null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    // ---- Hifz ------------------------------------------------------------

    /** Records a review: "got it" marks the ayah memorized and increments its
     *  repetitions, otherwise it is marked for relearning with reps reset.
     *  The caller passes the next review time. */
    public void markHifz(int surah, int ayah, boolean got, long nextReview) {
        long now = System.currentTimeMillis();
        // The earlier reps value is read first so a success can add to it. With stored reps 3, got
        // gives 4 and status 1, while a miss gives 0 and status 2. An untracked ayah starts from
        // 0, so its first success stores 1.
        SQLiteDatabase db = getReadableDatabase();
        Cursor prev = db.rawQuery(
                "SELECT status, reps FROM hifz WHERE surah=? AND ayah=?",
                new String[]{surah + "", ayah + ""});
        int oldStatus = 0; int oldReps = 0;
        if (prev.moveToFirst()) {
            oldStatus = prev.getInt(0);
            oldReps = prev.getInt(1);
        }
        prev.close();
        int reps = got ? oldReps + 1 : 0;
        int status = got ? 1 : 2;
        ContentValues cv = new ContentValues();
        cv.put("surah", surah);
        cv.put("ayah", ayah);
        cv.put("status", status);
        cv.put("reps", reps);
        cv.put("last_review", now);
        cv.put("next_review", nextReview);
        // CONFLICT_REPLACE rewrites every column of the (surah, ayah) row, including the
        // caller-supplied next_review.
        getWritableDatabase().insertWithOnConflict("hifz", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
        // Each successful review counts toward today's tally.
        logHifzDay(got ? 1 : 0);
    }

    /** {status, reps, nextReviewMillis} or null when untracked. */
    public long[] hifzState(int surah, int ayah) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT status, reps, next_review FROM hifz WHERE surah=? AND ayah=?",
                new String[]{surah + "", ayah + ""});
        long[] out = null;
        // Status and reps are widened to long so one array can also carry the millisecond
        // next_review.
        if (c.moveToFirst()) out = new long[]{c.getInt(0), c.getInt(1), c.getLong(2)};
        c.close();
        return out;
    }

    /** [memorized, total] for one surah. */
    public int[] hifzCounts(int surah) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT SUM(CASE WHEN status=1 THEN 1 ELSE 0 END), COUNT(*)"
                        + " FROM hifz WHERE surah=?",
                new String[]{surah + ""});
        int[] out = {0, 0};
        if (c.moveToFirst()) out = new int[]{c.getInt(0), c.getInt(1)};
        c.close();
        return out;
    }

    public int hifzTotal() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM hifz WHERE status=1", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /** Ayahs whose next_review falls at or before {@code due} millis,
     *  oldest-due first. */
    public List<int[]> hifzDue(long due, int limit) {
        List<int[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT surah, ayah FROM hifz WHERE next_review>0 "
                        + "AND next_review<=? ORDER BY next_review ASC LIMIT " + limit,
                new String[]{due + ""});
        while (c.moveToNext()) out.add(new int[]{c.getInt(0), c.getInt(1)});
        c.close();
        return out;
    }

    /** Ensures today's row exists in the daily tally and adds the given
     *  ayah count to it. */
    private void logHifzDay(int ayahs) {
        // Locale.US keeps the digits ASCII so this key matches the strings day() produces.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        // INSERT OR IGNORE creates today's row with 0 only once. A failed review, which passes 0,
        // still creates the row, so the day appears in hifzDays with a zero count.
        getWritableDatabase().execSQL(
                "INSERT OR IGNORE INTO hifz_day(day, ayahs, ts) VALUES(?,0,?)",
                new Object[]{day, System.currentTimeMillis()});
        // The increment is skipped for zero, leaving only the row creation.
        if (ayahs > 0) {
            getWritableDatabase().execSQL(
                    "UPDATE hifz_day SET ayahs=ayahs+? WHERE day=?",
                    new Object[]{ayahs, day});
        }
    }

    /** [date "yyyy-MM-dd", ayahs reviewed] newest first — same shape as
     *  {@link #tasbihDays}. */
    public List<String[]> hifzDays(int limit) {
        List<String[]> out = new ArrayList<>();
        // Fixed-width yyyy-MM-dd strings sort lexicographically in date order, so DESC gives
        // newest first.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, ayahs FROM hifz_day ORDER BY day DESC LIMIT " + limit, null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    // ---- Daily acts ------------------------------------------------------

    public static String today() { return day(0); }

    /** A calendar day {@code daysAgo} days back as yyyy-MM-dd, using the
     *  device calendar. */
    public static String day(int daysAgo) {
        // Calendar.add rolls over month and year boundaries, so 0 is today, 1 is yesterday, and a
        // negative value gives a future day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(c.getTime());
    }

    // Salah — state 0 = not recorded, 1 = in congregation, 2 = on time,
    //          3 = missed, 4 = made up (qada).

    public void setSalah(String d, int prayer, int state) {
        // A state of 0 or below removes the row, so "not recorded" is stored as absence.
        if (state <= 0) {
            getWritableDatabase().delete("salah_log", "day=? AND prayer=?",
                    new String[]{d, prayer + ""});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("day", d);
        cv.put("prayer", prayer);
        cv.put("state", state);
        cv.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("salah_log", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The 5 prayer states for one day, indexed by prayer (0 = Fajr … 4 = Isha). */
    public int[] salahDay(String d) {
        // Prayers with no row stay 0, and a row whose prayer index falls outside 0 to 4 is
        // ignored.
        int[] out = new int[5];
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT prayer, state FROM salah_log WHERE day=?",
                new String[]{d});
        while (c.moveToNext()) {
            int p = c.getInt(0);
            if (p >= 0 && p < 5) out[p] = c.getInt(1);
        }
        c.close();
        return out;
    }

    /** Count of recorded prayers per state over the last n days. */
    public int[] salahStats(int days) {
        // Each state s from 1 to 4 lands at out[s-1], and state 0 never reaches the table.
        int[] out = new int[4]; // 0 jamaa, 1 on time, 2 missed, 3 qadaa
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT state, COUNT(*) FROM salah_log WHERE day>=? "
                        + "GROUP BY state", new String[]{day(days - 1)});
        while (c.moveToNext()) {
            int s = c.getInt(0);
            if (s >= 1 && s <= 4) out[s - 1] = c.getInt(1);
        }
        c.close();
        return out;
    }

    // Fasting — kind 0 = none.

    public void setFast(String d, int kind) {
        // A kind of 0 or below deletes the day's row, matching the "0 = none" rule.
        if (kind <= 0) {
            getWritableDatabase().delete("fast_log", "day=?", new String[]{d});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("day", d);
        cv.put("kind", kind);
        cv.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("fast_log", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int fastKind(String d) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT kind FROM fast_log WHERE day=?", new String[]{d});
        // Returns 0 when no row exists for the day.
        int k = 0;
        if (c.moveToFirst()) k = c.getInt(0);
        c.close();
        return k;
    }

    /** How many of the last n days were fasted with the given kind. */
    public int fastCount(int kind, int days) {
        // Uses the same days - 1 cutoff as salahStats, so days = 1 checks only today.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM fast_log WHERE kind=? AND day>=?",
                new String[]{kind + "", day(days - 1)});
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /** Fasting days, newest first: [day, kind]. */
    public List<String[]> fastDays(int limit) {
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, kind FROM fast_log ORDER BY day DESC LIMIT " + limit,
                null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    // Gratitude — one line a day.

    public void setGratitude(String d, String body) {
        // Null or whitespace-only text deletes the day's entry, and the stored text is trimmed.
        if (body == null || body.trim().isEmpty()) {
            getWritableDatabase().delete("gratitude", "day=?", new String[]{d});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("day", d);
        cv.put("body", body.trim());
        cv.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("gratitude", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String gratitude(String d) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT body FROM gratitude WHERE day=?", new String[]{d});
        // Returns null when nothing is stored for the day.
        String s = null;
        if (c.moveToFirst()) s = c.getString(0);
        c.close();
        return s;
    }

    /** Newest first, [day, body] per row. */
    public List<String[]> gratitudeList(int limit) {
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, body FROM gratitude ORDER BY day DESC LIMIT " + limit,
                null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    // Sadaqah — one note per day.

    public void setSadaqah(String d, String note) {
        // Same rule as setGratitude: blank removes the entry, and the stored note is trimmed.
        if (note == null || note.trim().isEmpty()) {
            getWritableDatabase().delete("sadaqah", "day=?", new String[]{d});
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("day", d);
        cv.put("note", note.trim());
        cv.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("sadaqah", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String sadaqah(String d) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT note FROM sadaqah WHERE day=?", new String[]{d});
        String s = null;
        if (c.moveToFirst()) s = c.getString(0);
        c.close();
        return s;
    }

    /**
     * Counts every day with a stored note, with no date window.
     */
    public int sadaqahCount() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM sadaqah", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    /** Newest first, [day, note] per row. */
    public List<String[]> sadaqahList(int limit) {
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, note FROM sadaqah ORDER BY day DESC LIMIT " + limit,
                null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return out;
    }

    // Daily challenge.

    public void setChallenge(String d, boolean done) {
        // A false value is stored as 0 rather than deleted, and challengeDone treats 0 and a
        // missing row alike.
        ContentValues cv = new ContentValues();
        cv.put("day", d);
        cv.put("done", done ? 1 : 0);
        cv.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("challenge", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean challengeDone(String d) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT done FROM challenge WHERE day=?", new String[]{d});
        // The && short-circuits, so getInt is never called on an empty cursor.
        boolean done = c.moveToFirst() && c.getInt(0) == 1;
        c.close();
        return done;
    }

    /** Consecutive days kept, counting back from today (at most 400). */
    public int challengeStreak() {
        int streak = 0;
        // Runs one query per day and stops at the first day not done, so the streak is 0 when
        // today is not done, even if yesterday was.
        for (int i = 0; i < 400; i++) {
            if (challengeDone(day(i))) { streak++; }
            else break;
        }
        return streak;
    }

    // Favorite surahs.

    public boolean isFavSurah(int surah) {
        // One boolean preference key per surah, such as favs_2 for surah 2.
        return Store.prefs(ctx).getBoolean("favs_" + surah, false);
    }

    public boolean toggleFavSurah(int surah) {
        boolean now = !isFavSurah(surah);
        Store.prefs(ctx).edit().putBoolean("favs_" + surah, now).apply();
        return now;
    }

    public List<Integer> favSurahs() {
        List<Integer> out = new ArrayList<>();
        // Checks surah numbers 1 to 114 one key at a time and returns them in ascending order.
        for (int s = 1; s <= 114; s++) if (isFavSurah(s)) out.add(s);
        return out;
    }

    // ---- Log -------------------------------------------------------------

    public void log(String kind, String prayer, String note) {
        ContentValues cv = new ContentValues();
        cv.put("ts", System.currentTimeMillis());
        cv.put("kind", kind);
        cv.put("prayer", prayer);
        cv.put("note", note);
        // Each insert is followed by a trim to the 200 highest ids.
        getWritableDatabase().insert("alarm_log", null, cv);
        getWritableDatabase().execSQL(
                "DELETE FROM alarm_log WHERE id NOT IN (SELECT id FROM alarm_log ORDER BY id DESC LIMIT 200)");
    }

    public List<String[]> recentLog(int limit) {
        List<String[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,kind,prayer,note FROM alarm_log ORDER BY id DESC LIMIT " + limit, null);
        while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        c.close();
        return out;
    }

    /** Clears every stored record — events, bookmarks, dhikr, hifz, salah,
     *  fasting, gratitude, sadaqah, the daily challenge — plus the downloaded
     *  recitations of every reciter. */
    public void wipe(Context ctx) {
        // Each DELETE removes rows but keeps the tables. SQLite's AUTOINCREMENT counters are not
        // reset, so new ids continue from their previous maximum.
        getWritableDatabase().execSQL("DELETE FROM alarm_log");
        getWritableDatabase().execSQL("DELETE FROM bookmarks");
        getWritableDatabase().execSQL("DELETE FROM tasbih_log");
        getWritableDatabase().execSQL("DELETE FROM hifz");
        getWritableDatabase().execSQL("DELETE FROM hifz_day");
        getWritableDatabase().execSQL("DELETE FROM salah_log");
        getWritableDatabase().execSQL("DELETE FROM fast_log");
        getWritableDatabase().execSQL("DELETE FROM gratitude");
        getWritableDatabase().execSQL("DELETE FROM sadaqah");
        getWritableDatabase().execSQL("DELETE FROM challenge");
        // The downloaded audio of each reciter in Reciters.ALL is removed by its edition through
        // AudioStore.
        for (Reciters.Reciter r : Reciters.ALL) AudioStore.deleteAll(ctx, r.edition);
    }
}
