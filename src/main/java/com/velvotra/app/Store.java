/*
 * Loads bundled assets once into static caches, and reads and writes the user's location in the
 * private rafiqi SharedPreferences file. cities, surahs and adhkar are synchronized lazy loaders:
 * the first call parses the asset and later calls return the same list. ayah and ayahOfDay index
 * into the verse list that surahs fills, so surahs must have run before ayah is used. cats
 * likewise triggers adhkar before returning its map.
 */
package com.velvotra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Data access: bundled assets (cities, Quran, adhkar) plus user data in SharedPreferences. */
public class Store {

    /**
     * Immutable city record; gov is the governorate name for Egyptian entries and a fixed
     * outside-Egypt label for world ones.
     */
    public static class City {
        public final String name, gov; public final double lat, lng; public final String tz;
        public final boolean capital;
        City(String n, String g, double la, double lo, String t, boolean cap) {
            name = n; gov = g; lat = la; lng = lo; tz = t; capital = cap;
        }
    }

    /** Every bundled city in one flat list (Egypt first). */
    private static List<City> cityCache;
    /**
     * The cache is set even when only the fallback city was added, so a failed parse is not
     * retried for the life of the process.
     */
    public static synchronized List<City> cities(Context c) {
        if (cityCache != null) return cityCache;
        List<City> out = new ArrayList<>();
        try {
            // Egyptian cities come from the eg array, grouped by governorate, and all get the
            // Africa/Cairo zone. World cities carry their own tz and are never capitals. A missing
            // cap flag reads as false.
            JSONObject root = new JSONObject(read(c, "cities.json"));
            JSONArray eg = root.getJSONArray("eg");
            for (int i = 0; i < eg.length(); i++) {
                JSONObject g = eg.getJSONObject(i);
                JSONArray cs = g.getJSONArray("cities");
                for (int j = 0; j < cs.length(); j++) {
                    JSONObject ci = cs.getJSONObject(j);
                    out.add(new City(ci.getString("n"), g.getString("gov"),
                            ci.getDouble("la"), ci.getDouble("lo"),
                            "Africa/Cairo", ci.optBoolean("cap")));
                }
            }
            JSONArray world = root.getJSONArray("world");
            for (int i = 0; i < world.length(); i++) {
                JSONObject ci = world.getJSONObject(i);
                out.add(new City(ci.getString("n"), "خارج مصر",
                        ci.getDouble("la"), ci.getDouble("lo"), ci.getString("tz"), false));
            }
        } catch (Exception e) {
            // On a bad asset, fall through to the default city.
        }
        // Guarantees a non-empty list, so callers can take the first entry without a check.
        if (out.isEmpty()) out.add(new City("القاهرة", "القاهرة", 30.0444, 31.2357, "Africa/Cairo", true));
        cityCache = out;
        return out;
    }

    /** Governorate capitals only. */
    public static List<City> governorates(Context c) {
        // Keeps list order; the fallback city is marked capital, so this is non-empty when cities
        // holds only the fallback.
        List<City> out = new ArrayList<>();
        for (City ci : cities(c)) if (ci.capital) out.add(ci);
        return out;
    }

    public static final double DEFAULT_LAT = 30.0444, DEFAULT_LNG = 31.2357; // Cairo

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rafiqi", Context.MODE_PRIVATE);
    }

    /**
     * Mutable holder filled by loc; tz is a time-zone ID string.
     */
    public static class Loc { public double lat, lng; public String label, tz; }
    public static Loc loc(Context c) {
        SharedPreferences p = prefs(c);
        Loc l = new Loc();
        // SharedPreferences has no double type, so coordinates are stored as their raw long bits,
        // and saveLoc must write them the same way. Unset keys fall back to the Cairo coordinates,
        // and an unset tz to the device's default zone.
        l.lat = Double.longBitsToDouble(p.getLong("lat", Double.doubleToLongBits(DEFAULT_LAT)));
        l.lng = Double.longBitsToDouble(p.getLong("lng", Double.doubleToLongBits(DEFAULT_LNG)));
        l.label = p.getString("label", "القاهرة");
        l.tz = p.getString("tz", TimeZone.getDefault().getID());
        return l;
    }
    public static void saveLoc(Context c, double lat, double lng, String label, String tz) {
        // Also sets has_loc. apply writes to disk asynchronously, while reads through the same
        // preferences see the new values at once.
        prefs(c).edit().putLong("lat", Double.doubleToLongBits(lat))
                .putLong("lng", Double.doubleToLongBits(lng))
                .putString("label", label).putString("tz", tz)
                .putBoolean("has_loc", true).apply();
    }

    // --- Quran ---
    public static class Surah { public int n, count, start; public String name, type; }
    private static List<Surah> surahs;
    /**
     * Every ayah line in file order across all surahs; Surah.start is the index of a surah's first
     * ayah in this list.
     */
    private static List<String> ayat = new ArrayList<>();

    private static String read(Context c, String file) throws IOException {
        // Reads the whole asset as UTF-8, appending a newline after each line.
        BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getAssets().open(file), "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln;
        while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
        r.close(); return sb.toString();
    }

    /** Parses quran.txt once: "S|" lines are surah headers, every other line is an ayah. */
    public static synchronized List<Surah> surahs(Context c) {
        if (surahs != null) return surahs;
        surahs = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getAssets().open("quran.txt"), "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) {
                if (ln.startsWith("S|")) {
                    // A header splits on a literal pipe, escaped for the regex, into tag, number,
                    // name, type and ayah count. start is taken before any of this surah's lines
                    // are added.
                    String[] p = ln.split("\\|");
                    Surah s = new Surah();
                    s.n = Integer.parseInt(p[1]); s.name = p[2]; s.type = p[3];
                    s.count = Integer.parseInt(p[4]); s.start = ayat.size();
                    surahs.add(s);
                } else ayat.add(ln);
            }
            r.close();
        } catch (IOException e) { throw new RuntimeException(e); }
        return surahs;
    }
    /**
     * index0 is zero-based within the surah. The result is only valid after surahs has filled the
     * list, and count is not checked here.
     */
    public static String ayah(Surah s, int index0) { return ayat.get(s.start + index0); }

    // --- Adhkar ---
    public static class Dhikr {
        public int id, count; public String title, text, source; public List<String> cats = new ArrayList<>();
    }
    private static List<Dhikr> adhkar;
    /**
     * Maps category key to display text, kept in insertion order.
     */
    private static LinkedHashMap<String, String> cats;

    public static synchronized List<Dhikr> adhkar(Context c) {
        if (adhkar != null) return adhkar;
        // Both caches are created together, which is why cats calls adhkar first.
        adhkar = new ArrayList<>(); cats = new LinkedHashMap<>();
        try {
            JSONObject root = new JSONObject(read(c, "adhkar.json"));
            JSONObject cj = root.getJSONObject("cats");
            Iterator<String> it = cj.keys();
            while (it.hasNext()) { String k = it.next(); cats.put(k, cj.getString(k)); }
            JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                Dhikr d = new Dhikr();
                d.id = o.getInt("id"); d.title = o.getString("title");
                d.text = o.getString("text"); d.source = o.getString("source");
                d.count = o.getInt("count");
                JSONArray ca = o.getJSONArray("cats");
                for (int j = 0; j < ca.length(); j++) d.cats.add(ca.getString(j));
                adhkar.add(d);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        return adhkar;
    }
    public static Map<String, String> cats(Context c) { adhkar(c); return cats; }

    /** Featured {surah, ayah} pairs for the daily ayah rotation. */
    public static final int[][] DAILY_AYAT = {
        {2, 152}, {2, 153}, {2, 186}, {13, 28}, {94, 5}, {94, 6},
        {65, 3}, {39, 53}, {3, 139}, {16, 128}, {2, 45}, {20, 14},
        {57, 4}, {50, 16}, {9, 51}, {12, 87},
    };
    /** Today's ayah: text + "سورة … - الآية …". */
    public static String[] ayahOfDay(Context c, int daysSinceEpoch) {
        // Rotates through the 16 pairs by day number, e.g. day 20000 gives 20000 % 16 = 0, which
        // picks surah 2, ayah 152. The surah lookup uses list position number minus one, so it
        // relies on the file listing surahs in order.
        int[] pick = DAILY_AYAT[daysSinceEpoch % DAILY_AYAT.length];
        Surah s = surahs(c).get(pick[0] - 1);
        return new String[]{ayah(s, pick[1] - 1), "سورة " + s.name + " - الآية " + Ui.ar(String.valueOf(pick[1]))};
    }
}
