/*
 * Lets the user save one gratitude note per day and lists earlier notes. Each resume and each save
 * rebuilds the page. Today's note, if any, is preloaded into the input and switches the button
 * label from save to update. Fixed reference texts follow, then the rows returned by
 * db.gratitudeList(30).
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

// دفتر الحمد — كل يوم يكتب المستخدم نعمة واحدة أنعم الله بها عليه.
public class GratitudeActivity extends Activity {
    private LinearLayout body;
    private EditText input;

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        body = Ui.page(this, "دفتر الحمد");
        final Db db = Db.get(this);
        final String today = Db.today();

        LinearLayout box = Ui.card(this);
        box.addView(Ui.text(this, "نعمة النهاردة", 16, Ui.DARK, true));
        box.addView(Ui.text(this,
                "اكتب نعمة واحدة أنعم الله بها عليك اليوم، ولو كانت صغيرة.", 12,
                Ui.MUTED, false), Ui.lp(this, 4));
        input = new EditText(this);
        input.setHint("مثال: صحة أمي، أو صديق وقف معايا، أو رزق رزقنيه الله");
        input.setTextColor(Ui.DARK);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(14f);
        input.setMinLines(2);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        input.setBackground(Ui.bg(this, Ui.CREAM, 12));
        // A null result means nothing is stored for today. It decides both the prefill and the
        // button label.
        String saved = db.gratitude(today);
        if (saved != null) input.setText(saved);
        box.addView(input, Ui.lp(this, 8));
        Button save = Ui.button(this, saved == null ? "احفظ نعمة اليوم" : "حدّث نعمة اليوم");
        save.setBackground(Ui.bg(this, Ui.GREEN, 14));
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
            // Trimming first means input of only spaces counts as empty, so it is refused with a
            // toast and nothing is stored.
            String t = input.getText().toString().trim();
            if (t.isEmpty()) {
                Toast.makeText(GratitudeActivity.this, "اكتب النعمة الأول", Toast.LENGTH_SHORT).show();
                return;
            }
            // Saves under today's key. The rebuild that follows switches the button to its update
            // label and adds the entry to the list.
            Db.get(GratitudeActivity.this).setGratitude(today, t);
            Toast.makeText(GratitudeActivity.this, "اتحفظت. الحمد لله.", Toast.LENGTH_SHORT).show();
            build();
        }});
        box.addView(save, Ui.lp(this, 10));
        body.addView(box, Ui.lp(this, 8));

        // نصوص الحمد.
        for (String ref : Content.gratitudeRefs()) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, ref, 13, Ui.DARK, false));
            body.addView(c, Ui.lp(this, 6));
        }

        body.addView(Ui.text(this, "اللي كتبته قبل كده", 16, Ui.GREEN, true), Ui.lp(this, 14));
        // In each row, element 0 goes through Ui.ar and shows as a small muted line above element
        // 1, the note text.
        List<String[]> rows = db.gratitudeList(30);
        // An empty list shows a placeholder line instead of cards.
        if (rows.isEmpty()) {
            body.addView(Ui.text(this, "لسه مفيش. أول نعمة تكتبها هتظهر هنا.", 13, Ui.MUTED, false),
                    Ui.lp(this, 6));
        }
        for (String[] r : rows) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, Ui.ar(r[0]), 11, Ui.MUTED, false));
            c.addView(Ui.text(this, r[1], 14, Ui.DARK, false), Ui.lp(this, 4));
            body.addView(c, Ui.lp(this, 6));
        }
    }
}
