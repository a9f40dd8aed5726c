/*
 * Shows the memorisation dashboard: a header with the memorised total, the due count and the day
 * streak, a review button when anything is due, and one card per surah with its progress. A tap
 * opens HifzSessionActivity, either in review mode or in learn mode from the surah's first
 * unmemorised ayah through its last. The whole page is rebuilt on every resume.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HifzActivity extends Activity {
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    /**
     * Building here rather than in onCreate refreshes the counts when a session finishes and this
     * activity returns to the front.
     */
    @Override protected void onResume() {
        super.onResume();
        build();
    }

    private void build() {
        body = Ui.page(this, "أكاديمية الحفظ");
        Db db = Db.get(this);
        long now = System.currentTimeMillis();

        LinearLayout head = Ui.card(this);
        body.addView(head, Ui.lp(this, 8));
        int total = db.hifzTotal();
        // Both the header count and the button label come from this call, which passes 50 as its
        // second argument. The session fetches its own due list, passing 20 instead.
        List<int[]> due = db.hifzDue(now, 50);
        head.addView(Ui.text(this, "محفوظ: " + Ui.ar(String.valueOf(total)) + " آية", 18, Ui.GREEN, true));
        head.addView(Ui.text(this, "مستحق للمراجعة اليوم: " + Ui.ar(String.valueOf(due.size())) + " آية",
                14, Ui.DARK, false), Ui.lp(this, 4));
        head.addView(Ui.text(this, "أيام المتابعة: " + Ui.ar(String.valueOf(streakDays())) + " يوم",
                14, Ui.DARK, false), Ui.lp(this, 2));

        if (!due.isEmpty()) {
            Button rev = Ui.button(this, "▶ راجع المستحق (" + Ui.ar(String.valueOf(due.size())) + ")");
            rev.setBackground(Ui.bg(this, Ui.GOLD, 14));
            rev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                startActivity(new Intent(HifzActivity.this, HifzSessionActivity.class)
                        .putExtra("mode", "review"));
            }});
            body.addView(rev, Ui.lp(this, 8));
        }

        body.addView(Ui.text(this, "اختر سورة لتبدأ الحفظ. الجلسة بتشغّل الآية بصوت القارئ المختار، " +
                "وتخفي النص عشان تسمّع من حفظك، وبعدها بتحدد ميعاد المراجعة.",
                12, Ui.MUTED, false), Ui.lp(this, 12));

        for (final Store.Surah s : Store.surahs(this)) {
            // c[0] is read as the number of memorised ayahs. At zero the card shows the
            // not-started label; otherwise it is shown against s.count and sets a progress bar
            // whose maximum is s.count.
            int[] c = Db.get(this).hifzCounts(s.n);
            LinearLayout card = Ui.card(this);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.text(this, s.name + "  (" + Ui.ar(String.valueOf(s.count)) + " آية)",
                    16, Ui.DARK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.text(this, c[0] == 0 ? "لم يبدأ"
                    : (Ui.ar(c[0] + "/" + s.count)), 13, c[0] > 0 ? Ui.GREEN : Ui.MUTED, false));
            card.addView(row);
            if (c[0] > 0) {
                ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                pb.setMax(s.count); pb.setProgress(c[0]);
                card.addView(pb, Ui.lp(this, 6));
            }
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                int start = firstUnmemorised(s);
                startActivity(new Intent(HifzActivity.this, HifzSessionActivity.class)
                        .putExtra("mode", "learn")
                        .putExtra("surah", s.n).putExtra("from", start).putExtra("to", s.count));
            }});
            body.addView(card, Ui.lp(this, 6));
        }
    }

    private int firstUnmemorised(Store.Surah s) {
        // Returns the first ayah with no stored state or whose flag st[0] is not 1. If every ayah
        // is flagged, it falls back to 1, so a finished surah starts over; each ayah costs one
        // hifzState query.
        for (int i = 1; i <= s.count; i++) {
            long[] st = Db.get(this).hifzState(s.n, i);
            if (st == null || st[0] != 1) return i;
        }
        return 1;
    }

    /** Consecutive days with any hifz activity, ending today. */
    private int streakDays() {
        // Rows are read as [date, count], newest first with one per day, and c steps back a day
        // per match. Rows for today (3), yesterday (1) and three days ago give 2; with no row
        // dated today the result is 0. Locale.US keeps the formatted digits ASCII for the string
        // comparison.
        List<String[]> days = Db.get(this).hifzDays(400);
        Calendar c = Calendar.getInstance();
        int streak = 0;
        for (int i = 0; i < days.size(); i++) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
            if (!days.get(i)[0].equals(today) || Integer.parseInt(days.get(i)[1]) <= 0) break;
            streak++;
            c.add(Calendar.DATE, -1);
        }
        return streak;
    }
}
