/*
 * Runs a memorisation session over a queue of surah and ayah pairs. Review mode fills it from Db's
 * due list, and learn mode fills it with a contiguous range from the intent extras. Each ayah is
 * displayed, can be played three times through QuranPlayerService, hidden while the user recites,
 * then graded. A pass stores the next review time from Hifz.nextReview and advances, while a fail
 * records the answer and keeps the same ayah. While resumed, a Handler polls the player's static
 * error string.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class HifzSessionActivity extends Activity {
    private String mode;
    /**
     * Each entry is {surah number, ayah number}, both 1-based; pos indexes the entry currently on
     * screen.
     */
    private final List<int[]> queue = new ArrayList<>();
    private int pos;
    private boolean hidden;
    /**
     * Set by the first grade for the current ayah and cleared by show, so taps during the 450 ms
     * wait before the next ayah record no second answer.
     */
    private boolean answered;

    private TextView progress, surahName, ayahText, hint, counter;
    private Button reveal, good, again;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 700 ms and clears the message after showing it, so each error is toasted once.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!QuranPlayerService.error.isEmpty()) {
            Toast.makeText(HifzSessionActivity.this, QuranPlayerService.error, Toast.LENGTH_LONG).show();
            QuranPlayerService.error = "";
        }
        handler.postDelayed(this, 700);
    }};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra("mode");
        if ("review".equals(mode)) {
            // Review mode loads the due pairs, passing 20 as the limit argument.
            for (int[] k : Db.get(this).hifzDue(System.currentTimeMillis(), 20)) queue.add(k);
        } else {
            int s = getIntent().getIntExtra("surah", 1);
            int from = getIntent().getIntExtra("from", 1);
            int to = getIntent().getIntExtra("to", 7);
            // Math.max guarantees at least the from ayah: from 5 and to 3 queue only ayah 5.
            // Missing extras give surah 1, ayahs 1 to 7.
            for (int i = from; i <= Math.max(from, to); i++) queue.add(new int[]{s, i});
        }
        build();
        // show reads queue.get, so it is reached only with a non-empty queue; an empty review
        // closes after the toast.
        if (queue.isEmpty()) {
            Toast.makeText(this, "مفيش آيات مستحقة للمراجعة الآن", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        show(0);
    }

    /**
     * The poll runs only between onResume and onPause.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    private void build() {
        LinearLayout root = Ui.page(this, "review".equals(mode) ? "مراجعة المحفوظ" : "جلسة حفظ");
        progress = Ui.text(this, "", 13, Ui.MUTED, false);
        root.addView(progress);
        surahName = Ui.text(this, "", 15, Ui.GOLD, true);
        root.addView(surahName, Ui.lp(this, 10));

        LinearLayout card = Ui.card(this);
        root.addView(card, Ui.lp(this, 6));
        ayahText = Ui.text(this, "", 24, Ui.DARK, false);
        ayahText.setTypeface(Ui.quranFont(this));
        ayahText.setLineSpacing(0, 1.6f);
        card.addView(ayahText);
        hint = Ui.text(this, "", 13, Ui.MUTED, false);
        card.addView(hint, Ui.lp(this, 8));

        // Reciter controls
        LinearLayout rc = new LinearLayout(this);
        Button play = Ui.button(this, "🔊 استمع ثلاث مرات");
        play.setBackground(Ui.bg(this, Ui.GREEN, 14));
        play.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            int[] k = queue.get(pos);
            // Store.surahs is indexed by surah number minus one, and the ayah is passed 0-based.
            // The resulting index is what AudioStore.has checks for the current reciter's edition.
            int ga = AudioStore.global(Store.surahs(HifzSessionActivity.this).get(k[0] - 1), k[1] - 1);
            boolean has = AudioStore.has(HifzSessionActivity.this, Reciters.current(HifzSessionActivity.this).edition, ga);
            // Playback starts only if the ayah is stored or the device is online.
            if (!has && !AudioStore.online(HifzSessionActivity.this)) {
                Toast.makeText(HifzSessionActivity.this,
                        "الآية غير محمّلة ولا يوجد إنترنت. حمّل السورة من صفحة القرآن.", Toast.LENGTH_LONG).show();
                return;
            }
            QuranPlayerService.startRepeat(HifzSessionActivity.this, k[0], k[1], 3);
        }});
        rc.addView(play, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button stop = Ui.button(this, "■");
        stop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            QuranPlayerService.command(HifzSessionActivity.this, QuranPlayerService.STOP);
        }});
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 56), LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        rc.addView(stop, sp);
        root.addView(rc, Ui.lp(this, 10));

        reveal = Ui.button(this, "أخفِ الآية وأسمّع من حفظي");
        reveal.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            setHidden(!hidden);
        }});
        root.addView(reveal, Ui.lp(this, 6));

        LinearLayout ans = new LinearLayout(this);
        ans.setGravity(Gravity.CENTER);
        good = Ui.button(this, "✓ حفظتها");
        good.setBackground(Ui.bg(this, Ui.GREEN, 14));
        good.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { answer(true); }});
        again = Ui.button(this, "✗ محتاجة مراجعة");
        again.setBackground(Ui.bg(this, Ui.GOLD, 14));
        again.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { answer(false); }});
        ans.addView(good, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        ap.setMargins(Ui.dp(this, 8), 0, 0, 0);
        ans.addView(again, ap);
        root.addView(ans, Ui.lp(this, 8));

        counter = Ui.text(this, "", 12, Ui.MUTED, false);
        root.addView(counter, Ui.lp(this, 10));
    }

    private void show(int p) {
        // Passing the last entry, which happens after a pass on the final ayah, switches to the
        // summary page instead.
        if (p >= queue.size()) { finishSession(); return; }
        pos = p;
        int[] k = queue.get(p);
        Store.Surah s = Store.surahs(this).get(k[0] - 1);
        progress.setText("الآية " + Ui.ar(String.valueOf(p + 1)) + " من " + Ui.ar(String.valueOf(queue.size()))
                + ("review".equals(mode) ? "  •  مراجعة" : ""));
        surahName.setText("سورة " + s.name + " - الآية " + Ui.ar(String.valueOf(k[1])));
        ayahText.setText(Store.ayah(s, k[1] - 1));
        long[] st = Db.get(this).hifzState(k[0], k[1]);
        // A null state means the ayah was never graded. st[0] == 1 marks it memorised, with st[1]
        // as its review count; any other value means it still needs work.
        counter.setText(st == null ? "آية جديدة"
                : (st[0] == 1 ? "محفوظة • رجعت " + Ui.ar(String.valueOf(st[1])) + " مرة" : "محتاجة تثبيت"));
        // Both flags reset, so each ayah starts visible and gradable.
        hidden = false; answered = false;
        setHidden(false);
        good.setVisibility(View.VISIBLE); again.setVisibility(View.VISIBLE);
        hint.setText("");
    }

    private void setHidden(boolean h) {
        hidden = h;
        ayahText.setVisibility(h ? View.INVISIBLE : View.VISIBLE);
        hint.setText(h ? "النص مخفي. سمّع الآية بصوتك، وبعدها اضغط «أظهر» للمقارنة."
                       : "اقرأ الآية، استمع لها، وبعدها أخفِ النص وسمّعها من حفظك.");
        reveal.setText(h ? "أظهر الآية" : "أخفِ الآية وأسمّع من حفظي");
    }

    private void answer(boolean ok) {
        if (answered) return;
        answered = true;
        int[] k = queue.get(pos);
        long[] st = Db.get(this).hifzState(k[0], k[1]);
        // A pass with st[1] of 2 calls nextReview(3, now), while a fail always calls nextReview(1,
        // now). A never-graded ayah counts as 0, so its first pass also uses 1.
        int rev = st == null ? 0 : (int) st[1];
        long next = Hifz.nextReview(ok ? rev + 1 : 1, System.currentTimeMillis());
        Db.get(this).markHifz(k[0], k[1], ok, next);
        if (ok) {
            long now = System.currentTimeMillis();
            Toast.makeText(this, "تمام 👍 المراجعة " + Hifz.dueLabel(next, now), Toast.LENGTH_SHORT).show();
            // answered stays true until this delayed show runs, blocking further grades on this
            // ayah.
            handler.postDelayed(new Runnable() { public void run() { show(pos + 1); }}, 450);
        } else {
            Toast.makeText(this, "هترجع لها بكرة. كرّر الاستماع مرة كمان.", Toast.LENGTH_SHORT).show();
            // A fail keeps the same ayah and shows its text again. Clearing answered lets it be
            // graded once more, and each grade is written through markHifz.
            setHidden(false);
            answered = false;
        }
    }

    private void finishSession() {
        LinearLayout root = Ui.page(this, "خلصت الجلسة");
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, "خلصت " + Ui.ar(String.valueOf(queue.size())) + " آية",
                20, Ui.GREEN, true));
        // The total is read again from Db, so it includes the grades stored during this session.
        card.addView(Ui.text(this, "المحفوظ الكلي: " + Ui.ar(String.valueOf(Db.get(this).hifzTotal()))
                + " آية. الآيات اللي قلت إنها محفوظة هترجعلك للمراجعة على فترات متزايدة.",
                14, Ui.DARK, false), Ui.lp(this, 8));
        root.addView(card, Ui.lp(this, 10));
        Button done = Ui.button(this, "رجوع");
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); }});
        root.addView(done, Ui.lp(this, 10));
        // Stops any repetition still playing once the summary is shown.
        QuranPlayerService.command(this, QuranPlayerService.STOP);
    }
}
