package com.obrifen.cast;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f040006;
        public static int ic_launcher_foreground  = 0x7f040007;
        public static int ic_youtube              = 0x7f040008;
    }

    public static final class id {
        private id() {}
        public static int widget_brand   = 0x7f050057;
        public static int widget_root    = 0x7f050058;
        public static int widget_status  = 0x7f050059;
        public static int widget_track   = 0x7f05005a;
    }

    public static final class layout {
        private layout() {}
        public static int widget_now_playing = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f090001;
        public static int notification_channel     = 0x7f09004a;
        public static int notification_idle        = 0x7f09004b;
        public static int notification_live        = 0x7f09004c;
        public static int notification_title       = 0x7f09004d;
        public static int widget_description        = 0x7f090059;
        public static int widget_idle               = 0x7f09005a;
        public static int widget_no_track           = 0x7f09005b;
    }

    public static final class style {
        private style() {}
        public static int Theme_IRCMedia = 0x7f0a0008;
    }

    public static final class xml {
        private xml() {}
        public static int widget_now_playing_info = 0x7f0c0000;
    }
}
