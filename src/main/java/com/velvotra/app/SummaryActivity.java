/*
 * Builds a daily summary screen from today's records in Db, with one tappable card each for
 * prayers, fasting, gratitude, charity, challenge, tasbih count and memorization. build makes a
 * new page into the shared body field, then each section works out a status and detail text and
 * hands them to row, which appends a card to body.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

public class SummaryActivity extends Activity {
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume rather than in onCreate lets values edited in a detail screen
        // show up on return.
        build();
    }

    private void build() {
        body = Ui.page(this, "الملخص اليومي");
        Db db = Db.get(this);
        String day = Db.today();
        body.addView(Ui.text(this, "اليوم " + Ui.ar(day), 13, Ui.MUTED, false), Ui.lp(this, 4));

        int[] ss = db.salahDay(day);
        int done = 0, mosque = 0; StringBuilder sb = new StringBuilder();
        // ss holds one state per prayer; any state above 0 counts as done and state 1 also counts
        // toward the congregation tally, so states {1,2,0,1,1} give 4/5 with 3.
        for (int i = 0; i < 5; i++) {
            if (ss[i] > 0) done++;
            if (ss[i] == 1) mosque++;
            sb.append(Db.PRAYERS[i]).append(": ").append(Db.SALAH_STATES[ss[i]]);
            if (i < 4) sb.append("  •  ");
        }
        row("الصلوات", Ui.ar(done + "/5") + (mosque > 0 ? "  (جماعة " + Ui.ar(mosque + "") + ")" : ""), sb.toString(), SalahLogActivity.class);

        int fk = db.fastKind(day);
        // Kinds 1 to 3 get their own label; any other value reads as not recorded.
        String fs = fk == 1 ? "صمت" : fk == 2 ? "قضاء" : fk == 3 ? "أفطرت" : "لم تسجل";
        row("الصيام", fs, "", FastingActivity.class);

        String gr = db.gratitude(day);
        row("دفتر الحمد", gr == null ? "لم تكتب" : "مكتوبة", gr == null ? "" : gr, GratitudeActivity.class);

        String sd = db.sadaqah(day);
        row("صدقتي اليومية", sd != null ? "مسجلة" : "لم تسجل", sd == null ? "" : sd, CharityActivity.class);

        int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        String ch = Content.challengeOfDay(doy);
        row("تحدي اليوم", db.challengeDone(day) ? "تم ✓" : "لم يتم", ch, ChallengeActivity.class);

        int tc = 0;
        // Today's count is taken from the second column of the matching row, staying 0 when no row
        // has today's date.
        for (String[] r : db.tasbihDays(1)) if (r[0].equals(day)) tc = Integer.parseInt(r[1]);
        row("السبحة", Ui.ar(tc + "") + " ذكر", "", TasbihActivity.class);

        row("الحفظ", Ui.ar(db.hifzTotal() + "") + " آية محفوظة",
                "مستحق للمراجعة: " + Ui.ar(db.hifzDue(System.currentTimeMillis(), 100).size() + "") + " آية", HifzActivity.class);

        body.addView(Ui.text(this, "كل حاجة هنا محفوظة على جهازك وبس.", 11, Ui.MUTED, false), Ui.lp(this, 12));
    }

    private void row(String title, String status, String detail, final Class<?> target) {
        LinearLayout box = Ui.card(this);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Ui.text(this, title, 16, Ui.DARK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.text(this, status, 14, Ui.GREEN, true));
        box.addView(top);
        // A null or empty detail leaves the card with just the title line.
        if (detail != null && !detail.isEmpty()) box.addView(Ui.text(this, detail, 12, Ui.MUTED, false), Ui.lp(this, 4));
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(SummaryActivity.this, target)); }
        });
        body.addView(box, Ui.lp(this, 6));
    }
}
