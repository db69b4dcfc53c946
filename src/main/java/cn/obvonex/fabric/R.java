package cn.obvonex.fabric;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034176;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558504;
    }

    public static final class style {
        private style() {}
        public static int Theme_JennyWarehouse = 2131624207;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
