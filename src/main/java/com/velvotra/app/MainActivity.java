package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.icu.util.IslamicCalendar;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** الشاشة الرئيسية: مواقيت اليوم والصلاة القادمة، التاريخ، آية اليوم، السور المفضلة، وبلاطة لكل قسم. */
public class MainActivity extends Activity {
    static final String[] HIJRI_MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
            "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    /** Hours after local midnight of an instant in a zone, the form PrayerCalc.fmt takes. */
    public static double hours(long ms, TimeZone tz) {
        return Math.floorMod(ms + tz.getOffset(ms), 86400000L) / 3600000.0;
    }

    /** Umm al-Qura Hijri date of the calendar's day in its own zone: day, month name, year. */
    public static String hijri(Calendar c) {
        IslamicCalendar h = new IslamicCalendar(
                android.icu.util.TimeZone.getTimeZone(c.getTimeZone().getID()));
        h.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        h.setTimeInMillis(c.getTimeInMillis());
        return Ui.ar(h.get(IslamicCalendar.DAY_OF_MONTH) + " " + HIJRI_MONTHS[h.get(IslamicCalendar.MONTH)]
                + " " + h.get(IslamicCalendar.YEAR) + " هـ");
    }

    /** Auto-location runs when the app opens the home, so a city picked by hand later stays. */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); autoLocate(); }

    /**
     * Every return to the home re-arms the prayer alarm and both reminder sets, and rebuilds the
     * page so the times and the next prayer are current.
     */
    @Override protected void onResume() {
        super.onResume();
        PrayerAlarm.schedule(this);
        AdhkarReminder.schedule(this);
        DailyReminder.schedule(this);
        build();
    }

    /**
     * With auto-location on, a last known fix more than 3 km from the saved location replaces it
     * the way CityActivity saves a fix: the nearest-city label at once, then the geocoder's name.
     */
    private void autoLocate() {
        if (!Settings.autoLoc(this)) return;
        Location l = LocationHelper.lastKnown(this);
        if (l == null) return;
        final double lat = l.getLatitude(), lng = l.getLongitude();
        Store.Loc cur = Store.loc(this);
        if (LocationHelper.distKm(cur.lat, cur.lng, lat, lng) <= 3) return;
        Store.saveLoc(this, lat, lng, LocationHelper.nearestCity(this, lat, lng), TimeZone.getDefault().getID());
        LocationHelper.describe(this, lat, lng, new LocationHelper.Cb() {
            public void done(String place) {
                Store.Loc now = Store.loc(MainActivity.this);
                if (now.lat == lat && now.lng == lng)
                    Store.saveLoc(MainActivity.this, lat, lng, place, TimeZone.getDefault().getID());
                PrayerAlarm.schedule(MainActivity.this);
                if (!isFinishing()) build();
            }
        });
    }

    /** A time of 0 is one that could not be computed (see Schedule.day). */
    private static String at(long ms, TimeZone tz) { return ms == 0 ? "--:--" : PrayerCalc.fmt(hours(ms, tz)); }

    private void build() {
        LinearLayout body = Ui.page(this, "رفيقي المسلم");
        Store.Loc loc = Store.loc(this);
        TimeZone tz = Schedule.zone(this, loc);
        Calendar now = Calendar.getInstance(tz);
        long nowMs = now.getTimeInMillis();
        long[] t = Schedule.day(this, now, tz, loc, 0);

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(Ui.hero(this));
        int p = Ui.dp(this, 18);
        hero.setPadding(p, p, p, p);
        TextView place = Ui.text(this, "📍 " + loc.label + "  ‹", 15, Color.WHITE, true);
        place.setOnClickListener(v -> startActivity(new Intent(this, CityActivity.class)));
        hero.addView(place);
        SimpleDateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("ar"));
        df.setTimeZone(tz);
        hero.addView(Ui.text(this, Ui.ar(df.format(now.getTime())) + "\n" + hijri(now), 13,
                Color.parseColor("#CDEBDD"), false), Ui.lp(this, 6));

        // The next prayer is today's first time still ahead (sunrise is no prayer), else
        // tomorrow's Fajr.
        int next = -1;
        long nextAt = 0;
        for (int i = 0; i < 6; i++) if (i != 1 && t[i] > nowMs) { next = i; nextAt = t[i]; break; }
        if (next < 0) { next = 0; nextAt = Schedule.day(this, now, tz, loc, 1)[0]; }
        hero.addView(Ui.text(this, "الصلاة القادمة: " + PrayerCalc.NAMES[next] + "  " + at(nextAt, tz),
                20, Color.WHITE, true), Ui.lp(this, 12));
        if (nextAt > nowMs) {
            long left = (nextAt - nowMs) / 60000;
            hero.addView(Ui.text(this, "باقي " + Ui.ar(left / 60 + " س " + left % 60 + " د"), 14,
                    Color.parseColor("#F2D08A"), true), Ui.lp(this, 2));
        }
        LinearLayout times = new LinearLayout(this);
        for (int i = 0; i < 6; i++) {
            int color = i == next && t[i] == nextAt ? Color.parseColor("#F2D08A") : Color.WHITE;
            TextView cell = Ui.text(this, PrayerCalc.NAMES[i] + "\n" + at(t[i], tz), 12, color, i == next);
            cell.setGravity(Gravity.CENTER);
            times.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        hero.addView(times, Ui.lp(this, 14));
        body.addView(hero);

        String[] ayah = Store.ayahOfDay(this, (int) Math.floorDiv(nowMs + tz.getOffset(nowMs), 86400000L));
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "آية اليوم", 15, Ui.GOLD, true));
        TextView text = Ui.text(this, ayah[0], 22, Ui.DARK, false);
        text.setTypeface(Ui.quranFont(this));
        card.addView(text, Ui.lp(this, 6));
        card.addView(Ui.text(this, ayah[1], 12, Ui.MUTED, false), Ui.lp(this, 4));
        body.addView(card, Ui.lp(this, 12));

        List<Integer> favs = Db.get(this).favSurahs();
        if (!favs.isEmpty()) {
            body.addView(Ui.text(this, "السور المفضلة", 16, Ui.GREEN, true), Ui.lp(this, 14));
            for (final int n : favs) {
                LinearLayout row = Ui.card(this);
                row.addView(Ui.text(this, "سورة " + Store.surahs(this).get(n - 1).name, 16, Ui.DARK, true));
                row.setOnClickListener(v -> startActivity(new Intent(this, SurahActivity.class).putExtra("n", n)));
                body.addView(row, Ui.lp(this, 6));
            }
        }

        body.addView(Ui.text(this, "الأقسام", 16, Ui.GREEN, true), Ui.lp(this, 14));
        Object[][] tiles = {
                {"القرآن الكريم", R.drawable.ic_quran, QuranActivity.class},
                {"الأذكار", R.drawable.ic_hands, AdhkarActivity.class},
                {"السبحة", R.drawable.ic_tasbih, TasbihActivity.class},
                {"القبلة", R.drawable.ic_qibla, QiblaActivity.class},
                {"الحفظ", R.drawable.ic_book, HifzActivity.class},
                {"منظم الصلوات", R.drawable.ic_bell, SalahLogActivity.class},
                {"الصيام", R.drawable.ic_moon, FastingActivity.class},
                {"دفتر الحمد", R.drawable.ic_heart, GratitudeActivity.class},
                {"صدقتي", R.drawable.ic_download, CharityActivity.class},
                {"تحدي اليوم", R.drawable.ic_flag, ChallengeActivity.class},
                {"الملخص اليومي", R.drawable.ic_list, SummaryActivity.class},
                {"تعلّم صلاتك", R.drawable.ic_search, PrayerLearnActivity.class},
                {"الإعدادات", R.drawable.ic_settings, SettingsActivity.class},
        };
        LinearLayout row = null;
        for (int i = 0; i < tiles.length; i++) {
            // Three tiles a row; the weight sum keeps a short last row at the same tile width.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setWeightSum(3);
                body.addView(row, Ui.lp(this, 8));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i % 3 > 0) lp.setMarginStart(Ui.dp(this, 8));
            row.addView(Ui.tile(this, (String) tiles[i][0], (Integer) tiles[i][1], (Class<?>) tiles[i][2]), lp);
        }
    }
}
