package com.elvirex.app;

public final class R {
    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int asset_statements = 0x7f030001;
        public static final int live_origin = 0x7f030002;
        public static final int marketplace = 0x7f030003;
        public static final int no_browser = 0x7f030004;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
