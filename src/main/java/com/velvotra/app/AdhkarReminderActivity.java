/*
 * Settings screen for the two reminders. The whole page is rebuilt by build on every onResume and
 * after each change, so the switches, time labels and permission prompts always reflect the stored
 * prefs and the current system state. Switches and the time picker write through
 * AdhkarReminder.set, which also reschedules the alarms. A test button sends the reminder
 * broadcast straight to AdhkarReminderReceiver. Buttons for notification permission (API 33+) and
 * exact alarms (API 31+) appear only while those are not granted.
 */
package com.velvotra.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;

public class AdhkarReminderActivity extends Activity {
    private LinearLayout body;

    /**
     * Building in onResume instead of here lets the page pick up permission changes made in the
     * system settings when the user returns.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); }
    @Override protected void onResume() { super.onResume(); build(); }

    private void build() {
        // body is replaced with a new page on each call, so views from the previous build are not
        // reused.
        body = Ui.page(this, "تذكير الأذكار");
        body.addView(Ui.text(this, "تذكير يومي بأذكار الصباح وأذكار المساء في الوقت الذي"
                + " تختاره. الإشعار يظهر والتطبيق مغلق.", 13, Ui.MUTED, false));

        for (final String k : AdhkarReminder.KINDS) {
            LinearLayout card = Ui.card(this);
            body.addView(card, Ui.lp(this, 10));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
            row.addView(Ui.text(this, "تذكير " + AdhkarReminder.title(k), 16, Ui.DARK, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Switch sw = new Switch(this);
            // The state is set before the listener is attached, so the initial value does not
            // trigger set and a reschedule.
            sw.setChecked(AdhkarReminder.on(this, k));
            sw.setContentDescription("تذكير " + AdhkarReminder.title(k));
            sw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b2, boolean checked) {
                    // Only the flag changes; the stored minute is passed back unchanged.
                    AdhkarReminder.set(AdhkarReminderActivity.this, k, checked,
                            AdhkarReminder.minute(AdhkarReminderActivity.this, k));
                    // Rebuilding updates the time label and prompts to match the new state.
                    build();
                }});
            row.addView(sw);
            card.addView(row);
            android.widget.Button tb = Ui.button(this,
                    "الوقت: " + AdhkarReminder.timeText(this, k));
            tb.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { pick(k); }});
            card.addView(tb, Ui.lp(this, 6));
        }

        LinearLayout tools = Ui.card(this);
        body.addView(tools, Ui.lp(this, 10));
        tools.addView(Ui.text(this, "تجربة", 15, Ui.GOLD, true));
        android.widget.Button test = Ui.button(this,
                "إرسال تذكير تجريبي الآن");
        test.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // An explicit broadcast with ACTION and MORNING follows the same path as a real
                // alarm: the receiver posts the morning notification and then calls schedule.
                sendBroadcast(new Intent(AdhkarReminderActivity.this, AdhkarReminderReceiver.class)
                        .setAction(AdhkarReminder.ACTION)
                        .putExtra(AdhkarReminder.KIND, AdhkarReminder.MORNING));
                android.widget.Toast.makeText(AdhkarReminderActivity.this,
                        "المفروض يظهر إشعار الآن",
                        android.widget.Toast.LENGTH_SHORT).show();
            }});
        tools.addView(test, Ui.lp(this, 8));

        // POST_NOTIFICATIONS is a runtime permission from API 33, so the button appears only while
        // it is not granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            final android.widget.Button perm = Ui.button(this, "السماح بالإشعارات");
            perm.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    requestPermissions(new String[]{
                            "android.permission.POST_NOTIFICATIONS"}, 7);
                }});
            body.addView(perm, Ui.lp(this, 10));
        }

        // منبهات دقيقة على Android 12+: بدونها يُجدوَل التذكير تقريباً، ويُعرض زر للسماح بها
        if (Build.VERSION.SDK_INT >= 31) {
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The button opens the system screen for exact alarms. If no activity can handle that
            // intent, the RuntimeException is caught and a toast tells the user to allow it from
            // the app settings instead.
            if (am != null && !am.canScheduleExactAlarms()) {
                body.addView(Ui.text(this, "المنبهات الدقيقة غير مسموحة لهذا التطبيق،"
                        + " فالتذكير قد يتأخر بضع دقائق. يمكنك السماح بها من الإعدادات.", 12,
                        Ui.MUTED, false));
                android.widget.Button ex = Ui.button(this, "السماح بالمنبهات الدقيقة");
                ex.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        try {
                            startActivity(new Intent(
                                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    android.net.Uri.parse("package:" + getPackageName())));
                        } catch (RuntimeException ex) {
                            android.widget.Toast.makeText(AdhkarReminderActivity.this,
                                    "افتح إعدادات التطبيق واسمح بالمنبهات",
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }});
                body.addView(ex, Ui.lp(this, 8));
            }
        }

        body.addView(Ui.text(this, "التذكير مستقل عن تنبيهات الأذان: تشغيله أو إيقافه"
                + " لا يؤثر على الأذان.", 12, Ui.MUTED, false));
    }

    /**
     * Opens a 24-hour picker preset to the stored time and keeps the enabled flag as it is.
     * Picking 18:45, for example, stores 18 * 60 + 45 = 1125.
     */
    private void pick(final String k) {
        int m = AdhkarReminder.minute(this, k);
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(android.widget.TimePicker tp, int h, int min) {
                AdhkarReminder.set(AdhkarReminderActivity.this, k,
                        AdhkarReminder.on(AdhkarReminderActivity.this, k), h * 60 + min);
                build();
            }}, m / 60, m % 60, true).show();
    }
}
