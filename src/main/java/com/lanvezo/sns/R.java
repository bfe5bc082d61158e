package com.lanvezo.sns;

public final class R {
    public static final class drawable {
        public static final int close           = 0x7f020043;
        public static final int facebook_icon   = 0x7f02004e;
        public static final int ic_launcher     = 0x7f020053;
    }
    public static final class string {
        public static final int share_message1          = 0x7f070005;
        public static final int share_message2          = 0x7f070006;
        public static final int share_success           = 0x7f070007;
        public static final int share_fail              = 0x7f070008;
        public static final int app_name                = 0x7f070000;
        public static final int bind_success            = 0x7f070004;
        public static final int login_failed            = 0x7f07000a;
        public static final int login_success           = 0x7f07000b;
        public static final int cancel                  = 0x7f070009;
        public static final int logout_failed           = 0x7f07000c;
        public static final int logout_success          = 0x7f07000d;
    }
    public static final class style {
        public static final int AppBaseTheme    = 0x7f080000;
        public static final int AppTheme        = 0x7f080001;
    }
}
