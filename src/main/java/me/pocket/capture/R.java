package me.pocket.capture;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int gesture_service_description = 0x7f040000;
    }

    public static final class xml {
        private xml() {
        }

        public static int global_gestures = 0x7f060001;
        public static int data_extraction_rules = 0x7f060000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_edge_signal = 0x7f020001;
        public static int ic_wave = 0x7f020003;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_app = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() {
        }

        public static int icon_background = 0x7f010000;
    }

    public static final class style {
        private style() {
        }

        public static int QuickPanelTheme = 0x7f050000;
    }
}
