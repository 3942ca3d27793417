package com.nornefen.kdh.uniplugin_kdh;

public final class R {
    /**
     * Only static resource ids are held here; the private constructors keep these holder classes
     * from being instantiated.
     */
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int launch_background = 2131165308;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int start_img = 2131558401;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
}
