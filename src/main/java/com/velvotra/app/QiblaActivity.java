/*
 * Computes the qibla bearing and distance from the stored location and shows them as text, then
 * drives a live compass drawing from rotation-vector sensor readings. onCreate computes the
 * bearing and the magnetic declination once. onResume registers this activity as the sensor
 * listener, and onPause removes it. Each reading is turned into a true-north heading, smoothed
 * into the drawing's heading, redrawn and compared with the bearing. A short vibration fires when
 * the heading first comes within 3 degrees of the qibla.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** بوصلة زاوية القبلة بموقع المستخدم (الجهاز يتحرك شكل ٨ لمعايرة البوصلة). */
public class QiblaActivity extends Activity implements SensorEventListener {

    private SensorManager sm;
    private Compass compass;
    private TextView deg, status, info, warn;
    /**
     * Bearing in degrees clockwise from true north, fixed for the activity's lifetime; the drawing
     * gets its own float copy.
     */
    private double qibla;
    /**
     * Alignment result from the previous reading, so the vibration fires only on the change from
     * not aligned to aligned, not on every event.
     */
    private boolean aligned = false;
    private float declination = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout r = Ui.page(this, "اتجاه القبلة");

        Store.Loc l = Store.loc(this);
        qibla = PrayerCalc.qibla(l.lat, l.lng);
        long km = Math.round(PrayerCalc.distanceKm(l.lat, l.lng));
        info = Ui.text(this,
                Ui.ar(String.format("القبلة: %.1f° من الشمال الحقيقي\nالمسافة إلى الكعبة: %,d كم\nالموقع: %s",
                        qibla, km, l.label)), 17, Ui.DARK, true);
        r.addView(info);

        compass = new Compass(this);
        compass.qibla = (float) qibla;
        r.addView(compass, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 340)));

        deg = Ui.text(this, "", 18, Ui.GREEN, true);
        deg.setGravity(Gravity.CENTER);
        r.addView(deg, Ui.lp(this, 6));

        warn = Ui.text(this, "", 14, 0xffD64545, true);
        r.addView(warn, Ui.lp(this, 6));

        status = Ui.text(this, "", 14, Ui.DARK, false);
        r.addView(status, Ui.lp(this, 6));

        // A false flag means the location in use is a default, so a note tells the user which
        // place the bearing was computed for.
        if (!Store.prefs(this).getBoolean("has_loc", false)) {
            r.addView(Ui.text(this, "لم يُحدَّد موقعك بعد؛ الاتجاه المعروض محسوب لـ "
                    + l.label + ". حدّد موقعك من الشاشة الرئيسية أو الإعدادات.", 13, Ui.MUTED, false),
                    Ui.lp(this, 6));
        }

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Computed once, at sea level and for the current time; adding it to the magnetic azimuth
        // gives a heading from true north to match the bearing.
        declination = new GeomagneticField((float) l.lat, (float) l.lng, 0,
                System.currentTimeMillis()).getDeclination();
    }

    @Override protected void onResume() {
        super.onResume();
        // Without a rotation-vector sensor no listener is registered, so the drawing keeps its
        // initial heading of 0 and only the numeric bearing is useful.
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (s != null) {
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
            status.setText("ضع الهاتف أفقياً. الأيقونة الخضراء تشير إلى القبلة. "
                    + "قد تحتاج لتحريك الهاتف على شكل ٨ لمعايرة البوصلة.");
        } else {
            status.setText("جهاز بلا حساس بوصلة: يمكنك استخدام زاوية القبلة المعروضة "
                    + "أعلاه مع بوصلة خارجية (الدائرة تشير للشمال والسهم للقبلة).");
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no readings arrive while the screen is not
        // in the foreground.
        sm.unregisterListener(this);
    }

    /**
     * Reused on every event instead of allocated per reading; nine entries hold the 3x3 rotation
     * matrix.
     */
    private final float[] rotation = new float[9], orientation = new float[3];

    @Override public void onSensorChanged(SensorEvent e) {
        SensorManager.getRotationMatrixFromVector(rotation, e.values);
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians between -π and π; for example -30° plus a
        // declination of 3 gives -27.
        float azimuth = (float) Math.toDegrees(orientation[0]) + declination;
        // Wraps into 0..360: -27 becomes 333.
        azimuth = (azimuth + 360) % 360;

        // Shortest signed turn in [-180, 180): with heading 350 and azimuth 10, (10 - 350 + 540) %
        // 360 - 180 = 20, so the needle crosses north instead of swinging back 340 degrees.
        float delta = ((azimuth - compass.heading + 540) % 360) - 180;
        // Moves only 20% of the way per event to damp jitter; 350 + 20 × 0.2 = 354.
        compass.heading = (compass.heading + delta * 0.2f + 360) % 360;
        compass.invalidate();

        // Same wrap for the qibla offset: qibla 136 and heading 130 give (6 + 540) % 360 - 180 =
        // 6.
        float diff = ((float) qibla - compass.heading + 540) % 360 - 180;
        deg.setText(Ui.ar(String.format(
                "اتجاه الهاتف: %.0f° | القبلة: %.0f° | الفرق: %.0f°", compass.heading, qibla, Math.abs(diff))));

        boolean a = Math.abs(diff) <= 3;
        if (a && !aligned) {
            // A runtime exception from the vibrator call is swallowed, so haptics never stop the
            // display from updating.
            try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(60); } catch (RuntimeException ignored) {}
        }
        aligned = a;
        deg.setTextColor(a ? Ui.GOLD : Ui.GREEN);
        // The text is rebuilt by the setText above on every event, so this prefix is never
        // doubled.
        if (a) deg.setText("✓ أنت متجه نحو القبلة | " + deg.getText());
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) {
        // Any status at or below LOW, which includes unreliable, shows the calibration hint; a
        // higher accuracy clears it.
        warn.setText(acc <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
                ? "دقة البوصلة منخفضة: حرّك الهاتف في الهواء على شكل ٨ عدة مرات "
                    + "وابتعد عن المعادن والمغناطيس." : "");
    }

    /** رسم البوصلة. */
    class Compass extends View {
        float heading = 0, qibla = 0;
        boolean live = false;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Compass(Context c) { super(c); }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // The 16 px inset keeps the 8 px ring stroke inside the view's bounds.
            float r = Math.min(w, h) / 2 - 16, cx = w / 2, cy = h / 2;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFFFFFF);
            cv.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8);
            p.setColor(Ui.GREEN);
            cv.drawCircle(cx, cy, r, p);

            // دوّار: حروف الاتجاهات تدور عكس اتجاه الهاتف
            cv.save();
            // Turning the letters by minus the heading keeps N pointing at true north on screen
            // while the phone rotates.
            cv.rotate(-heading, cx, cy);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(r / 7);
            p.setColor(0xFFFF0000);
            cv.drawText("N", cx, cy - r + r / 5, p);
            p.setColor(Ui.DARK);
            cv.drawText("S", cx, cy + r - r / 12, p);
            cv.drawText("E", cx + r - r / 8, cy + r / 20, p);
            cv.drawText("W", cx - r + r / 8, cy + r / 20, p);
            cv.restore();

            // السهم (يتحرك حسب زاوية القبلة مطروح منها الاتجاه)
            cv.save();
            // With qibla 136 and heading 100 the arrow turns 36° clockwise from the top; it points
            // straight up when the phone faces the qibla.
            cv.rotate(qibla - heading, cx, cy);
            Path arrow = new Path();
            // A narrow triangle reaching from 0.7 r above the centre down to a base 0.18 r wide at
            // the centre.
            arrow.moveTo(cx, cy - r * 0.7f);
            arrow.lineTo(cx - r * 0.09f, cy);
            arrow.lineTo(cx + r * 0.09f, cy);
            arrow.close();
            p.setColor(Ui.GOLD);
            cv.drawPath(arrow, p);
            p.setColor(Ui.GREEN);
            // A green block at the arrow tip serves as the backdrop for the icon drawn next.
            cv.drawRect(cx - r * 0.1f, cy - r * 0.82f, cx + r * 0.1f, cy - r * 0.64f, p);
            p.setColor(0xFFFFFFFF);
            p.setTextSize(r / 8);
            cv.drawText("\uD83D\uDD4B", cx, cy - r * 0.66f, p); // الكعبة
            cv.restore();

            // Drawn after restore, so the hub sits unrotated on top of the arrow.
            p.setColor(Ui.DARK);
            cv.drawCircle(cx, cy, r * 0.04f, p);
        }
    }
}
