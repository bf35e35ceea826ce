package com.calsaro.client;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_mmw_background = 2130968584;
        public static int ic_mmw_foreground = 2130968585;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 2131492864;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_CalsaRo = 2131361809;
        public static int Theme_CalsaRo_Splash = 2131361810;

        private style() {
        }
    }
}
