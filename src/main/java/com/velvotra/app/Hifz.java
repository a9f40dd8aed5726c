/*
 * Maps a review stage to the next review time, and a due time to a short label.
 */
package com.velvotra.app;

// حفظ القرآن — المراجعة المتباعدة: كل مرحلة تُباعد موعد المراجعة التالية بعدد الأيام في DAYS.
public class Hifz {
    static final int[] DAYS = {1, 3, 7, 14, 30, 60, 120};

    static long nextReview(int stage, long from) {
        // The stage is clamped to the table: stage 1 or lower waits 1 day, stage 3 waits 7, and
        // stage 7 or higher waits 120.
        int s = Math.max(0, Math.min(DAYS.length - 1, stage - 1));
        return from + DAYS[s] * 86400000L;
    }

    static String dueLabel(long due, long now) {
        // Days are rounded, so 1.4 days ahead reads as tomorrow and anything at or past due reads
        // as due now.
        long d = Math.round((due - now) / 86400000.0);
        if (d <= 0) return "مستحق الآن";
        if (d == 1) return "غدًا";
        if (d == 2) return "بعد يومين";
        if (d <= 10) return "بعد " + Ui.ar(String.valueOf(d)) + " أيام";
        return "بعد " + Ui.ar(String.valueOf(d)) + " يومًا";
    }

    static int status(boolean solid) {
        return solid ? 1 : 2;
    }
}
