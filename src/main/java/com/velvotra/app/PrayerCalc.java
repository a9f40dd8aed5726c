/*
 * Computes daily prayer times from the sun's position alone, plus the bearing and great-circle
 * distance to the Kaaba, and formats hours for display. times turns the date into a Julian day
 * shifted by longitude, then sun() gives declination and equation of time. angleTime solves for
 * the hour angle at which the sun reaches a given depression, and asrTime supplies it with an
 * angle derived from shadow length. Results are fractional hours, NaN where the sun never reaches
 * the angle, then moved into the caller's zone with the minute offsets added; fmt renders them.
 */
package com.velvotra.app;

/**
 * Offline prayer-time engine. Sun-position based so times work with zero
 * internet for any location once you enter its latitude / longitude.
 * All times are in the timezone offset the caller passes in.
 */
public class PrayerCalc {

    /**
     * fajr and isha are depressions below the horizon in degrees; when ishaMin is above zero,
     * times ignores the isha angle entirely.
     */
    public static class Method {
        public final String name;
        public final double fajr;      // fajr twilight angle
        public final double isha;      // isha angle, or 0 when using minutes
        public final int ishaMin;      // fixed minutes after maghrib (0 = use angle)
        Method(String n, double f, double i, int m) { name = n; fajr = f; isha = i; ishaMin = m; }
    }

    // Egyptian General Authority first (the default), then common alternatives.
    public static final Method[] METHODS = {
        new Method("الهيئة المصرية العامة للمساحة", 19.5, 17.5, 0),
        new Method("رابطة العالم الإسلامي", 18.0, 17.0, 0),
        new Method("أم القرى (مكة المكرمة)", 18.5, 0.0, 90),
        new Method("جامعة العلوم الإسلامية - كراتشي", 18.0, 18.0, 0),
        new Method("أمريكا الشمالية (ISNA)", 15.0, 15.0, 0),
        new Method("الكويت", 18.0, 17.5, 0),
        new Method("قطر", 18.0, 0.0, 90)
    };

    public static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    public static final double KAABA_LAT = 21.422487, KAABA_LNG = 39.826206;

    private static double rad(double d) { return Math.toRadians(d); }
    private static double deg(double r) { return Math.toDegrees(r); }
    /**
     * Uses floor rather than % so negative inputs wrap into range too, e.g. -30 becomes 330
     * (fixHour likewise maps -17 to 7).
     */
    private static double fixAngle(double a) { return a - 360.0 * Math.floor(a / 360.0); }
    private static double fixHour(double a) { return a - 24.0 * Math.floor(a / 24.0); }

    /**
     * Julian day at 0h UT for a Gregorian date; January and February count as months 13 and 14 of
     * the previous year. For example, 2000-01-01 gives y=1999, m=13, A=19, B=-13, then 2452653 +
     * 428 + 1 - 13 - 1524.5 = 2451544.5.
     */
    private static double julian(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        double A = Math.floor(y / 100.0);
        double B = 2 - A + Math.floor(A / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + B - 1524.5;
    }

    /**
     * Returns {declination in degrees, equation of time in hours}; d counts days from the J2000
     * epoch, g is mean anomaly, q mean longitude, L ecliptic longitude and e obliquity.
     */
    private static double[] sun(double jd) {
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double L = fixAngle(q + 1.915 * Math.sin(rad(g)) + 0.020 * Math.sin(rad(2 * g)));
        double e = 23.439 - 0.00000036 * d;
        double ra = deg(Math.atan2(Math.cos(rad(e)) * Math.sin(rad(L)), Math.cos(rad(L)))) / 15.0;
        double eq = q / 15.0 - fixHour(ra);
        double dec = deg(Math.asin(Math.sin(rad(e)) * Math.sin(rad(L))));
        return new double[]{dec, eq};
    }

    /**
     * Solar noon in local mean hours, 12 minus the equation of time; t is a day fraction, so the
     * sun is sampled near the event's approximate hour.
     */
    private static double midDay(double jd, double t) {
        return fixHour(12 - sun(jd + t)[1]);
    }

    /**
     * A positive angle means the sun is below the horizon; the event lies ha hours before or after
     * solar noon.
     */
    private static double angleTime(double jd, double lat, double angle, double t, boolean beforeNoon) {
        double decl = sun(jd + t)[0];
        double noon = midDay(jd, t);
        double cosHa = (-Math.sin(rad(angle)) - Math.sin(rad(decl)) * Math.sin(rad(lat)))
                / (Math.cos(rad(decl)) * Math.cos(rad(lat)));
        // The sun never reaches this altitude that day, as with Fajr at high latitudes in summer;
        // the caller handles NaN.
        if (cosHa > 1 || cosHa < -1) return Double.NaN;
        double ha = deg(Math.acos(cosHa)) / 15.0;
        return beforeNoon ? noon - ha : noon + ha;
    }

    private static double asrTime(double jd, double lat, double factor, double t) {
        double decl = sun(jd + t)[0];
        // factor is the shadow multiple; the resulting negative depression means an altitude above
        // the horizon.
        double shadow = Math.tan(rad(Math.abs(lat - decl))) + factor;
        double angle = -deg(Math.atan(1.0 / shadow));
        return angleTime(jd, lat, angle, t, false);
    }

    public static double[] times(int year, int month, int day, double lat, double lng, double tz) {
        return times(year, month, day, lat, lng, tz, METHODS[0], 1, new int[6]);
    }

    /** @param offsets per-prayer minute tweaks (Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha); may be null.
     *  Layered on top of the base times, in minutes. */
    public static double[] times(int year, int month, int day, double lat, double lng, double tz,
                                 Method method, int asrFactor, int[] offsets) {
        // Moves the day start by longitude, e.g. lng 31.2 subtracts 31.2/360 ≈ 0.0867 day.
        double jd = julian(year, month, day) - lng / (15.0 * 24.0);
        double[] t = new double[6]; // Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha
        t[0] = angleTime(jd, lat, method.fajr, 5.0 / 24.0, true);
        // 0.833 degrees below the horizon is the usual allowance for refraction and the sun's
        // radius.
        t[1] = angleTime(jd, lat, 0.833, 6.0 / 24.0, true);
        t[2] = midDay(jd, 12.0 / 24.0);
        t[3] = asrTime(jd, lat, asrFactor, 13.0 / 24.0);
        t[4] = angleTime(jd, lat, 0.833, 18.0 / 24.0, false);
        // With 90 fixed minutes, Isha is Maghrib + 1.5 hours.
        t[5] = method.ishaMin > 0 ? t[4] + method.ishaMin / 60.0
                : angleTime(jd, lat, method.isha, 18.0 / 24.0, false);
        // Fallback when Fajr or Isha is unreachable but sunrise and sunset exist: each is one
        // seventh of the night away. Sunrise 4.0 and sunset 21.0 give night = fixHour(-17) = 7, so
        // Fajr = 3.0 and Isha = 22.0.
        if (!Double.isNaN(t[1]) && !Double.isNaN(t[4])) {
            double night = fixHour(t[1] - t[4]);
            if (Double.isNaN(t[0])) t[0] = t[1] - night / 7.0;
            if (Double.isNaN(t[5])) t[5] = t[4] + night / 7.0;
        }
        // Converts local mean hours to zone time, e.g. tz 2 with lng 31.2 gives 2 - 2.08 = -0.08
        // h.
        double tzAdj = tz - lng / 15.0;
        for (int i = 0; i < 6; i++) {
            if (Double.isNaN(t[i])) continue;
            // A non-null offsets array needs at least six entries.
            int off = offsets == null ? 0 : offsets[i];
            t[i] = fixHour(t[i] + tzAdj + off / 60.0);
        }
        return t;
    }

    /** Qibla bearing in degrees from true north, for a given location. */
    public static double qibla(double lat, double lng) {
        double phi = rad(lat);
        double lam = rad(KAABA_LAT);
        double dLon = rad(KAABA_LNG - lng);
        double y = Math.sin(dLon) * Math.cos(lam);
        double x = Math.cos(phi) * Math.sin(lam) - Math.sin(phi) * Math.cos(lam) * Math.cos(dLon);
        return fixAngle(deg(Math.atan2(y, x)));
    }

    /** Great-circle distance to the Kaaba in km. */
    public static double distanceKm(double lat, double lng) {
        double phi = rad(lat), lam = rad(KAABA_LAT), dPhi = lam - phi;
        double dLam = rad(KAABA_LNG - lng);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi) * Math.cos(lam) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        // Haversine formula with a mean Earth radius of 6371 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static String fmt(double h) {
        if (Double.isNaN(h)) return "--:--";
        // Rounds to whole minutes and wraps at 1440, so 23.995 h becomes 0:00.
        int total = (int) Math.round(h * 60.0);
        total %= 1440;
        int hh = total / 60, mm = total % 60;
        // Hours 12 and later take one suffix, earlier hours the other; hour 0 is shown as 12.
        String ap = hh >= 12 ? "م" : "ص";
        int h12 = hh % 12; if (h12 == 0) h12 = 12;
        return Ui.ar(String.format("%d:%02d", h12, mm)) + " " + ap;
    }
}
