package com.velvotra.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User preference helpers. Stored in the same "rafiqi" preferences file as
 * the location.
 */
public class Settings {
    private static SharedPreferences p(Context c) { return Store.prefs(c); }

    // Reminder lead times in minutes, with their labels.
    public static final String[] PRE_LABELS =
            {"بدون", "٥ دقائق", "١٠ دقائق", "١٥ دقيقة", "٢٠ دقيقة", "٣٠ دقيقة"};
    /**
     * Parallel to PRE_LABELS: the same index gives the label and the minutes.
     */
    public static final int[] PRE_MIN = {0, 5, 10, 15, 20, 30};

    // --- Calculation ---
    public static int method(Context c) {
        // Capped at the last method, so a stored index past the end of METHODS falls back to the
        // final entry.
        return Math.min(p(c).getInt("method", 0), PrayerCalc.METHODS.length - 1);
    }
    public static int asr(Context c) { return p(c).getInt("asr", 0); }
    /** Per-time manual offsets, six entries. */
    public static int[] offsets(Context c) {
        int[] o = new int[6];
        // Stored under keys off0..off5, one per schedule time, defaulting to 0.
        for (int i = 0; i < 6; i++) o[i] = p(c).getInt("off" + i, 0);
        return o;
    }
    /**
     * An empty string means no override (see Schedule.zone).
     */
    public static String tzOverride(Context c) { return p(c).getString("tz_override", ""); }

    // --- Notifications ---
    public static boolean alarmsOn(Context c) { return p(c).getBoolean("alarms_on", true); }
    // Index 1 is off by default.
    public static boolean prayerOn(Context c, int i) { return p(c).getBoolean("al_" + i, i != 1); }
    public static int preMin(Context c) { return p(c).getInt("pre_min", 0); }
    public static boolean jumuah(Context c) { return p(c).getBoolean("jumuah", false); }

    // --- Sound & haptics ---
    public static String sound(Context c) { return p(c).getString("sound", "adhan"); }
    public static boolean vibrate(Context c) { return p(c).getBoolean("vibrate", true); }

    // --- Quiet hours ---
    public static boolean quietOn(Context c) { return p(c).getBoolean("quiet_on", false); }
    /**
     * Minutes since midnight: 1380 is 23:00.
     */
    public static int quietStart(Context c) { return p(c).getInt("quiet_start", 1380); }
    /**
     * 240 is 04:00, so the default window wraps past midnight.
     */
    public static int quietEnd(Context c) { return p(c).getInt("quiet_end", 240); }

    // --- Location ---
    public static boolean autoLoc(Context c) { return p(c).getBoolean("auto_loc", true); }

    /** True if a minute-of-day falls inside the quiet window (0 = midnight). */
    public static boolean inQuiet(int minuteOfDay, int startMin, int endMin) {
        // Equal start and end means an empty window, not a full day.
        if (startMin == endMin) return false;
        // When start > end the window wraps midnight. With 1380..240, minute 1410 (23:30) and
        // minute 239 are inside, and 240 is outside.
        return startMin < endMin
                ? minuteOfDay >= startMin && minuteOfDay < endMin
                : minuteOfDay >= startMin || minuteOfDay < endMin;
    }
}
