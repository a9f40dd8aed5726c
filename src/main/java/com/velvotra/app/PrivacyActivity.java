/*
 * Builds a static, text-only screen in onCreate and keeps no state between calls. Its views are
 * stacked in this order: a logo image, a card holding the long privacy, timing-method and sources
 * text, and a short about-the-developer card. The public constants feed that text: RIGHTS is
 * appended to the end of the privacy text, and DEVELOPER_NAME is shown in the about card.
 */
package com.velvotra.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Privacy, sources and about-the-developer screen. */
public class PrivacyActivity extends Activity {

    /**
     * Shown in bold as the second line of the about card.
     */
    public static final String DEVELOPER_NAME = "خالد سمير نور";
    /**
     * Appended as the last block of the privacy card after a blank line, so edits here change that
     * card's closing text.
     */
    public static final String RIGHTS =
        "رفيقي المسلم – Rafiqi Muslim\n"
      + "جميع الحقوق محفوظة © 2026\n"
      + "تصميم وتطوير وإشراف: خالد سمير نور\n\n"
      + "مع عدم الاعتداء على حقوق أصحاب القرآن المسجل والصوتيات والمحتوى العلمي.";

    public static final String DEVELOPER_BIO = "";

    /**
     * savedInstanceState is only forwarded to super; the full view tree is rebuilt from constants
     * on every creation.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Ui.page(this, "الخصوصية والمصادر");

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_mark);
        // CENTER_CROP fills the whole fixed-size box and crops whichever side overflows, so the
        // image keeps its aspect ratio without empty bands.
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.round(logo, 28);
        // Gives screen readers a spoken label, since the image itself carries no text.
        logo.setContentDescription("شعار رفيقي المسلم");
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(Ui.dp(this, 180), Ui.dp(this, 190));
        // The params object passed here is the one read back below, so the LinearLayout cast holds
        // and setting gravity centres the logo horizontally.
        page.addView(logo, logoParams);
        ((LinearLayout.LayoutParams) logo.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout privacyCard = Ui.card(this);
        // Sections are separated by a blank line and bullets by single newlines, so inserting a
        // line means keeping that newline pattern.
        TextView privacy = Ui.text(this,
            "الخصوصية\n"
          + "• الموقع: يُستخدم (بإذنك) لحساب مواقيت الصلاة واتجاه القبلة داخل جهازك. لا يُرسَل إلى أي خادم من طرف التطبيق. لتسمية المكان قد يستخدم نظام أندرويد خدمة الترميز الجغرافي الخاصة بجهازك (قد تتصل بالإنترنت)؛ ويمكنك اختيار مدينتك يدويًا.\n"
          + "• الإنترنت: يُستخدم فقط عند بثّ أو تحميل تلاوة القرآن من cdn.islamic.network بطلبك. لا يُرسل أي بيانات شخصية (يرى الخادم عنوان IP كأي موقع). كل ما عدا ذلك يعمل دون اتصال.\n"
          + "• لا إعلانات ولا تتبّع ولا جمع بيانات شخصية. كل إعداداتك وسجلاتك محفوظة على جهازك فقط، ويمكنك حذفها من الإعدادات.\n"
          + "• التلاوات: شبكة Islamic Network (alquran.cloud/cdn). بحسب ردّ مشرفيها: معظمها ملك عام والبقية مرخّصة بالشروط نفسها، والنسخ مسموح، للاستخدام غير التجاري مع ذكر المصدر. لم نتمكن من فتح صفحة الشروط نفسها. التفسير غير مضمّن لأننا لم نتحقق من ترخيص نص تفسير مناسب.\n"
          + "• التنبيهات وتذكيرات أذكار الصباح والمساء: تُجدول محلياً على جهازك (الإشعارات والمنبهات الدقيقة) دون اتصال، ووقت التذكير يُحفظ على جهازك فقط.\n\n"
          + "طريقة حساب المواقيت\n"
          + "• حساب فلكي محلي من إحداثياتك. الطريقة الافتراضية: الهيئة المصرية العامة للمساحة (الفجر ١٩٫٥° والعشاء ١٧٫٥°). يمكنك تغيير الطريقة وطريقة العصر وإضافة فروق بالدقائق من الإعدادات. التوقيت الصيفي يُطبَّق تلقائيًا من المنطقة الزمنية.\n"
          + "• قارنّا الحساب مع واجهة aladhan.com (نفس الطرق) في اختبارات آلية فكان الفرق دقيقتين أو أقل، لكن لم نقارنها بتقويم مسجدك المحلي، وقد يختلف توقيت مسجدك بدقائق. لا تعتمد عليها على أنها مطابقة لمسجد محدد قبل مقارنتها بنفسك.\n\n"
          + "المصادر\n"
          + "• نص القرآن الكريم: مشروع تنزيل (Tanzil Project) - tanzil.net، رواية حفص، الرسم العثماني، وفق ترخيصهم: نسخ حرفي دون تعديل مع ذكر المصدر. أُزيلت البسملة من أول آية السور حيث تُعرض كسطر مستقل، دون أي تغيير آخر.\n"
          + "• الأذكار: مأخوذة من الصحيحين والسنن، ومصدر كل ذكر ظاهر تحته. تُقارن أرقام الأحاديث على موقع sunnah.com.\n"
          + "• صوت الأذان: تسجيل «Beautiful adhan.ogg» على ويكيميديا كومنز، المساهم Example-user، ترخيص CC0 (مشاع إبداعي صفر): commons.wikimedia.org/wiki/File:Beautiful_adhan.ogg\n"
          + "• أسماء المحافظات والمدن وإحداثياتها: قاعدة بيانات مفتوحة للتقسيم الإداري المصري (CAPMAS ٢٠١٧) مبنية على GeoNames (ترخيص CC BY 4.0) ومقارنة بمصدر ثانٍ؛ صُحّحت الإحداثيات المتعارضة على مراكز المدن في GeoNames. تُستخدم الأسماء والإحداثيات فقط، دون أي خرائط.\n\n"
          + "هذا التطبيق ليس بديلًا عن سؤال أهل العلم.\n\n"
          + RIGHTS,
            16, Ui.DARK, false);
        // Zero extra pixels with a 1.3 multiplier, so a line normally 20 px tall becomes 26 px.
        privacy.setLineSpacing(0, 1.3f);
        privacyCard.addView(privacy);
        // Views show in the order they are added, which is why this card sits directly under the
        // logo.
        page.addView(privacyCard);

        LinearLayout aboutCard = Ui.card(this);
        aboutCard.addView(Ui.text(this, "عن المطور", 18, Ui.GREEN, true));
        aboutCard.addView(Ui.text(this, DEVELOPER_NAME, 16, Ui.DARK, true), Ui.lp(this, 8));
        // This credit line is its own literal, separate from RIGHTS, so changing RIGHTS does not
        // update it.
        aboutCard.addView(Ui.text(this,
            "تصميم وتطوير وإشراف: خالد سمير نور\n© 2026 جميع الحقوق محفوظة",
            13, Ui.MUTED, false), Ui.lp(this, 4));
        // Added last, so the about card appears below the privacy card.
        page.addView(aboutCard, Ui.lp(this, 12));
    }
}
