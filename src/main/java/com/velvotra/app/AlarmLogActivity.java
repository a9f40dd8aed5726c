/*
 * Builds a read-only screen with a headline for the next alarm, which PrayerAlarm.next computes
 * from the current time, followed by up to 100 logged deliveries from Db.recentLog, each shown as
 * a card. Everything is built once in onCreate, so the list does not change while the activity
 * stays open.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Shows the next scheduled alarm and the log of alarms that were actually delivered. */
public class AlarmLogActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout p = Ui.page(this, "سجل التنبيهات");

        // A null event means nothing is scheduled, so a fixed message replaces the time line.
        PrayerAlarm.Event e = PrayerAlarm.next(this, System.currentTimeMillis());
        p.addView(Ui.text(this, e == null ? "لا يوجد تنبيه مجدول (التنبيهات متوقفة)"
                : "التنبيه القادم: " + PrayerAlarm.message(e.kind, e.prayer, Settings.preMin(this))
                   + "\n" + new SimpleDateFormat("EEEE d MMM HH:mm", new Locale("ar")).format(new Date(e.time)),
                16, Ui.GREEN, true));

        // Each row's first element must be epoch milliseconds written as digits, because
        // Long.parseLong below throws on anything else.
        List<String[]> log = Db.get(this).recentLog(100);
        if (log.isEmpty()) {
            p.addView(Ui.text(this, "لا توجد تنبيهات مسجلة بعد. يظهر هنا كل تنبيه يصل فعليًا.",
                    15, Ui.MUTED, false), Ui.lp(this, 12));
        }
        // One formatter is reused for every row, and the Arabic locale decides how digits and
        // month names appear.
        SimpleDateFormat f = new SimpleDateFormat("d/M HH:mm", new Locale("ar"));
        for (String[] row : log) {
            TextView t = Ui.text(this, f.format(new Date(Long.parseLong(row[0]))) + "  |  "
                    + row[1] + " " + row[2] + "  |  " + row[3], 14, Ui.DARK, false);
            t.setPadding(Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10), Ui.dp(this,10));
            t.setBackground(Ui.bg(this, Ui.CARD, 10));
            p.addView(t, Ui.lp(this, 6));
        }
    }
}
