/*
 * Builds a read-only guide page once in onCreate: Ui.page supplies the container, then a note and,
 * in fixed order, each heading followed by the matching Content entries. Plain strings go through
 * line, one card each. Content.Step items go through step, a card with title, body and labelled
 * reference. Nothing is updated after creation.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

/** Shows, in Arabic, the prayer guide sourced from Content, on-device. */
public class PrayerLearnActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout body = Ui.page(this, "تعلّم صلاتك");
        body.addView(Ui.text(this,
                "كل خطوة مع دليلها. المحتوى محفوظ داخل التطبيق ويعمل بلا إنترنت.",
                12, Ui.MUTED, false));

        // Headings and entries are appended in call order, so reordering these pairs reorders the
        // page.
        section(body, "أولًا: الوضوء");
        for (Content.Step s : Content.wudu()) step(body, s);

        section(body, "شروط الصلاة");
        for (String s : Content.conditions()) line(body, s);

        section(body, "أركان الصلاة (لا تصح الصلاة بتركها)");
        for (String s : Content.pillars()) line(body, s);

        section(body, "واجبات الصلاة (يُجبر تركها بسجود السهو)");
        for (String s : Content.obligations()) line(body, s);

        section(body, "سنن الصلاة");
        for (String s : Content.sunnas()) line(body, s);

        section(body, "صفة الصلاة كاملة");
        for (Content.Step s : Content.salahSteps()) step(body, s);

        section(body, "عدد ركعات الفرائض");
        for (String s : Content.prayerTimesFard()) line(body, s);

        section(body, "ما يبطل الصلاة");
        for (String s : Content.invalidators()) line(body, s);
    }

    private void section(LinearLayout body, String t) {
        // Headings pass 18 to Ui.lp where cards pass 6, and they use larger bold green text.
        body.addView(Ui.text(this, t, 18, Ui.GREEN, true), Ui.lp(this, 18));
    }

    private void line(LinearLayout body, String t) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, t, 14, Ui.DARK, false));
        body.addView(card, Ui.lp(this, 6));
    }

    private void step(LinearLayout body, Content.Step s) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, s.title, 16, Ui.DARK, true));
        card.addView(Ui.text(this, s.body, 14, Ui.DARK, false), Ui.lp(this, 4));
        // The reference sits last in each step card, in smaller muted text after a fixed label.
        card.addView(Ui.text(this, "الدليل: " + s.ref, 11, Ui.MUTED, false), Ui.lp(this, 6));
        body.addView(card, Ui.lp(this, 6));
    }
}
