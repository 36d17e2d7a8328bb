package com.jaldario.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int tv_banner = 0x7f010000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_art = 0x7f020001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Game = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int smx_pads = 0x7f040000;

        private xml() {
        }
    }
}
