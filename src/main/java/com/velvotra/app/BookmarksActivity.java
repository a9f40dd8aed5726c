/*
 * Lists saved bookmarks from Db as cards, each a pair of a 1-based surah number and a 1-based ayah
 * number. The page is rebuilt from scratch in onResume and after every delete, so it always
 * reflects what Db currently holds. Tapping the ayah text opens SurahActivity with the "n" and
 * "ayah" extras. Delete toggles that bookmark off and then re-renders the list.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Saved ayahs; tap one to jump back to its surah. */
public class BookmarksActivity extends Activity {
    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    @Override protected void onResume() {
        super.onResume();                  // rebuild whenever the screen is shown again
        build();
    }

    private void build() {
        LinearLayout p = Ui.page(this, "العلامات المحفوظة");
        List<int[]> bms = Db.get(this).bookmarks();
        if (bms.isEmpty()) {
            p.addView(Ui.text(this, "لا توجد علامات بعد. اضغط أيقونة العلامة تحت أي آية لحفظها.",
                    15, Ui.MUTED, false));
        }
        for (int[] bm : bms) {
            // bm[0] is 1-based, so it is shifted to a list index. bm[1] is likewise 1-based and is
            // shifted to the 0-based index that Store.ayah takes.
            Store.Surah s = Store.surahs(this).get(bm[0] - 1);
            LinearLayout box = Ui.card(this);
            TextView at = Ui.text(this, Store.ayah(s, bm[1] - 1), 20, Ui.DARK, false);
            at.setTypeface(Ui.quranFont(this));
            at.setLineSpacing(0, 1.5f);
            box.addView(at);
            LinearLayout row = new LinearLayout(this);
            row.addView(Ui.text(this, "سورة " + s.name + " - الآية " + Ui.ar("" + bm[1]),
                    12, Ui.MUTED, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Delete button removes the saved ayah in place.
            TextView del = Ui.text(this, "حذف", 12, Color.parseColor("#D64545"), true);
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    Db.get(BookmarksActivity.this).toggleBookmark(bm[0], bm[1]);  // toggles OFF (removes)
                    build();                              // re-render the list
                }
            });
            row.addView(del);
            box.addView(row, Ui.lp(this, 6));
            at.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    // Passes the same 1-based surah and ayah numbers that Db returned, unchanged.
                    startActivity(new Intent(BookmarksActivity.this, SurahActivity.class)
                            .putExtra("n", bm[0]).putExtra("ayah", bm[1]));
                }
            });
            p.addView(box, Ui.lp(this, 8));
        }
    }
}
