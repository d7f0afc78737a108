package com.ralnolin;

public final class R {

    private R() {}

    public static final class color {

        public static int black = 2131034145;
        public static int green = 2131034208;
        public static int purple_200 = 2131034688;
        public static int purple_500 = 2131034689;
        public static int purple_700 = 2131034690;
        public static int teal_200 = 2131034711;
        public static int teal_700 = 2131034712;
        public static int white = 2131034719;

        private color() {}
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131165289;
        public static int ic_launcher_foreground = 2131165290;
        public static int icon = 2131165300;
        public static int start = 2131165343;

        private drawable() {}
    }

    public static final class id {

        public static int imageView = 2131230916;

        private id() {}
    }

    public static final class layout {

        public static int activity_main = 2131427357;
        public static int activity_start_img = 2131427358;

        private layout() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {

        public static int Theme_Wdlcfourqapp = 2131821117;
        public static int Theme_Wdlcfourqapp_noTitleStyle = 2131821118;
        public static int Theme_Wdlcfourqapp_noTitleStyle2 = 2131821119;

        private style() {}
    }

    public static final class xml {

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
