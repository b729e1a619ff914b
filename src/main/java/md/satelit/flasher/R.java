package md.satelit.flasher;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class style {
        public static int Satelit = 0x7f050000;
        private style() {}
    }

    public static final class color {
        public static int bad = 0x7f010000;
        public static int card = 0x7f010001;
        public static int gold = 0x7f010002;
        public static int ink = 0x7f010003;
        public static int line = 0x7f010004;
        public static int muted = 0x7f010005;
        public static int on_gold = 0x7f010006;
        public static int page = 0x7f010007;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_background = 0x7f030001;
        public static int ic_launcher_foreground = 0x7f030002;
        public static int ic_launcher_monochrome = 0x7f030003;
        public static int ic_launcher_round = 0x7f030004;
        private mipmap() {}
    }

    public static final class drawable {
        public static int mark = 0x7f020000;
        private drawable() {}
    }

    public static final class xml {
        public static int network = 0x7f060000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }
}
