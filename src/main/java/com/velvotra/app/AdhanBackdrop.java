/*
 * Paints the animated background behind the adhan screen on a Canvas: a vertical green gradient, a
 * pulsing glow, three expanding rings and 56 rising particles. A repeating ValueAnimator moves a
 * single phase value from 0 to 1 every 24 seconds. onDraw derives every moving element from that
 * phase, so start and stop only govern the animator. The particles come from a fixed-seed Random,
 * so their layout is identical each time the view is built.
 */
package com.velvotra.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * خلفية متحركة لشاشة الأذان: تدرّج أخضر عميق + توهّج يتنفس
 * + حلقات نور تتسع + جسيمات صاعدة. تُرسم بالكانفاس مباشرة.
 */
public class AdhanBackdrop extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Per-particle values: x and starting y as fractions of width and height, plus a rise-speed
     * multiplier.
     */
    private final float[] stx, sty, speed;
    private int w, h;
    private float phase;
    private ValueAnimator anim;
    private LinearGradient grad;

    public AdhanBackdrop(Context c) {
        super(c);
        ring.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.FILL);
        // Fixed seed 11 yields the same particle layout on every construction.
        Random r = new Random(11);
        int n = 56;
        stx = new float[n]; sty = new float[n]; speed = new float[n];
        for (int i = 0; i < n; i++) {
            stx[i] = r.nextFloat();
            sty[i] = r.nextFloat();
            // Speeds range from 0.3 to 1.4.
            speed[i] = 0.3f + r.nextFloat() * 1.1f;
        }
    }

    @Override protected void onSizeChanged(int nw, int nh, int ow, int oh) {
        super.onSizeChanged(nw, nh, ow, oh);
        w = nw; h = nh;
        // Rebuilt on each resize so the gradient always spans the full height, with colour stops
        // at 0, 0.62 and 1.
        grad = new LinearGradient(0, 0, 0, h,
                new int[]{Color.parseColor("#04231B"), Color.parseColor("#0A6B4F"),
                          Color.parseColor("#0F8A63")},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP);
    }

    /**
     * Phase lies in [0, 1]; invalidate schedules the redraw that reads it.
     */
    public void setPhase(float p) { phase = p; invalidate(); }

    public void start() {
        // Returns early while an animator exists, so calls from both onAttachedToWindow and the
        // activity's onResume never stack animators.
        if (anim != null) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(24000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator va) {
                setPhase((Float) va.getAnimatedValue());
            }
        });
        anim.start();
    }

    public void stop() {
        // Nulling the field lets the next start() build a fresh animator.
        if (anim != null) { anim.cancel(); anim = null; }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); start(); }
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas c) {
        // Falls back to the measured size if onSizeChanged has not run yet.
        if (w == 0 || h == 0) { w = getWidth(); h = getHeight(); }
        if (grad == null) {
            // Height is clamped to at least 1 so the gradient's end point never equals its start.
            grad = new LinearGradient(0, 0, 0, Math.max(1, h),
                    new int[]{Color.parseColor("#04231B"), Color.parseColor("#0A6B4F"),
                              Color.parseColor("#0F8A63")},
                    new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP);
        }
        fill.setShader(grad);
        c.drawRect(0, 0, w, h, fill);
        // Cleared so the particle fills below use their plain colour instead of the gradient.
        fill.setShader(null);

        float cx = w / 2f, cy = h * 0.34f;
        // توهّج يتنفس في الأعلى
        float breath = 0.55f + 0.45f * (float) Math.sin(phase * 2 * Math.PI);
        glow.setShader(new RadialGradient(cx, cy, Math.min(w, h) * 0.55f,
                new int[]{Color.argb((int) (60 + 70 * breath), 255, 255, 255), Color.TRANSPARENT},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, Math.min(w, h) * 0.55f, glow);
        glow.setShader(null);

        // ثلاث حلقات نور تتسع وتتلاشى
        for (int i = 0; i < 3; i++) {
            // Offsets of one third keep the rings evenly spaced. Example: at phase 0.5, k is 0.5,
            // 0.833 and 0.167. Each ring grows from 0.18 to 0.80 of the shorter side while its
            // alpha falls from 110 to 0.
            float k = (phase + i / 3f) % 1f;
            float radius = Math.min(w, h) * (0.18f + 0.62f * k);
            ring.setStrokeWidth(Math.max(2f, w / 420f));
            ring.setColor(Color.argb((int) (110 * (1f - k)), 255, 255, 255));
            c.drawCircle(cx, cy, radius, ring);
        }

        // جسيمات صاعدة
        for (int i = 0; i < stx.length; i++) {
            // Java's % keeps the sign, hence the wrap below. Example: sty 0.1, speed 1.0, phase
            // 0.5 gives -0.075, which becomes 0.925.
            float y = (sty[i] - speed[i] * phase * 0.35f) % 1f;
            if (y < 0f) y += 1f;
            float dx = stx[i] * w;
            // Twinkle ranges from 0.35 to 1; the i*0.13 offset desynchronises particles. This maps
            // to alpha 70 to 200 and a size factor of 0.845 to 1.3.
            float tw = 0.35f + 0.65f * (float) Math.abs(Math.sin((phase * 2 + i * 0.13) * Math.PI));
            fill.setColor(Color.argb((int) (200 * tw), 255, 255, 255));
            float rad = Math.max(1.6f, w / 320f) * (0.6f + 0.7f * tw);
            c.drawCircle(dx, y * h, rad, fill);
        }
    }
}
