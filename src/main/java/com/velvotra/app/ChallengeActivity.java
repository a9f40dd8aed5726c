/*
 * Shows today's challenge, which Content.challengeOfDay picks from the calendar day of the year.
 * Below it come a completion toggle stored in Db under today's key, the current streak, and done
 * or not-done rows for the last seven day keys. build runs on every resume and after every toggle,
 * and it rereads all state from Db each time.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/** Daily Challenge \u2014 one simple practical task per day, with a weekly history. */
public class ChallengeActivity extends Activity {
    /**
     * Replaced with a fresh page on every build call.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        body = Ui.page(this, "\u062a\u062d\u062f\u064a \u0627\u0644\u064a\u0648\u0645");
        Db d = Db.get(this);
        String today = Db.today();
        // DAY_OF_YEAR runs from 1 to 366, so the same date in different years gets the same
        // challenge text.
        String text = Content.challengeOfDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        boolean done = d.challengeDone(today);

        // Today's challenge card with completion toggle
        LinearLayout box = Ui.card(this);
        box.addView(Ui.text(this, "\u062a\u062d\u062f\u064a " + Ui.ar(today), 12, Ui.MUTED, false));
        TextView t = Ui.text(this, text, 20, Ui.DARK, true);
        box.addView(t, Ui.lp(this, 8));
        Button check = Ui.button(this, done ? "\u2713 \u062a\u0645 \u0627\u0644\u064a\u0648\u0645 (\u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u0631\u0627\u062c\u0639)" : "\u0639\u0644\u0651\u0645\u0647 \u0643\u062a\u0645");
        // Gold marks a completed day and green a pending one, matching the button label chosen
        // above.
        check.setBackground(Ui.bg(this, done ? Ui.GOLD : Ui.GREEN, 14));
        check.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Reads the stored state again instead of the captured done flag, so the tap flips
                // whatever Db holds now. The rebuild then repaints the label, colour, streak and
                // week.
                Db.get(ChallengeActivity.this).setChallenge(today, !Db.get(ChallengeActivity.this).challengeDone(today));
                build();
            }
        });
        box.addView(check, Ui.lp(this, 12));
        box.addView(Ui.text(this, "أيام متتالية: " + Ui.ar("" + d.challengeStreak()), 14, Ui.GREEN, true),
                Ui.lp(this, 10));
        body.addView(box, Ui.lp(this, 8));

        // Weekly history (last 7 days)
        LinearLayout week = Ui.card(this);
        week.addView(Ui.text(this, "آخر ٧ أيام", 15, Ui.DARK, true));
        for (int i = 0; i < 7; i++) {
            // i counts back from today, from 0 to 6. Row 0 gets a fixed label instead of its key.
            String dk = Db.day(i);
            boolean dDone = d.challengeDone(dk);
            LinearLayout row = new LinearLayout(this);
            row.addView(Ui.text(this, (i == 0 ? "اليوم" : Ui.ar(dk)), 13, Ui.DARK, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.text(this, dDone ? "✓ تم" : "—", 13, dDone ? Ui.GREEN : Ui.MUTED, true));
            week.addView(row, Ui.lp(this, 4));
        }
        body.addView(week, Ui.lp(this, 8));

        // Disclaimer
        body.addView(Ui.text(this, "التحديات مقترحات عملية بسيطة، مش أحكام شرعية. القائمة محفوظة في التطبيق وبتتغير كل يوم.",
                11, Ui.MUTED, false), Ui.lp(this, 10));
    }
}
