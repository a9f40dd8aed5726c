/*
 * Shows and edits a per-day record of the five prayers held in Db. Each of today's prayers gets
 * three choice tabs, a button turns missed prayers into made-up ones, and two cards summarise the
 * last seven days. build reads the stored states once and draws every card from them. It runs
 * again on each resume and after every write, so the screen follows the store and keeps no state
 * of its own. A prayer's state is an int: 0 none, 1 congregation, 2 on time, 3 missed, 4 made up.
 */
package com.velvotra.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Local prayer log: one tap per prayer for today, plus a 7-day summary and
 * a per-day history.
 */
public class SalahLogActivity extends Activity {
    /**
     * Replaced by a new page on every build call; all cards are added to that page.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) { super.onCreate(s); }

    @Override protected void onResume() {
        super.onResume();
        build();
    }

    private Db db() { return Db.get(this); }

    /**
     * Each call starts from a fresh Ui.page, so nothing from the previous build is reused; day
     * holds one state per prayer index 0 to 4 for today's date string.
     */
    private void build() {
        body = Ui.page(this, "منظم الصلوات");
        Db store = db();
        String today = Db.today();
        int[] day = store.salahDay(today);

        // Today's prayers.
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "اليوم " + Ui.ar(today), 13, Ui.MUTED, false));
        for (int i = 0; i < 5; i++) {
            final int prayer = i;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            row.addView(Ui.text(this, Db.PRAYERS[i], 17, Ui.DARK, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(row);

            LinearLayout opts = new LinearLayout(this);
            // states[j] pairs with labels[j]. A tab is drawn white on green when it equals the
            // stored state, so at most one tab per row is highlighted, and none when the state is
            // 0 or 4.
            final int[] states = {1, 2, 3};
            final String[] labels = {"جماعة", "في وقتها", "فاتت"};
            TextView[] tabs = new TextView[3];
            for (int j = 0; j < 3; j++) {
                final int state = states[j];
                tabs[j] = Ui.text(this, labels[j], 12,
                        day[i] == state ? Color.WHITE : Ui.DARK, false);
                tabs[j].setGravity(Gravity.CENTER);
                tabs[j].setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
                tabs[j].setBackground(Ui.bg(this, day[i] == state ? Ui.GREEN : Ui.CREAM, 20));
                tabs[j].setOnClickListener(new View.OnClickListener() {
                    // The state is re-read from the store at tap time rather than taken from day,
                    // and it is written under the today string captured at build time; e.g. stored
                    // 2, tapping on-time writes 0, tapping missed writes 3.
                    public void onClick(View v) {
                        // Tapping the active state clears it.
                        int current = db().salahDay(today)[prayer];
                        db().setSalah(today, prayer, current == state ? 0 : state);
                        // Redraws so the highlight and both summary cards pick up the new value.
                        build();
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                // Equal weights split the row width evenly; the left margin spaces each tab after
                // the first.
                if (j > 0) lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
                opts.addView(tabs[j], lp);
            }
            card.addView(opts);
        }

        // Mark missed prayers as made up (قضاء).
        if (day[3] == 3 || day[2] == 3 || day[1] == 3
                || day[0] == 3 || day[4] == 3) {
            // Shown only when at least one of the five states is 3. Tapping rewrites every 3 to 4
            // and leaves other states untouched, e.g. {3,1,3,0,2} becomes {4,1,4,0,2}.
            Button makeup = Ui.button(this, "سجّل الصلوات الفائتة قضاءً بعد أن تصليها");
            makeup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for (int x = 0; x < 5; x++)
                        if (db().salahDay(today)[x] == 3)
                            db().setSalah(today, x, 4);
                    build();
                }
            });
            card.addView(makeup, Ui.lp(this, 10));
        }
        body.addView(card, Ui.lp(this, 8));

        // Last 7 days.
        int[] stats = store.salahStats(7);
        LinearLayout week = Ui.card(this);
        week.addView(Ui.text(this, "آخر ٧ أيام", 16, Ui.DARK, true));
        week.addView(Ui.text(this, "جماعة: " + Ui.ar("" + stats[0])
                + "   •   في وقتها: " + Ui.ar("" + stats[1]), 14, Ui.GREEN, false), Ui.lp(this, 6));
        week.addView(Ui.text(this, "فاتت: " + Ui.ar("" + stats[2])
                + "   •   قضاء: " + Ui.ar("" + stats[3]), 14, Ui.DARK, false), Ui.lp(this, 4));
        // The four counts from salahStats(7) appear under congregation, on time, missed and made
        // up; their sum is shown against 35, five prayers over seven days.
        int logged = stats[0] + stats[1] + stats[2] + stats[3];
        week.addView(Ui.text(this, logged == 0 ? "لسه ما سجلتش صلاة."
                : "سجلت " + Ui.ar("" + logged) + " صلاة من ٣٥.",
                13, Ui.MUTED, false), Ui.lp(this, 6));
        body.addView(week, Ui.lp(this, 8));

        LinearLayout nightly = Ui.card(this);
        nightly.addView(Ui.text(this, "سجل الأيام", 16, Ui.DARK, true));
        // back 0 is today and back 6 is six days earlier, per Db.day. done counts every nonzero
        // state, so missed and made-up prayers count as logged: {1,3,0,2,4} shows 4/5 in the muted
        // colour, and only 5/5 turns green.
        for (int back = 0; back < 7; back++) {
            String d = Db.day(back);
            int[] arr = store.salahDay(d);
            int done = 0;
            for (int v : arr) if (v > 0) done++;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.text(this, back == 0 ? "اليوم" : Ui.ar(d), 13, Ui.DARK, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(Ui.text(this, Ui.ar(done + "/5"), 13,
                    done == 5 ? Ui.GREEN : Ui.MUTED, true));
            nightly.addView(row, Ui.lp(this, 4));
        }
        body.addView(nightly, Ui.lp(this, 8));

        // Footer text telling the user the log is kept on the device only.
        body.addView(Ui.text(this, "التسجيل لك وحدك على جهازك، ومفيش أي رفع لأي سيرفر.",
                11, Ui.MUTED, false), Ui.lp(this, 10));
    }
}
