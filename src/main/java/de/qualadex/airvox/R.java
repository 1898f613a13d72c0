package de.qualadex.airvox;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int notification_channel_name = 0x7f09004a;
        public static int notification_text = 0x7f09004b;
        public static int notification_title = 0x7f09004c;

        private string() {}
    }

    public static final class style {
        public static int Theme_AirVox = 0x7f0a0008;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }

    private R() {}
}
