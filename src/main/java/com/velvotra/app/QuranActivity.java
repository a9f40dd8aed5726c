/*
 * Shows the list of surahs, shortcuts to saved bookmarks and to reciters, an optional button to
 * resume reading, and a search over verse text and surah names. build runs on every resume and
 * creates every view again, so favourite marks and the saved reading position are read fresh each
 * time. Typing is debounced by 350 ms through a main-thread handler. runSearch then queries
 * QuranSearch on a background thread and posts the rows back, and a counter discards results that
 * arrive after a newer keystroke. Every row opens SurahActivity with the surah and ayah as extras.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** فهرس السور + بحث في نص القرآن (كلمة أو أكثر) + وصول سريع. */
public class QuranActivity extends Activity {

    private EditText q;
    private LinearLayout results, list;

    /**
     * Main-looper handler used both for the typing delay and for bringing search results back to
     * the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Bumped on every text change and read only on the main thread; a search whose captured value
     * no longer matches is stale.
     */
    private int token = 0;

    /**
     * No views are built here; build in onResume creates the page.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    @Override protected void onResume() {
        super.onResume();
        build();
    }

    private void build() {
        LinearLayout r = Ui.page(this, "القرآن الكريم");

        q = new EditText(this);
        q.setHint("ابحث في القرآن (كلمة أو أكثر) أو اسم سورة");
        q.setHintTextColor(Ui.MUTED);
        q.setTextColor(Ui.DARK);
        q.setSingleLine(true);
        q.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        q.setBackground(Ui.stroke(this, Ui.CARD, 14));
        // Takes the typeface Ui.text applies to labels, so the field matches the rest of the page.
        q.setTypeface(Ui.text(this, "", 1, 0, false).getTypeface());
        r.addView(q);

        LinearLayout tools = new LinearLayout(this);
        TextView bookmarks = pill("العلامات المحفوظة");
        TextView reciters = pill("القرّاء والتحميل");
        bookmarks.setOnClickListener(v -> startActivity(new Intent(this, BookmarksActivity.class)));
        reciters.setOnClickListener(v -> startActivity(new Intent(this, RecitersActivity.class)));
        tools.addView(bookmarks, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        p2.setMargins(Ui.dp(this, 8), 0, 0, 0);
        tools.addView(reciters, p2);
        r.addView(tools, Ui.lp(this, 10));

        // 0 means nothing has been read yet; surah numbers start at 1, so last 2 maps to list
        // index 1 below.
        int last = Store.prefs(this).getInt("last_surah", 0);
        int lastA = Store.prefs(this).getInt("last_ayah", 1);
        if (last > 0) {
            Button recent = Ui.button(this, "متابعة القراءة: سورة "
                    + Store.surahs(this).get(last - 1).name + " - الآية " + Ui.ar(lastA + ""));
            recent.setOnClickListener(v -> open(last, lastA));
            r.addView(recent, Ui.lp(this, 10));
        }

        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        r.addView(results);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        r.addView(list);
        // Each row asks Db whether its surah is a favourite while the page is built.
        for (Store.Surah su : Store.surahs(this)) list.addView(surahRow(su), Ui.lp(this, 6));

        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int c, int a) {}
            public void afterTextChanged(Editable e) {
                String txt = e.toString().trim();
                final int my = ++token;
                // Passing null clears every pending callback, so only the last keystroke's search
                // runs once typing pauses for 350 ms.
                h.removeCallbacksAndMessages(null);
                h.postDelayed(() -> runSearch(txt, my), 350);
            }
        });
    }

    private TextView pill(String t) {
        TextView v = Ui.text(this, t, 14, Ui.GREEN, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(Ui.dp(this, 8), Ui.dp(this, 11), Ui.dp(this, 8), Ui.dp(this, 11));
        v.setBackground(Ui.bg(this, Ui.PALE, 12));
        return v;
    }

    private View surahRow(Store.Surah s) {
        LinearLayout row = Ui.card(this);
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView num = Ui.text(this, Ui.ar(s.n + ""), 15, 0xffffffff, true);
        num.setGravity(Gravity.CENTER);
        num.setBackground(Ui.bg(this, Ui.GREEN, 24));
        int sz = Ui.dp(this, 44);
        line.addView(num, new LinearLayout.LayoutParams(sz, sz));
        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.addView(Ui.text(this, "سورة " + s.name, 17, Ui.DARK, true));
        // Any type other than "Medinan", ignoring case and including null, is shown as Meccan.
        boolean makki = !"Medinan".equalsIgnoreCase(s.type);
        mid.addView(Ui.text(this, (makki ? "مكية" : "مدنية") + "  •  "
                + Ui.ar(s.count + "") + " آية", 12, makki ? Ui.GOLD : Ui.GREEN, false), Ui.lp(this, 2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 10), 0);
        line.addView(mid, lp);
        ImageView mark = Ui.icon(this, R.drawable.ic_bookmark,
                Db.get(this).isFavSurah(s.n) ? Ui.GOLD : Ui.MUTED, 22);
        mark.setContentDescription("حفظ السورة في المفضلة");
        // The toggle returns the new state, so the icon tint changes in place without rebuilding
        // the list.
        mark.setOnClickListener(v -> {
            boolean on = Db.get(this).toggleFavSurah(s.n);
            mark.setColorFilter(on ? Ui.GOLD : Ui.MUTED);
            Toast.makeText(this, on ? "أُضيفت سورة " + s.name + " للمفضلة" : "أُزيلت من المفضلة", Toast.LENGTH_SHORT).show();
        });
        line.addView(mark);
        row.addView(line);
        // Opening from the list passes ayah 0; the resume button and verse hits pass a specific
        // ayah.
        row.setOnClickListener(v -> open(s.n, 0));
        return row;
    }

    private void open(int surah, int ayah) {
        startActivity(new Intent(this, SurahActivity.class).putExtra("n", surah).putExtra("ayah", ayah));
    }

    private void runSearch(String s, int my) {
        results.removeAllViews();
        // Fewer than 2 characters, including an empty field, clears the results and shows the full
        // surah list again.
        if (s.length() < 2) { list.setVisibility(View.VISIBLE); return; }
        list.setVisibility(View.GONE);
        TextView busy = Ui.text(this, "جارٍ البحث…", 14, Ui.MUTED, false);
        results.addView(busy, Ui.lp(this, 10));
        // The verse search runs off the main thread with a cap of 100 hits; the views are only
        // touched inside the posted runnable.
        new Thread(() -> {
            List<QuranSearch.Hit> hits = QuranSearch.search(this, s, 100);
            h.post(() -> {
                // A newer keystroke has incremented token, so these results belong to an old query
                // and are dropped.
                if (my != token) return;
                results.removeAllViews();
                // The normalized query is matched against normalized surah names, and matching
                // surahs are listed above the verse hits.
                String nq = QuranSearch.norm(s);
                for (Store.Surah su : Store.surahs(this)) {
                    if (QuranSearch.norm(su.name).contains(nq)) {
                        results.addView(surahRow(su), Ui.lp(this, 6));
                    }
                }
                // Reaching the cap of 100 adds a note that only the first hundred are shown.
                results.addView(Ui.text(this, hits.isEmpty()
                        ? "لا نتائج في الآيات"
                        : "نتائج الآيات: " + Ui.ar(hits.size() + "")
                        + (hits.size() >= 100 ? " (أول ١٠٠)" : ""), 14, Ui.GOLD, true), Ui.lp(this, 12));
                for (QuranSearch.Hit x : hits) {
                    // Hit numbers start at 1 and are shifted down by one to index the surah list
                    // and its verses.
                    Store.Surah su = Store.surahs(this).get(x.surah - 1);
                    LinearLayout row = Ui.card(this);
                    TextView a = Ui.text(this, Store.ayah(su, x.ayah - 1), 20, Ui.DARK, false);
                    a.setTypeface(Ui.quranFont(this));
                    a.setLineSpacing(0, 1.5f);
                    row.addView(a);
                    row.addView(Ui.text(this, "سورة " + su.name + " - الآية " + Ui.ar(x.ayah + ""),
                            12, Ui.MUTED, true), Ui.lp(this, 6));
                    // Opens the surah scrolled to the matching verse instead of its start.
                    row.setOnClickListener(v -> open(x.surah, x.ayah));
                    results.addView(row, Ui.lp(this, 8));
                }
            });
        }).start();
    }
}
