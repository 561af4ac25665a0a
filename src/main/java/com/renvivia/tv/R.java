package com.renvivia.tv;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131427328;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_tv_icon = 2130968576;
        public static int brand_tv_logo = 2130968577;
        public static int ic_tv_bell = 2130968584;
        public static int ic_tv_calendar = 2130968585;
        public static int ic_tv_car = 2130968586;
        public static int ic_tv_check = 2130968587;
        public static int ic_tv_clock = 2130968588;
        public static int ic_tv_phone = 2130968589;
        public static int ic_tv_qr = 2130968590;
        public static int ic_tv_sync = 2130968591;
        public static int ic_tv_task = 2130968592;
        public static int ic_tv_wrench = 2130968593;
        public static int tv_banner = 2130968607;
        public static int tv_icon = 2130968608;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131296256;
    }
}
