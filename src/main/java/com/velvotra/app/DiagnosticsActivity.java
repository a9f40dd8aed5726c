package com.velvotra.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * "لماذا لم يصل المنبّه؟" — يفحص المتطلبات التي تجعل المنبّه يعمل أو لا يعمل
 * (الإذن، أهمية القناة، الإنذار الدقيق، البطارية، قيود الشركة، ...) ثم يُظهر سجلّ
 * الأحداث من قاعدة البيانات لمعرفة هل وصل المنبّه وهل بدأ الأذان.
 */
public class DiagnosticsActivity extends Activity {

    /**
     * The page is not built here. onResume builds it, so it also covers the first launch.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
    }

    /**
     * Rebuilds on every resume, so returning from any system settings screen opened by a fix
     * action shows the updated state without a manual refresh.
     */
    @Override protected void onResume() {
        super.onResume();
        build();
    }

    /**
     * Adds one check row to box: a green tick or red cross, then a bold title over a muted detail
     * line. The text column has width 0 and weight 1, so it takes all space left after the mark
     * and the optional fix label.
     */
    private void line(LinearLayout box, boolean ok, String title, String sub, View.OnClickListener fix) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10));
        TextView mark = Ui.text(this, ok ? "✓" : "✗", 20, ok ? Ui.GREEN : 0xFFD64545, true);
        mark.setMinWidth(Ui.dp(this, 28));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.text(this, title, 15, Ui.DARK, true));
        col.addView(Ui.text(this, sub, 12, Ui.MUTED, false));
        row.addView(mark);
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // A fix action is attached only to a failing row that has one. Passing rows, and rows
        // given a null fix, are never clickable and show no "fix" label.
        if (fix != null && !ok) {
            row.setOnClickListener(fix);
            row.addView(Ui.text(this, "إصلاح ‹", 13, Ui.GREEN, true));
        }
        box.addView(row);
    }

    /**
     * Runs each diagnostic in order and adds a row for each to one status card, then the test
     * button, then the event log. It starts from a fresh Ui.page each time, and several fix
     * lambdas call build() again so the page reflects the change at once.
     */
    private void build() {
        LinearLayout p = Ui.page(this, "تشخيص التنبيهات");
        SimpleDateFormat df = new SimpleDateFormat("EEEE d MMM HH:mm:ss", new Locale("ar"));
        SharedPreferences sp = Store.prefs(this);
        LinearLayout status = Ui.card(this);
        p.addView(status);
        status.addView(Ui.text(this,
                "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL
                        + " | أندرويد " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                12, Ui.MUTED, false));

        // Defaults to 0 when nothing was stored, so the scheduled-alarm check below fails, because
        // 0 is never later than the current time.
        long nextFire = sp.getLong("sched_time", 0);
        // 1) تشغيل التنبيهات
        boolean alarms = Settings.alarmsOn(this);
        // The fix turns on the master switch, reschedules the alarm, then rebuilds. Scheduling
        // runs after the write so that it sees alarms_on as true.
        line(status, alarms, "التنبيهات مفعّلة", alarms ? "نعم" : "المفتاح الرئيسي مغلق في الإعدادات",
                v -> { sp().edit().putBoolean("alarms_on", true).apply(); PrayerAlarm.schedule(this); build(); });
        // 2) منبّه مجدول
        line(status, nextFire > System.currentTimeMillis(), "منبّه مجدول",
                nextFire > System.currentTimeMillis()
                        ? "القادم: " + PrayerCalc.NAMES[sp.getInt("sched_prayer", 0)]
                                + " - " + df.format(new Date(nextFire)) + " | الطريقة: " + sp.getString("sched_method", "؟")
                        : "لا يوجد منبّه مجدول حاليًا. اضغط لجدولته الآن.",
                v -> { PrayerAlarm.schedule(this); build(); });
        // 3) الصلوات المفعّلة
        StringBuilder prayers = new StringBuilder();
        // Covers indexes 0 to 5, so PrayerCalc.NAMES must hold at least six entries. This row is
        // always shown as passing and has no fix; it only reports each prayer's switch.
        for (int i = 0; i < 6; i++) {
            prayers.append(PrayerCalc.NAMES[i]).append(Settings.prayerOn(this, i) ? " ✓  " : " ✗  ");
        }
        line(status, true, "الصلوات المفعّلة", prayers.toString(), null);
        // 4) صوت الأذان
        boolean adhanOk = Settings.sound(this).equals("adhan");
        // The check passes only when the stored sound is exactly "adhan". The fix writes that
        // value and rebuilds, but does not reschedule.
        line(status, adhanOk, "صوت الأذان",
                adhanOk ? "أذان مضمّن (CC0)" : "الصوت الحالي ليس الأذان: " + PrayerAlarm.soundLabel(this),
                v -> { sp().edit().putString("sound", "adhan").apply(); build(); });

        // 5) إذن الإشعارات
        NotificationManager nm = getSystemService(NotificationManager.class);
        // This is the app-wide notification toggle. A blocked channel is checked separately below.
        boolean notif = nm.areNotificationsEnabled();
        line(status, notif, "إذن الإشعارات",
                notif ? "مسموح" : "غير مسموح: لن يظهر أي إشعار",
                v -> requestNotif());
        // 6) أهمية قناة الأذان (المنخفضة يتجاهل النظام صوتها)
        if (Build.VERSION.SDK_INT >= 26) {
            // This is the same channel id that is passed to the settings intent below, so the fix
            // opens the channel being checked.
            NotificationChannel ch = nm.getNotificationChannel(PrayerAlarm.channelId(this, false, true));
            // A channel that does not exist yet counts as passing. Otherwise the importance must
            // reach IMPORTANCE_HIGH (4). For example, a user-lowered channel at IMPORTANCE_DEFAULT
            // (3) fails.
            boolean chOk = ch == null || ch.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
            line(status, chOk, "قناة الأذان",
                    ch == null ? "ستُنشأ عند أول تنبيه"
                            : "الأهمية: " + ch.getImportance()
                                + (chOk ? " (عالية)" : " (منخفضة: يتجاهل النظام الصوت)"),
                    v -> startActivity(new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", getPackageName())
                            .putExtra("android.provider.extra.CHANNEL_ID", PrayerAlarm.channelId(this, false, true))));
        }
        // 7) الإنذار الدقيق
        boolean exact = PrayerAlarm.canExact(this);
        // The fix opens the exact-alarm permission screen only on API 31 and above. On older
        // versions, tapping the failing row does nothing.
        line(status, exact, "المنبّه الدقيق",
                exact ? "مسموح"
                        : "غير مسموح. التطبيق يستخدم منبّه الساعة (alarm clock) وهو لا يحتاج إذنًا، لكن يُفضّل السماح.",
                v -> { if (Build.VERSION.SDK_INT >= 31)
                    startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                            Uri.parse("package:" + getPackageName()))); });
        // 8) استثناء توفير البطارية
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // True means the app is exempt from battery optimizations. Only then does the row pass.
        boolean batt = pm.isIgnoringBatteryOptimizations(getPackageName());
        line(status, batt, "استثناء من توفير البطارية",
                batt ? "نعم" : "لا: قد يمنع النظام الأذان وقت السكون العميق",
                v -> askBattery(this));
        // 9) قيود الشركة المصنّعة
        String maker = Build.MANUFACTURER.toLowerCase();
        // Matching is a substring test on the lowercased manufacturer name. Any match adds a row
        // that always fails, because the app cannot read autostart state. Its fix opens the app's
        // details page.
        if (maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco")
                || maker.contains("huawei") || maker.contains("honor") || maker.contains("oppo")
                || maker.contains("realme") || maker.contains("vivo") || maker.contains("oneplus")
                || maker.contains("samsung") || maker.contains("infinix") || maker.contains("tecno")) {
            line(status, false, "قيود الشركة المصنّعة (" + Build.MANUFACTURER + ")",
                    "هذه الأجهزة توقف التطبيقات في الخلفية. فعّل «التشغيل التلقائي / Autostart» "
                            + "وأزل قيد البطارية للتطبيق من إعدادات التطبيق. لا يمكن للتطبيق فحص هذا بنفسه.",
                    v -> startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + getPackageName()))));
        }

        // زر الاختبار: منبّه الأذان بعد 10 ثوان
        Button test = Ui.button(this, "اختبار حقيقي: أذان بعد ١٠ ثوانٍ (اقفل الشاشة الآن)");
        // Arms a real alarm 10 seconds ahead, so the whole delivery path can be checked with the
        // screen locked. The result then appears in the event log.
        test.setOnClickListener(v -> { PrayerAlarm.armTest(this, 10);
            Toast.makeText(this, "اقفل الشاشة وانتظر ١٠ ثوانٍ", Toast.LENGTH_LONG).show(); });
        p.addView(test, Ui.lp(this, 14));
        p.addView(Ui.text(this, "بعد الاختبار ارجع إلى هنا: يظهر في السجل أدناه هل وصل المنبّه وهل بدأ الأذان أو سبب الفشل.",
                12, Ui.MUTED, false), Ui.lp(this, 4));

        // سجلّ أحداث المنبّه
        p.addView(Ui.text(this, "آخر الأحداث", 15, Ui.GOLD, true), Ui.lp(this, 18));
        // Loads at most 25 entries. Each entry must hold at least four strings, with r[0] being
        // epoch milliseconds as decimal text.
        List<String[]> logs = Db.get(this).recentLog(25);
        SimpleDateFormat lf = new SimpleDateFormat("d/M HH:mm:ss", new Locale("ar"));
        // An empty log adds an explanation and then skips the loop. With entries present, this
        // hint is not shown.
        if (logs.isEmpty()) {
            p.addView(Ui.text(this,
                    "لا أحداث بعد. إن حان وقت صلاة ولم يظهر هنا «وصل المنبّه» فالنظام لم يشغّل المنبّه أصلًا"
                            + " (قيود البطارية أو إيقاف التطبيق).", 13, Ui.MUTED, false), Ui.lp(this, 6));
        }
        for (String[] r : logs) {
            // Long.parseLong throws NumberFormatException if r[0] is not numeric, which would stop
            // the page from building.
            TextView t = Ui.text(this,
                    lf.format(new Date(Long.parseLong(r[0]))) + " | " + r[1] + " " + r[2] + " | " + r[3],
                    12, Ui.DARK, false);
            t.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            t.setBackground(Ui.stroke(this, Ui.CARD, 10));
            p.addView(t, Ui.lp(this, 5));
        }
    }

    /**
     * Used inside the fix lambdas to fetch the preferences at click time rather than capturing
     * build's local copy.
     */
    private SharedPreferences sp() { return Store.prefs(this); }

    /**
     * On API 33 and above, this asks for the runtime permission with request code 9. It then
     * always opens the app's notification settings too, and the onResume rebuild picks up whatever
     * the user changed.
     */
    private void requestNotif() {
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9);
        startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
    }

    /**
     * Static, so any Activity can pass itself in. It tries the direct per-package exemption prompt
     * first. If starting that fails with a RuntimeException, such as ActivityNotFoundException, it
     * falls back to the general optimization list, which is not itself guarded.
     */
    static void askBattery(Activity a) {
        try {
            a.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + a.getPackageName())));
        } catch (RuntimeException e) {
            a.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        }
    }
}
