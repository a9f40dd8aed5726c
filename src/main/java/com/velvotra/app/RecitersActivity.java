/*
 * Lists every reciter as a card showing whether it is selected and how much of its audio is
 * cached, with buttons to select it, queue a full download or delete its cached files. build lays
 * out the whole screen from the stored preference and the cache counts. It runs from onResume and
 * again after each select or delete. Downloads run in DownloadService, so their progress shows
 * only on a later rebuild.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** القرّاء: pick a reciter and manage per-reciter offline downloads. */
public class RecitersActivity extends Activity {

    @Override protected void onCreate(Bundle b) { super.onCreate(b); }

    /**
     * Building here rather than in onCreate re-reads selection and cache counts each time the
     * screen returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        LinearLayout root = Ui.page(this, "القرّاء والتلاوات");
        // Compared with each card's edition to choose the filled marker and green colour for the
        // selected reciter.
        String cur = Reciters.current(this).edition;

        root.addView(Ui.text(this,
                "اختر القارئ. يُشغَّل الصوت من الإنترنت (بث)، أو من جهازك إن حمّلت السورة. التحميل يتم بطلبك فقط.",
                13, Ui.MUTED, false));

        for (final Reciters.Reciter r : Reciters.ALL) {
            LinearLayout card = Ui.card(this);

            boolean sel = r.edition.equals(cur);
            card.addView(Ui.text(this, (sel ? "● " : "○ ") + r.name, 17, sel ? Ui.GREEN : Ui.DARK, true));

            // A count of zero selects the "nothing downloaded" text; otherwise the status shows
            // the count and the formatted total byte size for this edition.
            int cached = AudioStore.files(this, r.edition);
            String status = cached == 0
                    ? "لا شيء محمّل"
                    : "محمّل: " + Ui.ar(cached + "") + " آية (" + AudioStore.size(AudioStore.bytes(this, r.edition)) + ")";
            card.addView(Ui.text(this, status, 12, Ui.MUTED, false), Ui.lp(this, 4));

            LinearLayout actions = new LinearLayout(this);
            TextView pick = pill("اختيار");
            TextView dlAll = pill("تحميل القرآن كاملًا");
            TextView del = pill("حذف المحمّل");

            pick.setOnClickListener(new View.OnClickListener() {
                // Saves the choice, then rebuilds so the filled marker moves to this card.
                @Override public void onClick(View v) { Reciters.set(RecitersActivity.this, r.edition); build(); }
            });
            dlAll.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmAll(r); }
            });
            del.setOnClickListener(new View.OnClickListener() {
                // Deletes at once without a confirmation dialog, then rebuilds so the card shows
                // zero cached.
                @Override public void onClick(View v) { AudioStore.deleteAll(RecitersActivity.this, r.edition); build(); }
            });

            // Widths are zero and weights 1, 1.6 and 1.2 share the row, so of 3.8 parts pick gets
            // about 26%, download about 42% and delete about 32%. The middle button also has 6dp
            // side margins.
            actions.addView(pick, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f);
            mid.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
            actions.addView(dlAll, mid);
            actions.addView(del, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
            card.addView(actions, Ui.lp(this, 10));

            root.addView(card, Ui.lp(this, 8));
        }

        // Source and rights note.
        LinearLayout note = Ui.card(this);
        note.addView(Ui.text(this,
                "المصدر والحقوق\n"
                + "• الصوتيات من شبكة «Islamic Network» عبر https://cdn.islamic.network (alquran.cloud/cdn)، "
                + "وكل الفضل لأصحاب هذه التلاوات.\n"
                + "• بحسب ردّ مشرفي الموقع (٢٦ أكتوبر ٢٠٢٦): معظم التلاوات ملك عام والبقية مرخّصة لهم بالشروط "
                + "نفسها، والنسخ مسموح، والاستخدام غير تجاري مع ذكر المصدر، ولأي قارئ حق طلب الإزالة. "
                + "لم نستطع فتح صفحة الشروط نفسها، فهذا النقل من الردّ لا من النص الرسمي.\n"
                + "• التطبيق مجاني بلا إعلانات ولا ربح. يتصل بالإنترنت لهذه الصوتيات فقط عند البث أو التحميل، "
                + "ولا يرسل أي بيانات شخصية (يرى الخادم عنوان IP كأي موقع).\n"
                + "• حجم التحميل: نحو ١٣٠ ك.ب للآية الواحدة بجودة ٦٤ كيلوبت (قرابة ٨٠٠ م.ب للقرآن كاملًا بصوت العفاسي)، "
                + "وبعض القرّاء بجودة أعلى فحجمهم أكبر.", 12, Ui.MUTED, false));
        root.addView(note, Ui.lp(this, 14));
    }

    /**
     * Shared styling for the three action buttons: green text centred on a pale background, with
     * extra vertical padding for a larger tap area.
     */
    private TextView pill(String s) {
        TextView t = Ui.text(this, s, 12, Ui.GREEN, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10));
        t.setBackground(Ui.bg(this, Ui.PALE, 12));
        return t;
    }

    /**
     * Asks first because a full download is large; the negative button has no listener, so
     * cancelling only closes the dialog.
     */
    private void confirmAll(final Reciters.Reciter r) {
        new AlertDialog.Builder(this)
                .setTitle("تحميل القرآن كاملًا؟")
                .setMessage("٦٢٣٦ ملفًا صوتيًا، حجمه كبير (قرابة ٨٠٠ م.ب أو أكثر حسب القارئ) ويستهلك باقة الإنترنت. "
                        + "يُفضَّل الاتصال بـ Wi-Fi. يمكن إلغاؤه من الإشعار.")
                .setPositiveButton("تحميل", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Builds surah numbers 1 through 114 and passes the card's edition, so the
                        // whole Quran is requested for this reciter without changing the selected
                        // one.
                        int[] all = new int[114];
                        for (int i = 0; i < 114; i++) all[i] = i + 1;
                        DownloadService.start(RecitersActivity.this, r.edition, all);
                        // Only confirms the request was handed to the service, not that any file
                        // has downloaded.
                        Toast.makeText(RecitersActivity.this, "بدأ التحميل", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("إلغاء", null).show();
    }
}
