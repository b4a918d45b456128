package com.eltenor.notes;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099720;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_stat_notify = 2131230845;
        public static int niche_notes_fg = 2131230848;
        public static int splash_logo = 2131230862;
        public static int splash_screen = 2131230863;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131623936;
        public static int soft_bell = 2131623937;
        public static int voice_bn_deri = 2131623938;
        public static int voice_bn_somoy = 2131623939;
        public static int voice_bn_urgent = 2131623940;
        public static int voice_en_quick = 2131623941;
        public static int voice_en_scheduled = 2131623942;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689530;
        public static int package_name = 2131689549;
        public static int title_activity_main = 2131689552;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {
        }
    }
}
