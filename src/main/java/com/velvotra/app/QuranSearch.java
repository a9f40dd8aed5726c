package com.velvotra.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side search over the bundled Quran text. Ayah text is normalised
 * once and held as an in-memory corpus; "contains" is a substring match.
 * An orthographic normaliser folds spelling variants (every alif form,
 * tatweel, tashkeel and Quranic marks are dropped; ى/ئ→ي, ة→ه, ؤ→و) so a
 * query matches regardless of how a word is drawn.
 */
public class QuranSearch {

    public static class Hit {
        public final int surah, ayah;
        public Hit(int s, int a) { surah = s; ayah = a; }
    }

    /** Fold Uthmani orthography to a searchable form. */
    public static String norm(String s) {
        // Output is never longer than the input, since each character is either dropped or
        // replaced one for one.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Dropping the و here and the superscript alif at the alif check makes that pair
            // vanish, so both spellings of such words meet.
            if (c == 'و' && i + 1 < s.length() && s.charAt(i + 1) == 'ٰ') continue; // و followed by superscript alif
            if (c == 'ـ') continue;                                  // tatweel
            // Covers U+064B to U+065F, the harakat, shadda and sukun, so vocalised and bare text
            // compare equal.
            if ((c >= 'ً' && c <= 'ٟ')) continue;                   // tashkeel and related marks
            if ((c >= 'ۖ' && c <= 'ۭ')) continue;                   // quranic marks
            if (c >= '\u08d3' && c <= '\u08ff') continue;           // extended quranic marks
            if (c == 'ٰ' || c == 'ٱ') continue;                     // superscript alif, alif wasla
            if (c == 'أ' || c == 'إ' || c == 'آ' || c == 'ا') continue; // every alif form is dropped
            if (c == 'ى' || c == 'ئ') c = 'ي';
            else if (c == 'ة') c = 'ه';
            else if (c == 'ؤ') c = 'و';
            out.append(c);
        }
        // Trimming matters because a leading space would give split an empty first token, and
        // every string contains "".
        return out.toString().trim();
    }

    private static String[] index;

    /**
     * Built once per process on first search. Synchronized so two early searches cannot both build
     * it.
     */
    private static synchronized String[] index(Context ctx) {
        if (index != null) return index;
        List<Store.Surah> surahs = Store.surahs(ctx);
        List<String> lst = new ArrayList<>();
        for (Store.Surah s : surahs)
            for (int a = 0; a < s.count; a++)
                lst.add(norm(Store.ayah(s, a)));
        return index = lst.toArray(new String[0]);
    }

    /** AND-match over space-separated tokens. */
    public static List<Hit> search(Context ctx, String q, int limit) {
        List<Hit> out = new ArrayList<>();
        q = norm(q);
        // A query made only of dropped characters, such as alifs or marks, normalises to empty and
        // returns no hits.
        if (q.length() < 2) return out;
        String[] toks = q.split("\\s+");
        String[] corpus = index(ctx);
        List<Store.Surah> surahs = Store.surahs(ctx);
        // Corpus entries are in the same surah-then-ayah order that index() used, so g maps
        // straight back to (surah, ayah).
        int g = 0;                                   // global ayah counter
        for (Store.Surah s : surahs) {
            for (int a = 0; a < s.count; a++, g++) {
                String c = corpus[g];
                boolean hit = true;
                for (String t : toks) if (!c.contains(t)) { hit = false; break; }
                if (hit) {
                    // Ayah numbers in a Hit are 1-based; the loop index is 0-based.
                    out.add(new Hit(s.n, a + 1));
                    if (out.size() >= limit) return out;
                }
            }
        }
        return out;
    }
}
