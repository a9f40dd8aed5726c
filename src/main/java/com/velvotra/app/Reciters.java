/*
 * Holds a fixed table of recitation editions and keeps the chosen one under the "reciter"
 * preference key. current reads that key, defaulting to the first entry's edition, and returns the
 * first entry again when the stored id matches no entry, so callers always get a real Reciter. set
 * writes whatever string it is given without checking it against the table.
 */
package com.velvotra.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Recitation editions available on the islamic.network CDN, with their
 * bitrates. The selected reciter is kept in preferences.
 */
public class Reciters {

    public static class Reciter {
        public final String edition;   // CDN edition id, e.g. ar.alafasy
        public final String name;      // Arabic display name
        public final int kbps;         // nominal bitrate
        Reciter(String e, String n, int k) { edition = e; name = n; kbps = k; }
    }

    /**
     * Order matters: index 0 is the default reciter that current falls back to.
     */
    public static final Reciter[] ALL = new Reciter[]{
            new Reciter("ar.alafasy", "مشاري راشد العفاسي", 64),
            new Reciter("ar.husary", "محمود خليل الحصري (مرتّل)", 64),
            new Reciter("ar.minshawi", "محمد صديق المنشاوي (مرتّل)", 128),
            new Reciter("ar.abdulbasitmurattal", "عبد الباسط عبد الصمد (مرتّل)", 64),
            new Reciter("ar.abdurrahmaansudais", "عبد الرحمن السديس", 64),
            new Reciter("ar.saoodshuraym", "سعود الشريم", 64),
            new Reciter("ar.mahermuaiqly", "ماهر المعيقلي", 64),
            new Reciter("ar.shaatree", "أبو بكر الشاطري", 64),
    };

    public static Reciter current(Context ctx) {
        SharedPreferences prefs = Store.prefs(ctx);
        String id = prefs.getString("reciter", ALL[0].edition);
        // Linear scan over the table; an unknown or stale id falls through to the default below.
        for (Reciter r : ALL) if (r.edition.equals(id)) return r;
        return ALL[0];
    }

    public static void set(Context ctx, String edition) {
        Store.prefs(ctx).edit().putString("reciter", edition).apply();
    }
}
