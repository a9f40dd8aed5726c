package com.velvotra.app;

public final class R {
    private R() {}
    public static final class string { private string() {} public static final int app_name = 0x7f070000; }
    public static final class mipmap { private mipmap() {} public static final int ic_launcher = 0x7f050000, ic_launcher_round = 0x7f050001; }
    public static final class color {
        private color() {}
        public static final int ic_bg = 0x7f010000, notif_accent = 0x7f010001, notif_body = 0x7f010002,
                notif_title = 0x7f010003, splash_bg = 0x7f010004;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_notif = 0x7f02000c, ic_pause = 0x7f02000d, ic_play = 0x7f02000f,
                ic_skip_next = 0x7f020017, ic_skip_prev = 0x7f020018;
        public static final int ic_book = 0x7f020002, ic_bookmark = 0x7f020003, ic_repeat = 0x7f020012,
                ic_shuffle = 0x7f020016, ic_back = 0x7f020000, ic_bell = 0x7f020001,
                ic_qibla = 0x7f020010, ic_heart = 0x7f020007, ic_hands = 0x7f020006,
                ic_moon = 0x7f02000b, ic_settings = 0x7f020014, ic_search = 0x7f020013,
                ic_share = 0x7f020015, ic_tasbih = 0x7f020019, ic_pin = 0x7f02000e, ic_flag = 0x7f020005,
                ic_info = 0x7f020008, ic_launcher_fg = 0x7f020009;
        public static final int splash = 0x7f02001b;
        public static final int ic_quran = 0x7f020011, ic_list = 0x7f02000a, ic_download = 0x7f020004,
                logo_mark = 0x7f02001a;
    }
    public static final class id {
        private id() {}
        public static final int np_big_title = 0x7f030001, np_big_at = 0x7f030000, np_chrono_big = 0x7f030002,
                np_title = 0x7f030004, np_chrono_small = 0x7f030003;
    }
    public static final class layout {
        private layout() {}
        public static final int notif_next_prayer_small = 0x7f040001, notif_next_prayer_big = 0x7f040000;
    }
    public static final class raw {
        private raw() {}
        public static final int adhan_cc0 = 0x7f060000;
    }
}
