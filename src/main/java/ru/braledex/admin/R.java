package ru.braledex.admin;

/** Resource identifiers. */
public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int Theme_BraleDexAdmin = 0x7f0f010d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f110000;
    }
}
