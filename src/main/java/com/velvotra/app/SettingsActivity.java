/*
 * Builds a settings screen in code and writes each choice straight into shared preferences.
 * build() recreates the whole page on every call: in onCreate, in onResume and after most dialog
 * choices. Each row is therefore filled from the stored values rather than by changing existing
 * views. The helpers section, box, row, toggle and choice add widgets to the current body.
 * Switches, choice dialogs, offset buttons and the time-zone dialog save their key and then call
 * PrayerAlarm.schedule, so alarms follow the new values.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** الإعدادات الشاملة: المظهر، الحسابات، الأصوات، الأوقات الهادئة، الموثوقية، البيانات. */
public class SettingsActivity extends Activity {
    /**
     * Preferences handle set in onCreate before the first build; every read and write on this
     * screen goes through it.
     */
    private SharedPreferences sp;
    /**
     * Container the helpers add views to; it is replaced by a fresh page on each build, so the
     * helpers only work during or after build.
     */
    private LinearLayout body;
    private boolean dark;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = Store.prefs(this);
        build();
    }

    /**
     * Rebuilding on resume shows changes made elsewhere, such as a permission granted in system
     * settings or a city chosen in CityActivity. On first launch the page is therefore built in
     * onCreate and again here.
     */
    @Override protected void onResume() { super.onResume(); build(); }

    private void section(String t) {
        body.addView(Ui.text(this, t, 15, Ui.GOLD, true), Ui.lp(this, 20));
    }

    /**
     * Adds a card to body with 8 spacing and returns it, so rows can be stacked inside.
     */
    private LinearLayout box() {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));
        body.addView(c, Ui.lp(this, 8)); return c;
    }

    /**
     * A row is a horizontal layout whose first child is a vertical column holding the title and a
     * smaller subtitle, added only when sub is non-empty. The column takes all spare width (weight
     * 1), so controls that callers add later sit at the end. Code further down relies on this
     * child order.
     */
    private LinearLayout row(LinearLayout parent, String title, String sub) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12));
        LinearLayout t = new LinearLayout(this); t.setOrientation(LinearLayout.VERTICAL);
        t.addView(Ui.text(this, title, 16, Ui.DARK, true));
        if (sub != null && !sub.isEmpty()) t.addView(Ui.text(this, sub, 12, Ui.MUTED, false), Ui.lp(this, 2));
        r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(r); return r;
    }

    /**
     * The switch starts from the stored boolean, or def when the key is absent. Each flip saves
     * the key, reschedules alarms, then runs after if it is given.
     */
    private void toggle(LinearLayout parent, String title, String sub, String key, boolean def, final Runnable after) {
        LinearLayout r = row(parent, title, sub);
        Switch sw = new Switch(this);
        sw.setChecked(sp.getBoolean(key, def));
        sw.setOnCheckedChangeListener((btn, on) -> {
            sp.edit().putBoolean(key, on).apply();
            PrayerAlarm.schedule(this);
            if (after != null) after.run();
        });
        r.addView(sw);
        r.setContentDescription(title);
    }

    private interface Choose { void pick(int sel); }
    /**
     * The subtitle shows the current label with its index clamped into range: current 7 with three
     * labels shows labels[2], and -1 shows labels[0]. Picking an item dismisses the dialog and
     * hands the index to c for saving. It then reschedules alarms and rebuilds, so the subtitle
     * updates.
     */
    private void choice(LinearLayout parent, String title, final String[] labels, int current, final Choose c) {
        LinearLayout r = row(parent, title, labels[Math.max(0, Math.min(current, labels.length - 1))]);
        r.addView(Ui.text(this, "‹", 22, Ui.MUTED, true));
        r.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(title)
            .setSingleChoiceItems(labels, current, (d, which) -> {
                d.dismiss(); c.pick(which); PrayerAlarm.schedule(SettingsActivity.this); build();
            }).show());
    }

    /**
     * Formats minutes since midnight as HH:MM, so 75 gives 01:15, then passes the text through
     * Ui.ar.
     */
    private String hm(int min) { return Ui.ar(String.format("%02d:%02d", min / 60, min % 60)); }

    private void build() {
        body = Ui.page(this, "الإعدادات");
        dark = Ui.isDark(this);

        // ===== المظهر =====
        section("المظهر");
        choice(box(), "السمة", new String[]{"حسب النظام", "فاتح", "داكن (ليلي)"},
               sp.getInt("theme", 0), sel -> sp.edit().putInt("theme", sel).apply());

        // ===== حساب المواقيت =====
        section("حساب المواقيت");
        LinearLayout calc = box();
        String[] methods = new String[PrayerCalc.METHODS.length];
        for (int i = 0; i < methods.length; i++) methods[i] = PrayerCalc.METHODS[i].name;
        // The stored method is a position in PrayerCalc.METHODS, because the labels were built in
        // the same order.
        choice(calc, "طريقة الحساب", methods, Settings.method(this), sel -> sp.edit().putInt("method", sel).apply());
        choice(calc, "وقت العصر", new String[]{"جمهور (الظل = مثله)", "حنفي (الظل = مثليه)"},
               Settings.asr(this), sel -> sp.edit().putInt("asr", sel).apply());

        // تعديلات يدوية (بالدقائق) لكل صلاة
        int[] off = Settings.offsets(this);
        // Adds one row per PrayerCalc.NAMES entry 0..5, each with minus and plus buttons. idx and
        // val are captured per iteration, so each button edits only its own offset.
        for (int i = 0; i < 6; i++) {
            final int idx = i;
            LinearLayout r = row(calc, "تعديل " + PrayerCalc.NAMES[i] + " بالدقائق", null);
            // Positive offsets get an explicit plus sign; zero and negative values show as the
            // number alone.
            TextView val = Ui.text(this, (off[i] > 0 ? "+" : "") + off[i], 16, Ui.GREEN, true);
            Button minus = small("−"), plus = small("+");
            minus.setOnClickListener(v -> bump(idx, -1, val));
            plus.setOnClickListener(v -> bump(idx, +1, val));
            val.setMinWidth(Ui.dp(this, 40)); val.setGravity(Gravity.CENTER);
            r.addView(minus); r.addView(val); r.addView(plus);
        }

        // المنطقة الزمنية اليدوية
        String tz = Settings.tzOverride(this);
        LinearLayout tzRow = row(calc, "المنطقة الزمنية",
            tz.isEmpty() ? "تلقائي (حسب الموقع)" : tz);
        tzRow.addView(Ui.text(this, "‹", 22, Ui.MUTED, true));
        tzRow.setOnClickListener(v -> {
            final EditText et = new EditText(this);
            et.setHint("مثال: Africa/Cairo (فارغ = تلقائي)");
            et.setText(Settings.tzOverride(this));
            new AlertDialog.Builder(this).setTitle("المنطقة الزمنية").setView(et)
                .setPositiveButton("حفظ", (d, w) -> {
                    String val = et.getText().toString().trim();
                    // An empty value is accepted and means automatic. Anything else must exactly
                    // match an ID from TimeZone.getAvailableIDs; otherwise a toast is shown and
                    // nothing is saved or rebuilt.
                    if (!val.isEmpty() && !java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).contains(val)) {
                        Toast.makeText(this, "معرّف غير صحيح", Toast.LENGTH_LONG).show(); return;
                    }
                    sp.edit().putString("tz_override", val).apply();
                    PrayerAlarm.schedule(this); build();
                }).setNegativeButton("إلغاء", null).show();
        });

        // ===== التنبيهات والأذان =====
        section("التنبيهات والأذان");
        LinearLayout ali = box();
        toggle(ali, "تفعيل تنبيهات الصلاة", "إيقاف هذا المفتاح يوقف كل التنبيهات", "alarms_on", true, null);
        // Index 1 is skipped here because its key, al_1, gets its own switch below with default
        // false, while the other prayers default to on.
        for (int i = 0; i < 6; i++) {
            if (i == 1) continue; // الشروق له مفتاح منفصل أدناه (معطّل افتراضيًا)
            toggle(ali, "تنبيه " + PrayerCalc.NAMES[i], null, "al_" + i, true, null);
        }
        toggle(ali, "تنبيه الشروق", null, "al_1", false, null);
        // The stored minute count is mapped back to its position in PRE_MIN to preselect the
        // dialog; a value missing from the array falls back to index 0. The pick stores the
        // minutes from PRE_MIN, not the index.
        choice(ali, "تذكير قبل الصلاة", Settings.PRE_LABELS,
               indexOf(Settings.PRE_MIN, Settings.preMin(this)),
               sel -> sp.edit().putInt("pre_min", Settings.PRE_MIN[sel]).apply());
        toggle(ali, "تذكير الجمعة (قبل الظهر بساعة)", "يوم الجمعة فقط", "jumuah", false, null);
        String[] soundLabels = {"أذان (تسجيل CC0 مضمّن في التطبيق)", "نغمة الإشعارات الافتراضية",
                                "نغمة من جهازك", "بدون صوت"};
        String cur = Settings.sound(this);
        // Maps the stored sound string to a dialog index. Any value other than adhan, default or
        // none is taken as a device tone URI and selects index 2.
        int selSound = cur.equals("adhan") ? 0 : cur.equals("default") ? 1 : cur.equals("none") ? 3 : 2;
        choice(ali, "الصوت", soundLabels, selSound, sel -> {
            // Choosing a device tone saves nothing yet; the picked tone arrives in
            // onActivityResult under request code 5.
            if (sel == 2) {
                Intent it = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                startActivityForResult(it, 5);
            } else sp.edit().putString("sound", sel == 0 ? "adhan" : (sel == 1 ? "default" : "none")).apply();
        });
        toggle(ali, "الاهتزاز", null, "vibrate", true, null);

        // ===== الأوقات الهادئة =====
        toggle(ali, "ساعات الهدوء (بلا أذان)",
               "من " + hm(Settings.quietStart(this)) + " إلى " + hm(Settings.quietEnd(this)),
               "quiet_on", false, null);
        // Tapping opens the start-time picker, which then chains to the end-time picker.
        LinearLayout qr = row(ali, "تعديل ساعات الهدوء", null);
        qr.addView(Ui.text(this, "‹", 22, Ui.MUTED, true));
        qr.setOnClickListener(v -> pickTime(true));

        // ===== الموثوقية =====
        section("الموثوقية (مهم لعمل الأذان والشاشة مقفلة)");
        LinearLayout rel = box();
        boolean canExact = PrayerAlarm.canExact(this);
        LinearLayout exactRow = row(rel, "المنبّه الدقيق", canExact ? "مسموح" : "غير مسموح: قد يتأخر التنبيه. اضغط للسماح.");
        // The row is only clickable when exact alarms are not allowed, and the request screen
        // opens only on API 31 or later.
        if (!canExact) exactRow.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= 31)
                startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + getPackageName())));
        });
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());
        row(rel, "تحسين البطارية", ignoring ? "التطبيق مستثنى من توفير البطارية" : "اضغط لاستثناء التطبيق كي لا يمنع النظام الأذان")
            .setOnClickListener(v -> startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")));
        // Below API 33 posting notifications needs no runtime permission, so it counts as allowed.
        boolean notif = Build.VERSION.SDK_INT < 33
            || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        LinearLayout notifRow = row(rel, "إذن الإشعارات", notif ? "مسموح" : "غير مسموح: اضغط للطلب");
        if (!notif) notifRow.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9);
        });
        row(rel, "اختبار الأذان الآن", "يشغّل التنبيه كما سيحدث وقت الصلاة")
            .setOnClickListener(v -> PrayerAlarm.notifyNow(this, 0, 2, true));
        row(rel, "تشخيص التنبيهات (لماذا لا يعمل الأذان؟)", "حالة الأذونات والمنبّه القادم وآخر الأحداث")
            .setOnClickListener(v -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        row(rel, "سجل التنبيهات", "ما وصل فعليًا من تنبيهات")
            .setOnClickListener(v -> startActivity(new Intent(this, AlarmLogActivity.class)));

        // ===== الموقع والبيانات =====
        section("الموقع والبيانات");
        LinearLayout loc = box();
        toggle(loc, "تحديث الموقع تلقائيًا",
               "عند فتح التطبيق إذا تحرّكت أكثر من ٣ كم (بدون تتبع مستمر)",
               "auto_loc", true, null);
        row(loc, "اختيار مدينة أو إحداثيات يدويًا", null)
            .setOnClickListener(v -> startActivity(new Intent(this, CityActivity.class)));
        row(loc, "الخصوصية والمصادر وحقوق النشر", null)
            .setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
        LinearLayout wipe = row(loc, "حذف كل بياناتي", "يمسح الإعدادات والموقع والسجل من الجهاز");
        ((TextView) ((LinearLayout) wipe.getChildAt(0)).getChildAt(0)).setTextColor(android.graphics.Color.parseColor("#D64545"));
        wipe.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("حذف كل البيانات؟")
            .setMessage("سيُحذف كل ما حفظه التطبيق على جهازك ولا يمكن التراجع.")
            .setPositiveButton("حذف", (d, w) -> {
                // Alarms are cancelled before the preferences are cleared. The database is then
                // wiped and the page rebuilt, so every row reads its default again.
                PrayerAlarm.cancel(this);
                sp.edit().clear().apply();
                Db.get(this).wipe(this);
                Toast.makeText(this, "تم الحذف", Toast.LENGTH_SHORT).show();
                build();
            }).setNegativeButton("إلغاء", null).show());
    }

    private Button small(String t) {
        Button b = Ui.button(this, t); b.setTextSize(18);
        // setMinWidth and setMinHeight clear the text minimums, leaving the view minimums of 40dp
        // by 36dp to set the compact size.
        b.setMinWidth(0); b.setMinimumWidth(Ui.dp(this, 40));
        b.setMinHeight(0); b.setMinimumHeight(Ui.dp(this, 36));
        b.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        b.setBackground(Ui.bg(this, Ui.GREEN, 10));
        return b;
    }

    /**
     * Adds d to the stored offset under off plus i and clamps the sum to -30..30, so 30 plus 1
     * stays 30. It saves the value, updates the label in place without a rebuild, and reschedules.
     */
    private void bump(int i, int d, TextView val) {
        int v = Math.max(-30, Math.min(30, sp.getInt("off" + i, 0) + d));
        sp.edit().putInt("off" + i, v).apply();
        val.setText((v > 0 ? "+" : "") + v);
        PrayerAlarm.schedule(this);
    }

    /**
     * Linear search that returns the first matching index, or 0 when v is absent.
     */
    private static int indexOf(int[] arr, int v) { for (int i = 0; i < arr.length; i++) if (arr[i] == v) return i; return 0; }

    /**
     * Times are stored as minutes since midnight, so 22:30 becomes 1350. Saving the start opens
     * the end picker at once, and only saving the end rebuilds. Cancelling either dialog stops the
     * chain, keeping whatever was already saved.
     */
    private void pickTime(final boolean start) {
        int t = start ? Settings.quietStart(this) : Settings.quietEnd(this);
        TimePickerDialog d = new TimePickerDialog(this, (tp, h, m) -> {
            sp.edit().putInt(start ? "quiet_start" : "quiet_end", h * 60 + m).apply();
            if (start) pickTime(false); else build();
        }, t / 60, t % 60, true);
        d.setTitle(start ? "بداية الهدوء" : "نهاية الهدوء");
        d.show();
    }

    /**
     * Handles the ringtone picker result under request code 5. A null picked URI, which the picker
     * returns for silence, is stored as none; otherwise the URI string is stored, and the sound
     * row then shows the device-tone choice.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == 5 && res == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            sp.edit().putString("sound", uri == null ? "none" : uri.toString()).apply();
            build();
        }
    }
}
