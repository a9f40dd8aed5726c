/*
 * Lists the adhkar from Store grouped by category, with a tap counter on each card and, for
 * entries whose id appears in QURANIC, a button that asks QuranPlayerService to recite the
 * matching verse range. The field playing holds the one button that currently shows the stop
 * label. While the activity is resumed, tick polls the service every 700 ms to put that button
 * back when playback ends and to show any service error. An optional "cat" intent extra names a
 * category whose heading the page scrolls to once layout is done.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** متصفح الأذكار المصنّف + عداد تسبيح. */
public class AdhkarActivity extends Activity {
    /** أذكار ثابتة لآية من القرآن مع مكان الآية: [سورة، بداية، نهاية] */
    static final Map<Integer, int[]> QURANIC = new HashMap<>();
    static {
        // Keys are matched against Store.Dhikr.id, and both ayah bounds are inclusive; for
        // example, id 4 plays surah 114, ayahs 1 through 6. A dhikr whose id has no entry gets no
        // listen button.
        QURANIC.put(1, new int[]{2, 255, 255});   // آية الكرسي
        QURANIC.put(2, new int[]{112, 1, 4});     // ﴿قل هو الله أحد﴾
        QURANIC.put(3, new int[]{113, 1, 5});     // ﴿قل أعوذ برب الفلق﴾
        QURANIC.put(4, new int[]{114, 1, 6});     // ﴿قل أعوذ برب الناس﴾
        QURANIC.put(18, new int[]{43, 13, 14});   // ﴿سبحان الذي سخر لنا هذا﴾
        QURANIC.put(22, new int[]{21, 87, 87});   // دعاء ذي النون
        QURANIC.put(23, new int[]{2, 201, 201});  // ﴿ربنا آتنا في الدنيا حسنة﴾
    }

    /**
     * Bound to the main looper so that tick changes views and shows toasts on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button playing;
    private int[] playingRange;
    /**
     * Reposts itself every 700 ms and is stopped by onPause. Clearing playing once the service is
     * inactive means the next tap on that button starts playback instead of stopping it. An error
     * is shown once and then emptied so later ticks don't show it again.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (playing != null && !QuranPlayerService.active) {
            playing.setText("▶ استمع بصوت " + Reciters.current(AdhkarActivity.this).name);
            playing = null;
        }
        if (!QuranPlayerService.error.isEmpty()) {
            android.widget.Toast.makeText(AdhkarActivity.this, QuranPlayerService.error,
                    android.widget.Toast.LENGTH_LONG).show();
            QuranPlayerService.error = "";
        }
        handler.postDelayed(this, 700); } };
    private void playRange(int[] r, Button b) {
        Reciters.Reciter rec = Reciters.current(this);
        // Store.surahs is zero-based, so surah number r[0] is read at index r[0] - 1, and each
        // ayah a is passed to AudioStore.global as a - 1.
        Store.Surah s = Store.surahs(this).get(r[0] - 1);
        // ok turns false if any ayah in the range lacks audio for the current reciter's edition.
        // Playback is refused only when audio is missing and the device is offline; otherwise it
        // goes ahead.
        boolean ok = true;
        for (int a = r[1]; a <= r[2]; a++)
            if (!AudioStore.has(this, rec.edition, AudioStore.global(s, a - 1))) { ok = false; }
        if (!ok && !AudioStore.online(this)) {
            android.widget.Toast.makeText(this, "التلاوة غير محمّلة ولا يوجد إنترنت. حمّل"
                    + " السورة من صفحة القرآن.", android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        // Recorded before the service starts, so tick and stop know which button to reset. A
        // button that was playing another dhikr gets its listen label back.
        if (playing != null) playing.setText("\u25B6 استمع بصوت " + rec.name);
        playing = b; playingRange = r;
        QuranPlayerService.start(this, r[0], r[1], r[2]);
        b.setText("■ إيقاف");
    }
    /**
     * Resets the label at once rather than waiting for tick to see that the service has stopped.
     */
    private void stop() {
        QuranPlayerService.command(this, QuranPlayerService.STOP);
        if (playing != null) { playing.setText("\u25B6 استمع بصوت " + Reciters.current(this).name);
            playing = null; }
    }
    /**
     * Starting tick here and removing it in onPause keeps polling limited to the time the screen
     * is visible.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // AdhkarReminderReceiver sets this extra to the reminder kind, so the notification opens
        // the page at that category. It may be null when the page is opened from elsewhere.
        String wanted = getIntent().getStringExtra("cat");
        LinearLayout body = Ui.page(this, "الأذكار والأدعية");
        Button remBtn = Ui.button(this, "\u23F0 تذكير أذكار الصباح والمساء");
        remBtn.setBackground(Ui.bg(this, Ui.GOLD, 14));
        remBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AdhkarActivity.this, AdhkarReminderActivity.class));
            }});
        body.addView(remBtn, Ui.lp(this, 8));
        body.addView(Ui.text(this, "كل ذكر مع مصدره. النصوص القرآنية مأخوذة من المصحف"
                + " المضمّن؛ والأحاديث من الصحيحين والسنن مع رقم الحديث كما في sunnah.com."
                + " هذه النصوص لم يراجعها عالم شرعي بعد، فراجعها قبل النشر.", 12,
                Ui.MUTED, false));
        View target = null;
        // Each category scans the whole adhkar list, so a dhikr tagged with several categories
        // gets a separate card under each of them.
        for (Map.Entry<String, String> c : Store.cats(this).entrySet()) {
            TextView head = Ui.text(this, c.getValue(), 20, Ui.GREEN, true);
            body.addView(head, Ui.lp(this, 16));
            // Map keys are unique, so at most one heading can become the scroll target.
            if (c.getKey().equals(wanted)) target = head;
            for (final Store.Dhikr d : Store.adhkar(this)) {
                if (!d.cats.contains(c.getKey())) continue;
                LinearLayout card = Ui.card(this);
                card.addView(Ui.text(this, d.title, 16, Ui.GOLD, true));
                TextView t = Ui.text(this, d.text, 20, Ui.DARK, false);
                t.setLineSpacing(0, 1.5f);
                // Sources that start with the Quran label get the Quran typeface and larger text.
                if (d.source.startsWith("القرآن")) {
                    t.setTypeface(Ui.quranFont(this));
                    t.setTextSize(22);
                }
                card.addView(t, Ui.lp(this, 6));
                card.addView(Ui.text(this, "المصدر: " + d.source, 12, Ui.MUTED, false),
                        Ui.lp(this, 6));
                // The tag holds the count. Tapping past d.count wraps to zero; with a count of 3,
                // taps go 1, 2, 3 and then back to 0. The text is formatted through Ui.ar.
                final Button cnt = Ui.button(this, "العدّاد: " + Ui.ar("0/" + d.count));
                cnt.setTag(0);
                cnt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    int k = (Integer) cnt.getTag() + 1;
                    if (k > d.count) k = 0;
                    cnt.setTag(k);
                    cnt.setText("العدّاد: " + Ui.ar(k + "/" + d.count));
                }});
                card.addView(cnt, Ui.lp(this, 10));
                final int[] range = QURANIC.get(d.id);
                if (range != null) {
                    final Button pb = Ui.button(this, "\u25B6 استمع بصوت "
                            + Reciters.current(this).name);
                    pb.setBackground(Ui.bg(this, Ui.GOLD, 14));
                    pb.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A tap on the button that is playing stops playback. A tap on any
                            // other listen button starts its range, and playRange gives the
                            // previously playing button its label back.
                            if (playing == pb) stop();
                            else playRange(range, pb);
                        }
                    });
                    card.addView(pb, Ui.lp(this, 8));
                }
                body.addView(card, Ui.lp(this, 8));
            }
        }
        if (target != null) {
            // The parent of body is scrolled. The post defers the scroll until after layout,
            // because before layout getTop would still read 0.
            final View scroller = (View) body.getParent();
            final View t = target;
            scroller.post(new Runnable() { public void run() { scroller.scrollTo(0, t.getTop()); } });
        }
    }
}
