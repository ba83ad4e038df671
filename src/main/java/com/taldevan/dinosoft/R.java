package com.taldevan.dinosoft;

/**
 * Resource identifiers for the app.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f050006;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0003;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DinoSoft = 0x7f0b0009;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
    }
}
