package com.pelritix.remote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130968580;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 2131099654;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 2131427328;
        public static int accessibility_service_label = 2131427329;
        public static int capture_channel_name = 2131427338;
        public static int capture_notification_text = 2131427339;
        public static int capture_notification_title = 2131427340;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;
    }

    public static final class xml {
        private xml() {}

        public static int pelritix_accessibility_service = 2131623936;
    }
}
