package com.melvorix.browser;

public final class  R {
    private R() {
    }

    public static final class color {
        public static int bb_bg = 0x7f060021;
        public static int ic_bg = 0x7f060037;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Bb = 0x7f10010a;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }

}
