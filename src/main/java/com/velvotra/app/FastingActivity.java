/*
 * Builds the fasting tracker screen anew on every resume and again after each status tap, so it
 * reflects the latest stored values. It shows today's Fajr and Maghrib times for the saved
 * location and three status buttons for today. Below those come 30-day counts for two of the
 * statuses, two reminder switches and the fasting education cards. Status and counts go through
 * Db, and reminder state goes through DailyReminder.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

// متابع الصيام — تسجيل اليوم (صيام/قضاء/أفطرت)، عداد آخر ٣٠ يومًا، تنبيهات، تثقيف.
public class FastingActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        body = Ui.page(this, "متابع الصيام");
        final Db db = Db.get(this);
        final String today = Db.today();
        Store.Loc loc = Store.loc(this);
        // Times are epoch milliseconds, shown as hours after midnight in the location's zone. Index
        // 0 is shown as Fajr and index 4 as Maghrib.
        TimeZone tz = Schedule.zone(this, loc);
        long[] prayers = Schedule.day(this, Calendar.getInstance(), tz, loc, 0);

        // اليوم + أوقات الصيام.
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "اليوم " + Ui.ar(today), 13, Ui.MUTED, false));
        card.addView(Ui.text(this, "الفجر " + PrayerCalc.fmt(MainActivity.hours(prayers[0], tz))
                + "   •   المغرب " + PrayerCalc.fmt(MainActivity.hours(prayers[4], tz)), 15, Ui.DARK, true),
                Ui.lp(this, 6));

        // أزرار الحالة: 1 صيام، 2 قضاء، 3 إفطار، والضغط مرة ثانية يلغي الاختيار (0).
        int cur = db.fastKind(today);
        LinearLayout row = new LinearLayout(this);
        String[] labels = {"صمت", "قضاء", "أفطرت"};
        final int[] vals = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            final int v = vals[i];
            // The selected status gets white text on a green background; the others get dark text
            // on cream.
            TextView btn = Ui.text(this, labels[i], 13, cur == v ? 0xFFFFFFFF : Ui.DARK, false);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
            btn.setBackground(Ui.bg(this, cur == v ? Ui.GREEN : Ui.CREAM, 20));
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
                // Tapping the status already stored saves 0, which clears it. For example, with
                // today saved as 2, tapping the second button stores 0 and tapping the first
                // stores 1.
                db.setFast(today, db.fastKind(today) == v ? 0 : v);
                // Rebuilding after the write redraws the highlight and the counts.
                build();
            }});
            // A width of 0 with weight 1 gives each of the three buttons an equal share of the
            // row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only the second and third buttons get a leading margin, so gaps fall between buttons
            // and not at the row edge.
            if (i > 0) lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            row.addView(btn, lp);
        }
        card.addView(row, Ui.lp(this, 10));
        body.addView(card, Ui.lp(this, 8));

        // العداد (آخر 30 يومًا).
        LinearLayout cnt = Ui.card(this);
        cnt.addView(Ui.text(this, "آخر ٣٠ يومًا", 16, Ui.DARK, true));
        // Counts are shown for statuses 1 and 2 over 30 days; status 3 is not counted.
        cnt.addView(Ui.text(this, "صيام: " + Ui.ar("" + db.fastCount(1, 30))
                + " يوم   •   قضاء: " + Ui.ar("" + db.fastCount(2, 30)) + " يوم",
                14, Ui.GREEN, false), Ui.lp(this, 6));
        body.addView(cnt, Ui.lp(this, 8));

        // تنبيهات.
        LinearLayout rem = Ui.card(this);
        rem.addView(Ui.text(this, "تنبيهات", 16, Ui.DARK, true));
        rem.addView(switchRow(DailyReminder.SUHOOR, "تنبيه السحور قبل الفجر بنصف ساعة"), Ui.lp(this, 8));
        rem.addView(switchRow(DailyReminder.IFTAR, "تنبيه الإفطار عند المغرب"), Ui.lp(this, 6));
        rem.addView(Ui.text(this, "التنبيه بيتبني على مواقيت موقعك المحفوظ، وبيتجدد كل يوم لوحده.",
                11, Ui.MUTED, false), Ui.lp(this, 6));
        body.addView(rem, Ui.lp(this, 8));

        // تثقيف.
        for (final Content.Step st : Content.fasting()) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, st.title, 15, Ui.DARK, true));
            c.addView(Ui.text(this, st.body, 14, Ui.DARK, false), Ui.lp(this, 4));
            c.addView(Ui.text(this, "المصدر: " + st.ref, 11, Ui.MUTED, false),
                    Ui.lp(this, 6));
            body.addView(c, Ui.lp(this, 6));
        }
    }

    private LinearLayout switchRow(final String kind, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(this, label, 14, Ui.DARK, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(this);
        // The switch starts from the stored on/off state for its kind.
        sw.setChecked(DailyReminder.on(this, kind));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling passes the reminder's current minute back unchanged, so only its on/off
                // state changes.
                DailyReminder.set(FastingActivity.this, kind, isChecked,
                        DailyReminder.minute(FastingActivity.this, kind));
            }
        });
        row.addView(sw);
        return row;
    }
}
