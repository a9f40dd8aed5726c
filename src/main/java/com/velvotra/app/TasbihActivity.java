/*
 * Runs a tap counter screen whose state lives in shared preferences under three keys: "t_count"
 * (current count), "t_goal" (target, 0 for none) and "t_dhikr" (index into DHIKR). Every action
 * writes its key at once and then calls refresh(), which re-reads all three keys, rebuilds the
 * labels and reloads the history list from Db. The Bead view reads the same keys inside onDraw, so
 * each handler that changes state also invalidates it. Saving logs the count under the selected
 * label and resets the count to zero.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class TasbihActivity extends Activity {
    /**
     * Stored indexes point into this array, so entries must keep their order; the picker dialog
     * shows it as is.
     */
    static final String[] DHIKR = {
            "سبحان الله", "الحمد لله", "الله أكبر", "لا إله إلا الله",
            "أستغفر الله", "اللهم صلِّ وسلِّم على نبينا محمد", "حرّ (بدون تحديد)"};
    /**
     * Parallel to the labels in pickGoal: choice i stores GOALS[i]. A goal of 0 turns off the
     * progress arc, the goal vibration and the goal toast.
     */
    static final int[] GOALS = {33, 99, 100, 500, 1000, 0};
    private SharedPreferences sp;
    private TextView dhikrTv, goalTv, countTv;
    private LinearLayout histBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set before any view is built, because refresh() and Bead.onDraw both read it.
        sp = Store.prefs(this);
        LinearLayout root = Ui.page(this, "السبحة");

        dhikrTv = Ui.text(this, "", 22, Ui.GREEN, true);
        dhikrTv.setGravity(Gravity.CENTER);
        dhikrTv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pickDhikr(); }});
        root.addView(dhikrTv, Ui.lp(this, 6));

        goalTv = Ui.text(this, "", 13, Ui.MUTED, false);
        goalTv.setGravity(Gravity.CENTER);
        goalTv.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pickGoal(); }});
        root.addView(goalTv, Ui.lp(this, 4));

        FrameLayout face = new FrameLayout(this);
        final Bead bead = new Bead(this);
        face.addView(bead, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        countTv = Ui.text(this, "", 64, Ui.DARK, true);
        countTv.setGravity(Gravity.CENTER);
        face.addView(countTv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        face.setContentDescription("اضغط للعدّ");
        // Only ACTION_DOWN counts, so one press adds exactly one. Returning true claims the whole
        // gesture, so its move and up events also land here and are ignored.
        face.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // Bead does not watch the preferences, so it is redrawn by hand after every count.
                if (e.getAction() == MotionEvent.ACTION_DOWN) { tap(); bead.invalidate(); }
                return true;
            }
        });
        root.addView(face, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 300)));

        LinearLayout row = new LinearLayout(this);
        TextView save = pill("إنهاء وحفظ في السجل");
        TextView undo = pill("تراجع −١");
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ saveAndReset(); bead.invalidate(); }});
        undo.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            // Undo stops at zero: a count of 0 stays 0. History already saved is not touched.
            int c = sp.getInt("t_count", 0); if (c > 0) sp.edit().putInt("t_count", c-1).apply(); refresh(); bead.invalidate(); }});
        row.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        row.addView(undo, rp);
        root.addView(row, Ui.lp(this, 10));

        root.addView(Ui.text(this, "آخر الأيام", 15, Ui.GOLD, true), Ui.lp(this, 18));
        histBox = new LinearLayout(this); histBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(histBox);
        // First fill runs after every view exists, since refresh() writes to all of them, histBox
        // included.
        refresh();
    }

    /** دائرة الخرز مع قوس التقدّم نحو الهدف */
    class Bead extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bead(Context c) { super(c); }
        /**
         * Draws a filled disc, a track ring inside it, and, when a goal is set, a gold arc over
         * that ring.
         */
        protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // Leaves a 10px margin at the edge. Example: a 1000x800px view gives r=390, centre
            // (500,400), and a ring of radius 378.
            float r = Math.min(w, h) / 2f - 10f, cx = w / 2f, cy = h / 2f;
            int goal = sp.getInt("t_goal", 33), c = sp.getInt("t_count", 0);
            p.setStyle(Paint.Style.FILL); p.setColor(Ui.PALE);
            cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Ui.dp(getContext(), 10));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(Color.parseColor(Ui.isDark(getContext()) ? "#2C4A3E" : "#D2E8DD"));
            cv.drawCircle(cx, cy, r - 12f, p);
            if (goal > 0) {
                p.setColor(Ui.GOLD);
                // The count is capped at the goal, so the arc never goes past a full circle. Goal
                // 33: count 11 sweeps 120°, and count 50 sweeps 360°. It starts at -90°, the top
                // of the circle.
                float sweep = Math.min(c, goal) * 360f / goal;
                cv.drawArc(new RectF(cx-r+12f, cy-r+12f, cx+r-12f, cy+r-12f), -90f, sweep, false, p);
            }
        }
    }

    private TextView pill(String s) {
        TextView t = Ui.text(this, s, 14, Ui.GREEN, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12));
        t.setBackground(Ui.bg(this, Ui.PALE, 12));
        return t;
    }

    private void tap() {
        // Goal defaults to 33 when the preference was never set, matching Bead and refresh().
        int c = sp.getInt("t_count", 0) + 1, goal = sp.getInt("t_goal", 33);
        sp.edit().putInt("t_count", c).apply();
        // Hits on every multiple of the goal (33, 66, 99 for a goal of 33). The goal > 0 test runs
        // first, so a goal of 0 never reaches the modulo by zero.
        boolean hit = goal > 0 && c % goal == 0;
        vib(hit ? 400 : 18);
        if (hit) Toast.makeText(this, "بلغت " + Ui.ar(""+goal), Toast.LENGTH_SHORT).show();
        refresh();
    }

    private void vib(long ms) {
        try {
            // A device without a vibrator, or any runtime failure, just skips the buzz.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(ms);
        } catch (RuntimeException ignored) {}
    }

    private void saveAndReset() {
        int c = sp.getInt("t_count", 0);
        if (c > 0) {
            // Logs under the currently selected label, so it must run before "t_dhikr" changes;
            // pickDhikr depends on that order.
            Db.get(this).logTasbih(DHIKR[sp.getInt("t_dhikr", 0)], c);
            sp.edit().putInt("t_count", 0).apply();
            Toast.makeText(this, "حُفظ "+Ui.ar(""+c)+" في السجل", Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    private void pickDhikr() {
        new AlertDialog.Builder(this).setTitle("الذكر")
                .setItems(DHIKR, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                    // Saves and resets first, so the old count is logged under the old label, then
                    // switches to the new one.
                    saveAndReset(); sp.edit().putInt("t_dhikr", i).apply(); refresh(); }}).show();
    }
    private void pickGoal() {
        String[] g = {"٣٣","٩٩","١٠٠","٥٠٠","١٠٠٠","بدون هدف"};
        new AlertDialog.Builder(this).setTitle("الهدف")
                .setItems(g, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                    // Changing the goal keeps the current count.
                    sp.edit().putInt("t_goal", GOALS[i]).apply(); refresh(); }}).show();
    }

    private void refresh() {
        int goal = sp.getInt("t_goal", 33);
        dhikrTv.setText(DHIKR[sp.getInt("t_dhikr", 0)] + "  ‹");
        goalTv.setText(goal == 0 ? "بدون هدف (اضغط لتغيير)" : "الهدف: "+Ui.ar(""+goal)+" (اضغط لتغيير)");
        countTv.setText(String.valueOf(sp.getInt("t_count", 0)));
        histBox.removeAllViews();
        // The list is cleared and rebuilt on every refresh. Each entry's first two fields are
        // joined by a dash and their digits converted through Ui.ar.
        List<String[]> days = Db.get(this).tasbihDays(7);
        if (days.isEmpty()) histBox.addView(Ui.text(this, "لا سجل بعد. اضغط «إنهاء وحفظ» لتسجيل العدّ.", 13, Ui.MUTED, false));
        for (String[] d : days)
            histBox.addView(Ui.text(this, Ui.ar(d[0])+"   —   "+Ui.ar(d[1]), 15, Ui.DARK, false), Ui.lp(this, 6));
    }

    /**
     * Nothing to flush here, since every change was already written with apply().
     */
    @Override protected void onPause() { super.onPause(); /* العدّ يُحفظ فوراً */ }
}
