/*
 * Screen for logging one charity entry per day. The text is stored per day key through
 * Db.setSadaqah, and a daily reminder is handled by DailyReminder using the SADAQAH kind. It also
 * shows fixed references from Content and the last 30 logged entries. build recreates the whole
 * page on resume and after every save, switch change and time pick, so text typed but not yet
 * saved is lost when any of those happen.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.List;

/** Daily charity log — record what you gave, with a daily reminder and references on charity. */
public class CharityActivity extends Activity {
    /**
     * Reassigned on each build; the save listener reads this field, so it always sees the box
     * currently on screen.
     */
    private EditText input;
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        body = Ui.page(this, "صدقتي اليومية");
        Db d = Db.get(this);
        String today = Db.today();

        // Today's charity — big input + save
        LinearLayout box = Ui.card(this);
        box.addView(Ui.text(this, "صدقة النهاردة", 16, Ui.DARK, true));
        box.addView(Ui.text(this, "سجّل أي صدقة عملتها: مبلغ، أو مساعدة، أو إطعام، أو كلمة طيبة. التسجيل بلا مبالغ إجبارية.",
                12, Ui.MUTED, false), Ui.lp(this, 4));
        input = new EditText(this);
        input.setHint("مثال: ساعدت جار، أو تصدقت بعشرة جنيه، أو شيلت أذى من الطريق");
        input.setTextColor(Ui.DARK); input.setHintTextColor(Ui.MUTED); input.setTextSize(14);
        input.setMinLines(2); input.setGravity(Gravity.TOP | Gravity.START);
        input.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
        input.setBackground(Ui.bg(this, Ui.CREAM, 12));
        // null means nothing is logged for today. A non-null value pre-fills the box and switches
        // the button to its update label, because saving again overwrites the same day's entry.
        final String current = d.sadaqah(today);
        if (current != null) input.setText(current);
        box.addView(input, Ui.lp(this, 8));
        Button save = Ui.button(this, current == null ? "سجّل صدقة اليوم" : "حدّث صدقة اليوم");
        save.setBackground(Ui.bg(this, Ui.GREEN, 14));
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Input is trimmed, and a blank or whitespace-only entry is rejected with a toast
                // without storing anything.
                String txt = input.getText().toString().trim();
                if (txt.isEmpty()) { Toast.makeText(CharityActivity.this, "اكتب الصدقة الأول", Toast.LENGTH_SHORT).show(); return; }
                // today was captured when build ran, so a save made after midnight, before the
                // screen has been rebuilt, is stored under the earlier day.
                Db.get(CharityActivity.this).setSadaqah(today, txt);
                Toast.makeText(CharityActivity.this, "اتسجلت. جزاك الله خيرًا.", Toast.LENGTH_SHORT).show();
                build();
            }
        });
        box.addView(save, Ui.lp(this, 10));
        box.addView(Ui.text(this, "إجمالي الأيام المسجّلة: " + Ui.ar("" + d.sadaqahCount()), 12, Ui.MUTED, false),
                Ui.lp(this, 8));
        body.addView(box, Ui.lp(this, 8));

        // Daily reminder toggle + time
        LinearLayout rem = Ui.card(this);
        rem.addView(Ui.text(this, "تذكير يومي", 16, Ui.DARK, true));
        LinearLayout rRow = new LinearLayout(this);
        rRow.setGravity(Gravity.CENTER_VERTICAL);
        Switch sw = new Switch(this);
        sw.setChecked(DailyReminder.on(this, DailyReminder.SADAQAH));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton s, boolean checked) {
                // Only the enabled flag changes; the stored reminder minute is passed back
                // unchanged.
                DailyReminder.set(CharityActivity.this, DailyReminder.SADAQAH, checked,
                        DailyReminder.minute(CharityActivity.this, DailyReminder.SADAQAH));
                build();
            }
        });
        rRow.addView(sw);
        // The minute of the day is turned into fractional hours for PrayerCalc.fmt, so 1230
        // becomes 20.5 and is shown as 20:30.
        Button time = Ui.button(this, "الوقت: " + PrayerCalc.fmt(DailyReminder.minute(this, DailyReminder.SADAQAH) / 60.0));
        time.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                final int minute = DailyReminder.minute(CharityActivity.this, DailyReminder.SADAQAH);
                new TimePickerDialog(CharityActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePicker v, int h, int m) {
                        // Choosing a time also turns the reminder on, even if the switch was off.
                        // 20:30 is stored as 20 * 60 + 30 = 1230.
                        DailyReminder.set(CharityActivity.this, DailyReminder.SADAQAH, true, h * 60 + m);
                        build();
                    }
                }, minute / 60, minute % 60, true).show();
            }
        });
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // An 8dp left margin separates the button from the switch, and weight 1 gives it the rest
        // of the row.
        tl.setMargins(Ui.dp(this,8), 0, 0, 0);
        rRow.addView(time, tl);
        rem.addView(rRow, Ui.lp(this, 6));
        body.addView(rem, Ui.lp(this, 8));

        // Hadith / Quran references on charity
        for (String ref : Content.sadaqahRefs()) {
            LinearLayout rb = Ui.card(this);
            rb.addView(Ui.text(this, ref, 13, Ui.DARK, false));
            body.addView(rb, Ui.lp(this, 6));
        }

        // Recent log
        body.addView(Ui.text(this, "السجل", 16, Ui.GREEN, true), Ui.lp(this, 14));
        // Returns at most 30 rows; e[0] is shown as each card's heading and e[1] as the entry
        // text.
        List<String[]> log = d.sadaqahList(30);
        if (log.isEmpty()) body.addView(Ui.text(this, "لسه مفيش صدقات مسجلة.", 13, Ui.MUTED, false), Ui.lp(this, 6));
        for (String[] e : log) {
            LinearLayout row = Ui.card(this);
            row.addView(Ui.text(this, Ui.ar(e[0]), 11, Ui.MUTED, false));
            row.addView(Ui.text(this, e[1], 14, Ui.DARK, false), Ui.lp(this, 4));
            body.addView(row, Ui.lp(this, 6));
        }
    }
}
