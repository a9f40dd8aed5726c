/*
 * Shows a full-screen alert over the lock screen when a prayer time arrives, over an animated
 * AdhanBackdrop. It shows the prayer named by the "prayer" extra, the current time, the Hijri date
 * and the saved location label. It plays no sound itself: the stop button asks AdhanService to
 * stop and logs it, while the close button only finishes the screen. A five-minute auto-close is
 * kept as an absolute uptime deadline, so pausing and resuming do not restart the countdown.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * شاشة ملء الشاشة تظهر حين يحين وقت الأذان (تُطلق من الإشعار بمسار
 * ملء الشاشة). تظهر فوق شاشة القفل وتُغلق نفسها بعد خمس دقائق.
 */
public class AdhanActivity extends Activity {

    /**
     * Bound to the main looper so the posted finish() always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly this pending close.
     */
    private final Runnable close = new Runnable() { @Override public void run() { finish(); } };
    private AdhanBackdrop bg;
    /**
     * Deadline in the uptimeMillis clock, the same clock postAtTime uses in onResume.
     */
    private long closeAt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Falls back to index 2 when the extra is missing; the value indexes PrayerCalc.NAMES
        // directly, so it must be a valid index.
        int p = getIntent().getIntExtra("prayer", 2);

        // API 27+ uses the activity methods; the window flags below are added on every version,
        // which covers older releases.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        FrameLayout root = new FrameLayout(this);
        bg = new AdhanBackdrop(this);
        root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        int ph = Ui.dp(this, 24);
        col.setPadding(ph, ph, ph, ph);
        // Right-to-left so the Arabic labels and buttons lay out in reading order.
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView brand = new TextView(this);
        brand.setText("رفيقي المسلم");
        brand.setTextSize(15);
        brand.setTextColor(Color.parseColor("#CDEBDD"));
        col.addView(brand);

        TextView tv = new TextView(this);
        tv.setText("حان الآن موعد صلاة " + PrayerCalc.NAMES[p]);
        tv.setTextSize(30);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        col.addView(tv, Ui.lp(this, 12));

        TextView clock = new TextView(this);
        // Computed once when the screen opens; the shown time is not refreshed afterwards.
        clock.setText(PrayerCalc.fmt(MainActivity.hours(System.currentTimeMillis(),
                TimeZone.getDefault())));
        clock.setTextSize(46);
        clock.setTypeface(null, android.graphics.Typeface.BOLD);
        clock.setTextColor(Color.parseColor("#F2D08A"));
        col.addView(clock, Ui.lp(this, 6));

        TextView date = new TextView(this);
        date.setText(MainActivity.hijri(Calendar.getInstance())
                + "  |  " + Store.loc(this).label);
        date.setTextSize(14);
        date.setTextColor(Color.parseColor("#CDEBDD"));
        date.setGravity(Gravity.CENTER);
        col.addView(date, Ui.lp(this, 10));

        Button st = Ui.button(this, "إيقاف الأذان");
        st.setBackground(Ui.bg(this, Color.parseColor("#F2D08A"), 16));
        st.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopAdhan(); }
        });
        col.addView(st, Ui.lp(this, 28));

        Button x = Ui.button(this, "إغلاق");
        x.setBackground(Ui.bg(this, Color.parseColor("#33FFFFFF"), 16));
        x.setOnClickListener(new View.OnClickListener() {
            // Only closes the screen; the service keeps playing and its ongoing notification
            // stays.
            @Override public void onClick(View v) { finish(); }
        });
        col.addView(x, Ui.lp(this, 8));

        root.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Example: with uptime at 1,000,000 ms, closeAt becomes 1,300,000 ms.
        closeAt = android.os.SystemClock.uptimeMillis() + 5 * 60 * 1000L;
        handler.postDelayed(close, 5 * 60 * 1000L);
    }

    private void stopAdhan() {
        // AdhanService handles the "stop" action by calling stopSelf; a RuntimeException here is
        // swallowed so the log entry and finish() still happen.
        try { startService(new Intent(this, AdhanService.class).setAction("stop")); }
        catch (RuntimeException ignored) {}
        Db.get(this).log("إيقاف", "الأذان", "أوقفه المستخدم من شاشة الأذان");
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        if (bg != null) bg.start();
        // Removing first leaves exactly one pending close; the relative post from onCreate is
        // replaced by this absolute one. Example: paused two minutes in, the screen resumes with
        // three minutes left.
        handler.removeCallbacks(close);
        handler.postAtTime(close, closeAt);
    }
    @Override protected void onPause() {
        super.onPause();
        if (bg != null) bg.stop();
        // Pausing cancels the auto-close; onResume posts it again for what is left of the five
        // minutes.
        handler.removeCallbacks(close);
    }
    @Override protected void onDestroy() {
        // Ensures no queued finish() runs after the activity is gone.
        handler.removeCallbacks(close);
        if (bg != null) bg.stop();
        super.onDestroy();
    }
}
