package dev.clock.expenses;

public final class R {
    public static final class drawable {
        public static int ic_launcher = 2131165298;
        public static int ic_launcher_foreground = 2131165299;
        public static int ic_launcher_monochrome = 2131165300;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {
        }
    }

    public static final class color {
        public static int launcher_background = 2131034176;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558405;
        public static int AppThemeBase = 2131558406;

        private style() {
        }
    }

    private R() {
    }
}
