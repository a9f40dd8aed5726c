/*
 * Supplies fixed Arabic text for the app, either as lists of Step entries with a title, body and
 * citation, or as plain string arrays. Every accessor builds a fresh ArrayList or array on each
 * call, so a caller may reorder or modify what it receives without affecting later calls, and the
 * methods share no state. challengeOfDay is the only method with logic: it maps a day index onto
 * the challenges array by modular arithmetic. Nothing here depends on the order of calls.
 */
package com.velvotra.app;

import java.util.ArrayList;
import java.util.List;

/** Static religious content: wudu, prayer, fasting, gratitude, charity and daily challenges. */
public class Content {

    /**
     * Holds one entry of a step-by-step guide; the three fields are set once by the constructor
     * and cannot be reassigned, though nothing rejects null arguments.
     */
    public static class Step {
        /**
         * Heading of the entry; in the numbered guides it already carries its own ordinal prefix,
         * so the display does not need to add one.
         */
        public final String title;
        public final String body;
        /**
         * Source citation, held in its own field rather than inside the body text.
         */
        public final String ref;
        /**
         * Arguments map by position to title, body and ref, so swapping the first two silently
         * swaps the heading and the text.
         */
        public Step(String t, String b, String r) { title = t; body = b; ref = r; }
    }

    // ---------------- Wudu ----------------
    public static List<Step> wudu() {
        // The first nine titles carry Arabic-Indic ordinals one to nine inside the strings
        // themselves, so only the order of the add calls keeps the display consistent with those
        // numbers; inserting a step means renumbering every later title by hand.
        List<Step> s = new ArrayList<>();
        s.add(new Step("١. النية والتسمية",
                "انوِ الطهارة للصلاة، وقل: بسم الله. النية محلها القلب ولا يُشترط التلفظ بها.",
                "الأعمال بالنيات: البخاري (١)، ومسلم (١٩٠٧)"));
        s.add(new Step("٢. غسل الكفين ثلاثًا",
                "اغسل كفيك ثلاث مرات قبل أن تدخلهما في الإناء.",
                "البخاري (١٥٩)، ومسلم (٢٢٦)"));
        s.add(new Step("٣. المضمضة والاستنشاق",
                "أدخل الماء في فمك وحرّكه ثم أخرجه، ثم اجذب الماء بنفسك إلى أنفك واستنثره. ثلاث مرات، وتُبالغ فيها إلا أن تكون صائمًا.",
                "البخاري (١٦٢)، وأبو داود (١٤٢)"));
        s.add(new Step("٤. غسل الوجه (فرض)",
                "من منبت شعر الرأس إلى أسفل الذقن، ومن شحمة الأذن إلى شحمة الأذن. ثلاث مرات.",
                "القرآن: المائدة ٦"));
        s.add(new Step("٥. غسل اليدين إلى المرفقين (فرض)",
                "ابدأ باليمنى ثم اليسرى، واغسل معهما المرفقين. ثلاث مرات.",
                "القرآن: المائدة ٦"));
        s.add(new Step("٦. مسح الرأس (فرض)",
                "امسح رأسك كله بماء جديد من مقدمه إلى مؤخره ثم أعده. مرة واحدة.",
                "القرآن: المائدة ٦، ومسلم (٢٤٦)"));
        s.add(new Step("٧. مسح الأذنين (سنة)",
                "امسح باطن الأذنين بالسبابتين وظاهرهما بالإبهامين، بلا ماء جديد.",
                "أبو داود (١٣٤)، وحسّنه الألباني"));
        s.add(new Step("٨. غسل الرجلين إلى الكعبين (فرض)",
                "ابدأ باليمنى، واغسل معها الكعبين، وخلّل بين الأصابع. ثلاث مرات.",
                "القرآن: المائدة ٦، ومسلم (٢٤١)"));
        s.add(new Step("٩. الذكر بعد الوضوء",
                "أشهد أن لا إله إلا الله وحده لا شريك له، وأشهد أن محمدًا عبده ورسوله. اللهم اجعلني من التوابين واجعلني من المتطهرين.",
                "مسلم (٢٣٤)، والترمذي (٥٥)"));

        // Added after the numbered sequence, and its title has no ordinal, which sets it apart as
        // a closing note rather than a tenth step.
        s.add(new Step("ما يبطل الوضوء",
                "كل خارج من السبيلين، والنوم العميق، وزوال العقل. أما لمس المرأة والدم اليسير ففيه خلاف، والأحوط الوضوء.",
                "البخاري (١٣٥)، ومسلم (٢٢٥)"));
        // The caller receives its own mutable list of ten entries.
        return s;
    }

    // ---------------- Salah: conditions, pillars, obligations, sunnas, invalidators ----------------
    public static String[] conditions() {
        // The trailing comma after the last element is legal in a Java array initializer and adds
        // no empty entry; the same holds for every array literal in this class.
        return new String[]{
                "الإسلام، والعقل، والتمييز.",
                "الطهارة من الحدث والخبث: «لا يقبل الله صلاة أحدكم إذا أحدث حتى يتوضأ» — البخاري (١٣٥)، ومسلم (٢٢٥).",
                "دخول وقت الصلاة: «إن للصلاة أولًا وآخرًا» — مسلم (٦١٢).",
                "ستر العورة: للرجل من السرة إلى الركبة، وللمرأة كل بدنها إلا الوجه والكفين.",
                "استقبال القبلة: «فولِّ وجهك شطر المسجد الحرام» — البقرة ١٤٤.",
                "النية، وهي في القلب، ومعناها قصد الصلاة المعينة لله.",
        };
    }

    /**
     * Unlike the other prayer arrays, each of the fourteen entries embeds its own number in the
     * text, so removing or reordering one requires editing the numbers in the strings that follow
     * it.
     */
    public static String[] pillars() {
        return new String[]{
                "١. القيام في الفريضة مع القدرة.",
                "٢. تكبيرة الإحرام: «وتحريمها التكبير وتحليلها التسليم» — أبو داود (٦١٨)، وصححه الألباني.",
                "٣. قراءة الفاتحة: «لا صلاة لمن لم يقرأ بفاتحة الكتاب» — البخاري (٧٥٦)، ومسلم (٣٩٤).",
                "٤. الركوع.",
                "٥. الرفع من الركوع والاعتدال قائمًا.",
                "٦. السجود على الأعضاء السبعة.",
                "٧. الرفع من السجود.",
                "٨. الجلوس بين السجدتين.",
                "٩. الطمأنينة في كل ركن: «ثم اركع حتى تطمئن راكعًا...» — البخاري (٧٩٣)، ومسلم (٣٩٧).",
                "١٠. الترتيب بين الأركان.",
                "١١. التشهد الأخير.",
                "١٢. الجلوس للتشهد الأخير.",
                "١٣. الصلاة على النبي ﷺ فيه.",
                "١٤. التسليمتان.",
        };
    }

    /**
     * Seven unnumbered entries; their position carries no index, so reordering them only changes
     * the display order.
     */
    public static String[] obligations() {
        return new String[]{
                "التكبيرات غير تكبيرة الإحرام.",
                "قول «سبحان ربي العظيم» مرة في الركوع.",
                "قول «سبحان ربي الأعلى» مرة في السجود.",
                "قول «سمع الله لمن حمده» للإمام والمنفرد.",
                "قول «ربنا ولك الحمد» بعد الرفع من الركوع.",
                "قول «رب اغفر لي» بين السجدتين.",
                "التشهد الأول والجلوس له.",
        };
    }

    /**
     * Nine unnumbered entries in the same plain format as obligations, with citations left out of
     * the strings.
     */
    public static String[] sunnas() {
        return new String[]{
                "رفع اليدين عند تكبيرة الإحرام والركوع والرفع منه.",
                "دعاء الاستفتاح بعد التكبير.",
                "الاستعاذة والبسملة قبل الفاتحة.",
                "قول «آمين» بعد الفاتحة.",
                "قراءة سورة أو آيات بعد الفاتحة في الركعتين الأوليين.",
                "النظر إلى موضع السجود.",
                "مجافاة الذراعين عن الجنبين في السجود.",
                "الافتراش بين السجدتين، والتورك في التشهد الأخير.",
                "الذكر بعد التسليم: أستغفر الله ثلاثًا، اللهم أنت السلام...",
        };
    }

    /**
     * Eight unnumbered entries; as with the other arrays, each call returns a new array, so a
     * caller that sorts or overwrites it does not affect the next call.
     */
    public static String[] invalidators() {
        return new String[]{
                "ترك ركن أو شرط بلا عذر.",
                "الكلام العمد لغير مصلحة الصلاة.",
                "الضحك بصوت.",
                "الأكل والشرب.",
                "الانحراف عن القبلة انحرافًا كثيرًا بلا عذر.",
                "العمل الكثير المتوالي من غير جنس الصلاة.",
                "انتقاض الوضوء.",
                "كشف العورة مع القدرة على سترها.",
        };
    }

    // ---------------- Salah: acts of prayer ----------------
    public static List<Step> salahSteps() {
        // Builds twelve Step entries whose titles carry ordinals one to twelve, following the same
        // rule as wudu: the order of the add calls must match the numbers written in the titles.
        List<Step> s = new ArrayList<>();
        s.add(new Step("١. القيام والنية",
                "استقبل القبلة، وانظر إلى موضع سجودك، وانوِ الصلاة في قلبك.",
                "البقرة ١٤٤، والبخاري (١)"));
        s.add(new Step("٢. تكبيرة الإحرام",
                "ارفع يديك حذو منكبيك وقل: الله أكبر.",
                "البخاري (٧٣٥)، وأبو داود (٦١٨)"));
        s.add(new Step("٣. دعاء الاستفتاح ثم الفاتحة",
                "«سبحانك اللهم وبحمدك، وتبارك اسمك، وتعالى جدك، ولا إله غيرك»، ثم اقرأ الفاتحة، ثم «آمين».",
                "أبو داود (٧٧٥)، والبخاري (٧٥٦)"));
        s.add(new Step("٤. قراءة ما تيسر",
                "اقرأ سورة أو آيات بعد الفاتحة في الركعتين الأوليين، ويجزئك في الثالثة والرابعة الفاتحة.",
                "البخاري (٧٥٩)"));
        s.add(new Step("٥. الركوع",
                "كبر واركع حتى يكون رأسك حذو ظهرك، وضع يديك على ركبتيك، وقل: سبحان ربي العظيم، ثلاثًا.",
                "البخاري (٨٢٨)، وأبو داود (٨٦٩)"));
        s.add(new Step("٦. الرفع من الركوع",
                "ارفع وقل: سمع الله لمن حمده، فإذا استويت قائمًا قل: ربنا ولك الحمد حمدًا كثيرًا طيبًا مباركًا فيه.",
                "البخاري (٧٩٦)، ومسلم (٤٧٦)"));
        s.add(new Step("٧. السجود",
                "كبر واسجد على سبعة أعضاء: الجبهة والأنف والكفين والركبتين وأطراف القدمين، وقل: سبحان ربي الأعلى، ثلاثًا.",
                "مسلم (٤٨٢)، والبخاري (٨١٢)"));
        s.add(new Step("٨. الجلوس بين السجدتين",
                "ارفع رأسك وقل: رب اغفر لي، واجلس مطمئنًا.",
                "أبو داود (٨٧٤)، وصححه الألباني"));
        s.add(new Step("٩. السجدة الثانية ثم الركعة التالية",
                "كبر واسجد مرة أخرى، ثم قم للركعة الثانية وتفعل مثلها بلا تكبيرة إحرام.",
                "البخاري (٧٩٣)"));
        s.add(new Step("١٠. التشهد",
                "اجلس وقل: التحيات لله والصلوات والطيبات، السلام عليك أيها النبي ورحمة الله وبركاته، السلام علينا وعلى عباد الله الصالحين، أشهد أن لا إله إلا الله وأشهد أن محمدًا عبده ورسوله.",
                "البخاري (٦٢٦٥)"));
        s.add(new Step("١١. الصلاة على النبي ﷺ",
                "اللهم صل على محمد وعلى آل محمد، كما صليت على إبراهيم وعلى آل إبراهيم، إنك حميد مجيد. اللهم بارك على محمد وعلى آل محمد، كما باركت على إبراهيم وعلى آل إبراهيم، إنك حميد مجيد.",
                "البخاري (٣٣٧٠)"));
        // The last numbered entry; any step added after it needs the ordinal thirteen written into
        // its title.
        s.add(new Step("١٢. التسليم",
                "التفت يمينًا وقل: السلام عليكم ورحمة الله، ثم شمالًا مثلها، ثم قل: أستغفر الله ثلاثًا، اللهم أنت السلام ومنك السلام.",
                "مسلم (٥٩٢)، ومسلم (٥٩١)"));
        // Returns a new mutable list on every call.
        return s;
    }

    /**
     * Five strings, one per obligatory prayer; each states its rak'ah count only inside the text,
     * so code that needs the count as a number cannot read it from here.
     */
    public static String[] prayerTimesFard() {
        return new String[]{
                "الفجر: ركعتان.",
                "الظهر: أربع ركعات.",
                "العصر: أربع ركعات.",
                "المغرب: ثلاث ركعات.",
                "العشاء: أربع ركعات.",
        };
    }

    // ---------------- Fasting ----------------
    public static List<Step> fasting() {
        // Nine entries whose titles have no ordinals, so they can be reordered or extended without
        // renumbering anything.
        List<Step> s = new ArrayList<>();
        s.add(new Step("فرض الصيام",
                "«يا أيها الذين آمنوا كُتب عليكم الصيام كما كُتب على الذين من قبلكم لعلكم تتقون».",
                "البقرة ١٨٣"));
        s.add(new Step("السحور",
                "«تسحروا فإن في السحور بركة». ويُسن تأخيره إلى قرب الفجر.",
                "البخاري (١٩٢٣)، ومسلم (١٠٩٥)"));
        s.add(new Step("تعجيل الفطر",
                "«لا يزال الناس بخير ما عجّلوا الفطر».",
                "البخاري (١٩٥٧)، ومسلم (١٠٩٨)"));
        s.add(new Step("دعاء الإفطار",
                "ذهب الظمأ وابتلت العروق وثبت الأجر إن شاء الله.",
                "أبو داود (٢٣٥٧)، وحسّنه الألباني"));
        // Its ref repeats a citation that the body already names, so editing one of the two
        // without the other leaves them inconsistent.
        s.add(new Step("ملاحظة على دعاء مشهور",
                "«اللهم لك صمت وعلى رزقك أفطرت» رواه أبو داود (٢٣٥٨) وفي إسناده ضعف، والأقوى ما قبله. نذكره للأمانة ولا نقدّمه.",
                "أبو داود (٢٣٥٨)"));
        s.add(new Step("ما يُباح للصائم",
                "النسيان: «من نسي وهو صائم فأكل أو شرب فليتم صومه، فإنما أطعمه الله وسقاه».",
                "البخاري (١٩٣٣)، ومسلم (١١٥٥)"));
        s.add(new Step("مباحات أخرى",
                "السواك، والاغتسال، وتذوق الطعام للحاجة بلا بلع، والحجامة على قول جمهور أهل العلم.",
                "البخاري (١٩٣٤)، ومسلم (١١٠٦)"));
        s.add(new Step("مفسدات الصوم",
                "الأكل والشرب عمدًا، والجماع، والقيء عمدًا، وخروج دم الحيض والنفاس.",
                "البخاري (١٩٣٦)، ومسلم (١١٠٨)"));
        s.add(new Step("القضاء",
                "«فمن كان منكم مريضًا أو على سفر فعدة من أيام أخر».",
                "البقرة ١٨٤"));
        // Returns a new mutable list of nine entries.
        return s;
    }

    // ---------------- Gratitude ----------------
    public static String[] gratitudeRefs() {
        // Three quotations with the citation written inline after a dash, unlike Step, where the
        // citation is a separate field.
        return new String[]{
                "«لئن شكرتم لأزيدنكم» — إبراهيم ٧.",
                "«من لا يشكر الناس لا يشكر الله» — أبو داود (٤٨١١)، وصححه الألباني.",
                "«الحمد لله الذي بنعمته تتم الصالحات» — ابن ماجه (٣٨٠٣)، وحسّنه الألباني.",
        };
    }

    // ---------------- Charity ----------------
    public static String[] sadaqahRefs() {
        // Four quotations in the same inline-citation format as gratitudeRefs.
        return new String[]{
                "«ما نقصت صدقة من مال» — مسلم (٢٥٨٨).",
                "«اتقوا النار ولو بشق تمرة» — البخاري (١٤١٧).",
                "«من دلّ على خير فله مثل أجر فاعله» — مسلم (١٨٩٣).",
                "«كل معروف صدقة» — البخاري (٦٠٢١).",
        };
    }

    // ---------------- Daily challenges ----------------
    /** Short daily challenges; one shown per day. */
    public static String[] challenges() {
        // Thirty entries; the array length is the cycle length used by challengeOfDay, so adding
        // or removing an entry shifts which challenge falls on every later day.
        return new String[]{
                "اقرأ صفحة من القرآن اليوم.",
                "صلِّ على النبي ﷺ مئة مرة.",
                "قل «سبحان الله وبحمده» مئة مرة.",
                "تصدّق بشيء ولو قليلًا، ولو بابتسامة أو مساعدة.",
                "صلِّ ركعتين في جوف الليل.",
                "استغفر الله مئة مرة.",
                "صلِّ على النبي ﷺ عشر مرات قبل نومك.",
                "ادعُ لوالديك في سجودك.",
                "اقرأ آية وتأمل معناها في ثلاث جمل.",
                "سلّم على من لا تعرفه في المسجد أو الطريق.",
                "اتصل بقريب وصله رحمك.",
                "أزل أذى عن طريق.",
                "قل «لا إله إلا الله» مئة مرة.",
                "اقرأ حديثًا واحدًا من صحيح البخاري.",
                "احفظ آية جديدة من جزء عمّ.",
                "صلِّ السنن الرواتب اليوم كاملة.",
                "أفطر صائمًا أو أعن عليه.",
                "اكتب ثلاث نعم أنعم الله بها عليك اليوم.",
                "اذكر الله عشر مرات بين كل صلاتين.",
                "ابتسم في وجه أخيك.",
                "أعن أمك في عمل البيت.",
                "اقرأ سورة الملك قبل نومك.",
                "صلِّ الضحى ركعتين.",
                "قل «أستغفر الله وأتوب إليه» مئة مرة.",
                "ادعُ لوالديك وللمسلمين جميعًا.",
                "أطعم طعامًا أو اهدِ تمرًا لجار.",
                "راجع آية حفظتها سابقًا.",
                "اترك معصية تعودت عليها اليوم ولو صغيرة.",
                "اقرأ صفحتين من تفسير ميسّر لآية.",
                "قُل «اللهم صلِّ على محمد» عند كل مرة تسمع اسمه اليوم.",
        };
    }

    /**
     * Accepts any int and maps it to a valid index with Math.floorMod, which, unlike the %
     * operator, never gives a negative result for a negative dividend.
     */
    public static String challengeOfDay(int dayOfYearZeroBased) {
        // Calls challenges(), which rebuilds the whole array on every call.
        String[] list = challenges();
        // With thirty challenges, day 0 gives entry 0, day 45 gives 45 mod 30 = 15, and day -1
        // gives 29 rather than an out-of-bounds index of -1; an empty array would make floorMod
        // throw an ArithmeticException for division by zero.
        return list[Math.floorMod(dayOfYearZeroBased, list.length)];
    }
}
