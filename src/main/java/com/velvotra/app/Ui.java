/*
 * Builds the app's right-to-left screens and widgets from static helpers. Colours are mutable
 * static fields that init() sets from the theme preference or the system night mode. Any widget
 * takes whatever values are current when it is built, and page() calls init() first so each screen
 * picks up the theme when created. Typefaces are loaded once from assets on first use and cached
 * in static fields.
 */
package com.velvotra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Ui {
    /** ألوان تتكيّف مع الوضع الليلي — تُحدَّث من init() */
    public static int GREEN = Color.parseColor("#087F5B");
    public static int CREAM = Color.parseColor("#F7FAF8");
    public static int GOLD  = Color.parseColor("#C9A24A");
    public static int DARK  = Color.parseColor("#1F2A24");
    public static int CARD  = Color.WHITE;
    public static int PALE  = Color.parseColor("#EAF7F0");
    public static int MUTED = Color.GRAY;

    /** هل التطبيق في الوضع الليلي؟ (يراعي اختيار المستخدم أولاً) */
    public static boolean isDark(Context c) {
        // "theme" = 2 forces dark and 1 forces light. Any other value, including the default 0,
        // follows the system night mode.
        int mode = Store.prefs(c).getInt("theme", 0);
        if (mode == 2) return true;
        if (mode == 1) return false;
        return (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** يُحدِّث لوحة الألوان حسب الثيم */
    public static void init(Context c) {
        // Both branches set all seven colours, so switching themes fully replaces the palette.
        // Views already built keep their old colours.
        if (isDark(c)) {
            GREEN = Color.parseColor("#0E9F72");
            CREAM = Color.parseColor("#101614");
            CARD  = Color.parseColor("#1B2420");
            DARK  = Color.parseColor("#E8EEEA");
            GOLD  = Color.parseColor("#D9B65E");
            PALE  = Color.parseColor("#22382F");
            MUTED = Color.parseColor("#9AA8A0");
        } else {
            GREEN = Color.parseColor("#087F5B");
            CREAM = Color.parseColor("#F7FAF8");
            CARD  = Color.WHITE;
            DARK  = Color.parseColor("#1F2A24");
            GOLD  = Color.parseColor("#B8892D");
            PALE  = Color.parseColor("#EAF7F0");
            MUTED = Color.GRAY;
        }
    }

    // تحويل الأرقام إلى أرقام عربية (٠١٢٣٤٥٦٧٨٩)
    public static String ar(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Shifts each ASCII digit into U+0660–U+0669, so "33" becomes "٣٣". Every other
            // character, signs and separators included, passes through unchanged.
            if (c >= '0' && c <= '9') c = (char) ('\u0660' + (c - '0'));
            b.append(c);
        }
        return b.toString();
    }

    /** تقوم بتجميل الزوايا لأي عنصر (للبطاقة) */
    public static void round(View v, final int rDp) {
        // Clips the view and its children to the outline, so content can't draw over the rounded
        // corners.
        v.setClipToOutline(true);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads the view's current size each time the outline is asked for, so it still
                // fits after a resize. The radius is converted from dp.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(view.getContext(), rDp));
            }
        });
    }

    /**
     * Calls setContentView itself and returns the inner body of the scroll view, not the root.
     * Callers add their content to the returned layout and must not replace the content view.
     */
    public static LinearLayout page(Activity a, String title) {
        init(a);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CREAM);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // شريط حالة وملاحة متناغم مع الرأس
        a.getWindow().setStatusBarColor(Color.parseColor("#05543F"));
        a.getWindow().setNavigationBarColor(CREAM);

        // رأس أخضر عصري مع زر رجوع
        LinearLayout header = new LinearLayout(a);
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#05543F"), Color.parseColor("#0A8F66")});
        // The radii come as four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the bottom corners are rounded.
        hg.setCornerRadii(new float[]{0,0,0,0, dp(a,22), dp(a,22), dp(a,22), dp(a,22)});
        header.setBackground(hg);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setElevation(dp(a, 4));
        int hp = dp(a, 16);
        header.setPadding(hp, dp(a,18), hp, dp(a,20));
        ImageView back = icon(a, R.drawable.ic_back, Color.WHITE, 24);
        back.setContentDescription("رجوع");
        back.setPadding(0,0,0,0);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ a.finish(); }});
        TextView t = text(a, title, 21, Color.WHITE, true);
        t.setPadding(dp(a,14), 0, 0, 0);
        header.addView(back);
        header.addView(t);
        root.addView(header);

        ScrollView sv = new ScrollView(a);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(hp, hp, hp, hp);
        sv.addView(body);
        // Zero height with weight 1 lets the scroll view fill all the height left under the
        // header.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        a.setContentView(root);
        return body;
    }

    public static TextView text(Context c, String s, int sp, int color, boolean bold) {
        // Loads typefaces first; otherwise reg and bold are still null on the first call.
        fonts(c);
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.START);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Written as Ui.bold because the boolean parameter named bold hides the static field.
        t.setTypeface(bold ? Ui.bold : reg);
        t.setLineSpacing(0, 1.25f);
        return t;
    }

    // خطّا واجهة التطبيق
    private static Typeface reg, bold;
    // خط القرآن (أميري)
    private static Typeface quran;
    private static void fonts(Context c) {
        // reg being non-null marks the cache as loaded, so assets are read only once per process.
        if (reg != null) return;
        try {
            // خطّا Tajawal لواجهة التطبيق
            reg  = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Regular.ttf");
            bold = Typeface.createFromAsset(c.getAssets(), "fonts/Tajawal-Bold.ttf");
            quran = Typeface.createFromAsset(c.getAssets(), "fonts/AmiriQuran-Regular.ttf");
        } catch (Exception e) { reg = bold = quran = Typeface.DEFAULT; }
    }
    /** خط المصحف (أميري) */
    public static Typeface quranFont(Context c) { fonts(c); return quran; }

    public static Button button(Context c, String s) {
        Button b = new Button(c);
        fonts(c);
        b.setText(s);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setAllCaps(false);
        b.setTypeface(bold);
        // Without a state list animator the button gets no pressed elevation or shadow.
        b.setStateListAnimator(null);  // إلغاء الظل الهابط للزر
        b.setBackground(bg(c, GREEN, 14));
        b.setPadding(dp(c,16), dp(c,12), dp(c,16), dp(c,12));
        return b;
    }

    public static LinearLayout.LayoutParams lp(Context c, int topDp) {
        // The width matches the parent and the height wraps the content. Only the top margin is
        // set.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margin is in dp. Example: lp(c, 6) on a screen with density 2 gives 12px.
        p.topMargin = dp(c, topDp);
        return p;
    }

    public static LinearLayout card(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = dp(c, 14);
        card.setPadding(p, p, p, p);
        card.setBackground(stroke(c, CARD, 16));
        card.setElevation(dp(c, 1));   // رفع ناعم
        return card;
    }

    public static int dp(Context c, int v) {
        // Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, which becomes 26px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    public static GradientDrawable bg(Context c, int color, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, r));
        return d;
    }

    /** أيقونة بلون موحّد وحجم بالـdp */
    public static ImageView icon(Context c, int drawableRes, int tint, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawableRes);
        // The colour filter tints the whole drawable one colour, whatever its own colours are.
        iv.setColorFilter(tint);
        // These params suit a LinearLayout parent. Adding the icon with explicit params, as tile()
        // does, replaces them.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** بلاطة رئيسية: دائرة أيقونة + عنوان — تفتح نشاطاً عند الضغط */
    public static LinearLayout tile(final Activity a, String title, int drawableRes,
                                    final Class<?> target) {
        // The card click starts the target activity with an explicit Intent from the given
        // activity.
        LinearLayout cell = card(a);
        cell.setGravity(Gravity.CENTER);

        FrameLayout circle = new FrameLayout(a);
        // A 26dp corner radius on the 52dp square set below makes the background a full circle.
        circle.setBackground(bg(a, PALE, 26));
        ImageView ic = icon(a, drawableRes, GREEN, 26);
        FrameLayout.LayoutParams icp = new FrameLayout.LayoutParams(dp(a,26), dp(a,26));
        icp.gravity = Gravity.CENTER;
        circle.addView(ic, icp);
        cell.addView(circle, new LinearLayout.LayoutParams(dp(a,52), dp(a,52)));

        TextView lbl = text(a, title, 15, DARK, true);
        lbl.setGravity(Gravity.CENTER);
        cell.addView(lbl, lp(a, 8));

        cell.setContentDescription(title);
        cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.startActivity(new Intent(a, target)); }
        });
        return cell;
    }

    /**
     * خلفية بحدّ رقيق وزوايا مستديرة، تتكيّف مع الوضع الليلي.
     */
    public static GradientDrawable stroke(Context c, int fill, int radiusDp) {
        GradientDrawable g = bg(c, fill, radiusDp);
        // The border colour is chosen from isDark at call time, so a drawable built earlier keeps
        // its old border.
        g.setStroke(dp(c, 1), Color.parseColor(isDark(c) ? "#2A3A33" : "#E3ECE7"));
        return g;
    }

    /**
     * خلفية تدرّج خضراء. تتغير قليلاً في الداكن.
     */
    public static GradientDrawable hero(Context c) {
        // The gradient runs top-left to bottom-right, and its colours are chosen from isDark when
        // the call is made.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                isDark(c) ? new int[]{Color.parseColor("#0B5A43"), Color.parseColor("#06342A")}
                          : new int[]{Color.parseColor("#0A8F66"), Color.parseColor("#05543F")});
        g.setCornerRadius(dp(c, 24));
        return g;
    }
}
