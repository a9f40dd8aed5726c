package com.velvotra.app;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

/** Prayer schedule for any day, in the location's timezone or a user override. */
public class Schedule {

    /** The effective timezone: user override, else the location's own zone. */
    public static TimeZone zone(Context c, Store.Loc loc) {
        // An empty override means the location's own zone is used.
        String ovr = Settings.tzOverride(c);
        return TimeZone.getTimeZone(ovr.isEmpty() ? loc.tz : ovr);
    }

    /**
     * Prayer times for dayOffset days from the given day, as six epoch-millis
     * entries (0 where a time can't be computed).
     */
    public static long[] day(Context c, Calendar now, TimeZone tz, Store.Loc loc, int dayOffset) {
        PrayerCalc.Method m = PrayerCalc.METHODS[Settings.method(c)];
        // An asr setting of 1 gives a shadow factor of 2. Any other value gives 1.
        return day(now, tz, loc, dayOffset, m, Settings.asr(c) == 1 ? 2 : 1,
                Settings.offsets(c));
    }

    public static long[] day(Calendar now, TimeZone tz, Store.Loc loc, int dayOffset,
                             PrayerCalc.Method m, int asrShadow, int[] offMin) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(now.getTimeInMillis());
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Pinning to noon after moving the date keeps the offset read below on the intended local
        // day, away from transitions near midnight.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The zone offset in hours for that day, for example 10800000 ms → 3.0.
        double offHours = tz.getOffset(cal.getTimeInMillis()) / 3600000.0;

        // Calendar.MONTH is 0-based, so 1 is added.
        double[] t = PrayerCalc.times(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), loc.lat, loc.lng, offHours,
                m, asrShadow, offMin);

        Calendar midnight = (Calendar) cal.clone();
        // The computed times are hours after local midnight. For example, t = 4.5 gives midnightMs
        // + 16200000.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        long midnightMs = midnight.getTimeInMillis();

        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // 0 marks a time that could not be computed. Callers must treat it as absent, not as
            // the epoch.
            out[i] = Double.isNaN(t[i]) ? 0
                    : midnightMs + Math.round(t[i] * 3600000.0);
        }
        return out;
    }
}
