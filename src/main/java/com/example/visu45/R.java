package com.example.visu45;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo = 2130968578;
        public static int default_bg = 2130968579;
        public static int default_logo = 2130968580;
        public static int ic_launcher_background = 2130968587;
        public static int ic_launcher_foreground = 2130968588;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_Visu45 = 2131361801;

        private style() {
        }
    }
}
